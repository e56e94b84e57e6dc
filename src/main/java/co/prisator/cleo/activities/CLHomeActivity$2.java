/*
 * Switches the home screen between GIF and talk recording when the GIF switch changes. It stores
 * the mode on the activity, relabels the record button, and swaps the recorder to the square or
 * full layout.
 */
package co.prisator.cleo.activities;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import co.prisator.cleo.R;

class CLHomeActivity$2 implements CompoundButton.OnCheckedChangeListener
{
    final CLHomeActivity activity;
    
    CLHomeActivity$2(final CLHomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean gifMode) {
        final ToggleButton toggleButton = (ToggleButton)this.activity.findViewById(R.id.activity_home_record);
        // The mode is saved before the recorder is switched, so isGifMode already returns the new
        // value during the switch.
        this.activity._gifMode = gifMode;
        if (this.activity._gifMode) {
            toggleButton.setTextOff(this.activity.getString(R.string.cl_gif));
            this.activity.switchToSquareRecorder();
        }
        else {
            toggleButton.setTextOff(this.activity.getString(R.string.cl_talk));
            this.activity.switchToFullRecorder();
        }
        // Setting the checked state to the value it already has makes the ToggleButton redraw its
        // text, so the new off label appears at once.
        toggleButton.setChecked(toggleButton.isChecked());
    }
}
