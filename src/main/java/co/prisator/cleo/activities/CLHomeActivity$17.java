/*
 * Waits for a single broadcast on the model broadcast manager, then hides the camera-initializing
 * indicator.
 */
package co.prisator.cleo.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.backend.ModelLibrary;

class CLHomeActivity$17 extends BroadcastReceiver
{
    final CLHomeActivity activity;
    
    CLHomeActivity$17(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public void onReceive(final Context context, final Intent intent) {
        // The receiver unregisters itself before acting, so it runs at most once. It must have
        // been registered on this same manager.
        ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(this);
        this.activity.hideInitializingCamera();
    }
}
