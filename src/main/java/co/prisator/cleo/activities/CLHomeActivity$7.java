/*
 * Ends push-to-record when the finger lifts from the record button, if recording is active.
 */
package co.prisator.cleo.activities;

import android.view.MotionEvent;
import android.view.View;

import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class CLHomeActivity$7 implements View.OnTouchListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$7(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Action 1 is ACTION_UP. All three conditions must hold, so a release outside
        // push-to-record mode, or outside the RECORDING state, does nothing.
        if (this.activity._pushToRecordMode && motionEvent.getAction() == 1 && this.activity._uiManager.isInMode(UIConfiguration.RECORDING)) {
            this.activity._pushToRecordMode = false;
            this.activity.stopRecording();
        }
        // Returning false lets the button's other click and long-click handling still see every
        // touch event.
        return false;
    }
}
