/*
 * Checks when BaseFragment calls onShown, counted by ShownCounter: once when the fragment is added
 * to a resumed activity, again when it is shown after being hidden, and not while it is hidden or
 * its activity is not resumed. Every transaction uses commitNow, so the callbacks have run before
 * each assertion.
 */
package co.prisator.marcopolo.frontend.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseFragmentTest {
    public static class ShownCounter extends BaseFragment {
        /**
         * Number of onShown calls; super.onShown runs first so the base class's own work still
         * happens.
         */
        int shown;

        @Override
        public void onShown() {
            super.onShown();
            shown++;
        }
    }

    @Test
    public void onShownWhenResumedAndWhenShownAgain() {
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        ShownCounter fragment = new ShownCounter();
        manager.beginTransaction().add(fragment, "f").commitNow();
        assertEquals(1, fragment.shown);
        manager.beginTransaction().hide(fragment).commitNow();
        assertEquals(1, fragment.shown);
        manager.beginTransaction().show(fragment).commitNow();
        assertEquals(2, fragment.shown);
    }

    @Test
    public void hiddenOrNotResumedIsNotShown() {
        // The activity is created and started but not resumed, so showing the fragment must not
        // count yet.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create().start();
        FragmentManager manager = controller.get().getSupportFragmentManager();
        ShownCounter fragment = new ShownCounter();
        manager.beginTransaction().add(fragment, "f").hide(fragment).commitNow();
        manager.beginTransaction().show(fragment).commitNow();
        assertEquals(0, fragment.shown);
        controller.resume();
        assertEquals(1, fragment.shown);
        // After a pause, the fragment is hidden before the activity resumes, so the resume must
        // not count it and shown stays at 1.
        controller.pause();
        manager.beginTransaction().hide(fragment).commitNow();
        controller.resume();
        assertEquals(1, fragment.shown);
    }
}
