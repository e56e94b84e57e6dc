/*
 * Starts an AppCompatActivity under a platform theme with an action bar and another under one
 * without, and calls setActionBarVisible(false) on each: the first must end with the platform's
 * action_bar_container view GONE, and the second only has to return without throwing.
 */
package co.prisator.marcopolo.frontend.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityUtilsTest {
    @Test
    public void actionBarHidesAndAWindowWithoutOneIsLeftAlone() {
        AppCompatActivity withBar = start(android.R.style.Theme_Material);
        ActivityUtils.setActionBarVisible(withBar, false);
        // The container's ID is looked up by name in the android package through the system
        // resources.
        int container = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        assertEquals(View.GONE, withBar.getWindow().getDecorView().findViewById(container).getVisibility());

        AppCompatActivity withoutBar = start(android.R.style.Theme_Material_NoActionBar);
        ActivityUtils.setActionBarVisible(withoutBar, false);
    }

    private static AppCompatActivity start(int theme) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup runs its creation, so the window is built
        // from that theme.
        controller.get().setTheme(theme);
        return controller.setup().get();
    }
}
