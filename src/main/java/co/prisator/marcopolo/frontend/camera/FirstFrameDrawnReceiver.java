/*
 * One-shot receiver: on the first broadcast it gets, it unregisters itself from the model
 * broadcast manager and then asks the CameraPreviewRenderer to check whether to show the filter
 * toast, so the check runs once per registration.
 */
package co.prisator.marcopolo.frontend.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.backend.ModelLibrary;

class FirstFrameDrawnReceiver extends BroadcastReceiver {
    final CameraPreviewRenderer renderer;

    FirstFrameDrawnReceiver(CameraPreviewRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(this);
        this.renderer.checkToShowFilterToast();
    }
}
