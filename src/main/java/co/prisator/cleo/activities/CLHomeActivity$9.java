/*
 * Shares the current message to a fixed app package from the expanded export panel. It first marks
 * the message as exported and collapses the panel back to the single export control.
 */
package co.prisator.cleo.activities;

import android.view.View;

import co.prisator.cleo.R;

class CLHomeActivity$9 implements View.OnClickListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$9(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final View view) {
        // The message is marked exported before the send starts, whether or not the send later
        // succeeds.
        this.activity.getRecordAndSendControls().setExported();
        this.activity.findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.GONE);
        this.activity.findViewById(R.id.fragment_record_and_send_export).setVisibility(View.VISIBLE);
        // The package name passed here picks the target app inside sendToMessenger.
        this.activity.sendToMessenger(this.activity.getRecordAndSendControls().getMessage(), "com.facebook.katana");
    }
}
