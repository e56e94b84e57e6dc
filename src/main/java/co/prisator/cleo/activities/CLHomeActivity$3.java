/*
 * Lets a tap on a view flip the GIF switch. Toggling the switch fires its checked-change listener,
 * which changes the recording mode.
 */
package co.prisator.cleo.activities;

import android.view.View;
import android.widget.Switch;

class CLHomeActivity$3 implements View.OnClickListener
{
    final CLHomeActivity activity;
    final Switch gifSwitch;
    
    CLHomeActivity$3(final CLHomeActivity activity, final Switch gifSwitch) {
        this.activity = activity;
        this.gifSwitch = gifSwitch;
    }
    
    public void onClick(final View view) {
        this.gifSwitch.toggle();
    }
}
