/* Stand-in for Pushwoosh's registration receiver base (com.arellomobile.android.push.d.e, obfuscated): hands each register broadcast on to onRegisterActionReceive. */
package com.arellomobile.android.push.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class e extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
