/* Stand-in for Pushwoosh's registration receiver base (com.arellomobile.android.push.BaseRegistrationReceiver): hands each register broadcast on to onRegisterActionReceive. */
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseRegistrationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
