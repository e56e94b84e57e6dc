package co.prisator.cleo.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;

import co.prisator.cleo.R;
import co.prisator.cleo.activities.CLHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    @Test
    public void j2CameraOverlayHidesOnFirstFrame() {
        CLHomeActivity home = Recording.startHome();
        assertEquals(View.GONE, home.findViewById(R.id.home_activity_loading_camera).getVisibility());
    }
}
