/*
 * Starts push-to-record when the record button is long-pressed, but only while the UI is in
 * record-and-send mode.
 */
package co.prisator.cleo.activities;

import android.view.View;

import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class CLHomeActivity$6 implements View.OnLongClickListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$6(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public boolean onLongClick(final View view) {
        if (this.activity._uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
            // The button is disabled while holding, and _pushToRecordMode is set so the touch
            // listener knows to stop recording when the finger lifts.
            this.activity.getConversationRecordButton().setEnabled(false);
            this.activity._pushToRecordMode = true;
            this.activity.startRecording(this.activity.isGifMode(), true, this.activity._pushToRecordMode);
            // Returning true consumes the long press, so no click follows on release and the
            // hold-to-record hint is not shown.
            return true;
        }
        // In any other mode the long press is not consumed and normal click handling goes on.
        return false;
    }
}
