/*
 * Sends a click on this view to the activity's normal back handling.
 */
package co.prisator.cleo.activities;

import android.view.View;

class CLHomeActivity$4 implements View.OnClickListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$4(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(final View view) {
        this.activity.onBackPressed();
    }
}
