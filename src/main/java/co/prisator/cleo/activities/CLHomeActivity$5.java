/*
 * Handles a plain tap on the record button. Recording starts from a long press, so the tap
 * unchecks the button again and shows a hint above it asking the user to hold.
 */
package co.prisator.cleo.activities;

import android.view.View;

import co.prisator.cleo.R;
import co.prisator.marcopolo.frontend.ui.OnboardingManager;

class CLHomeActivity$5 implements View.OnClickListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$5(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final View view) {
        // Unchecking undoes the check that the tap itself caused, so the button does not look like
        // it is recording.
        this.activity.getConversationRecordButton().setChecked(false);
        this.activity._onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, R.string.cl_hold_to_record);
    }
}
