package co.prisator.cleo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.ToggleButton;

import co.prisator.cleo.R;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLHomeActivityRecordButtonTest {
    private CLHomeActivity _activity;
    private ToggleButton _button;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(CLHomeActivity.class).setup().get();
        _activity._uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        _button = _activity.getConversationRecordButton();
    }

    @Test
    public void tapDoesNotRecordButAsksToHold() {
        _button.performClick();

        assertFalse(_button.isChecked());
        assertTrue(_activity._uiManager.isInMode(UIConfiguration.RECORD_AND_SEND));
        assertEquals(View.VISIBLE, holdHint().getVisibility());
    }

    @Test
    public void holdInGifModeStartsGifRecording() {
        ((Switch) _activity.findViewById(R.id.activity_cl_home_gif_switch_button)).setChecked(true);

        assertTrue(_button.performLongClick());

        assertTrue(_activity._pushToRecordMode);
        assertTrue(_activity.getRecorder().isInGifMode());
    }

    @Test
    public void holdOutsideRecordAndSendIsIgnored() {
        _activity._uiManager.setConfiguration(UIConfiguration.PICK_FILTER);

        assertFalse(_button.performLongClick());
        assertFalse(_activity._pushToRecordMode);
    }

    @Test
    public void releaseEndsPushToRecord() {
        recordingFromHold();

        _button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        assertFalse(_activity._pushToRecordMode);
        assertFalse(_button.isChecked());
    }

    @Test
    public void tapWhileRecordingStops() {
        recordingFromHold();

        _button.performClick();

        assertFalse(_button.isChecked());
        assertNotEquals(View.VISIBLE, holdHint().getVisibility());
    }

    // the camera shows no preview under Robolectric, so the recorder can't start: set the state a hold leads to
    private void recordingFromHold() {
        _activity._uiManager.setConfiguration(UIConfiguration.RECORDING);
        _button.setChecked(true);
        _activity._pushToRecordMode = true;
    }

    private View holdHint() {
        return _activity.findViewById(R.id.activity_home_onboarding_prompt_above_record);
    }
}
