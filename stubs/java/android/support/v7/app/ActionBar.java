/*
 * Stand-in for the support library's ActionBar, as returned by AppCompatActivity.getSupportActionBar(). Each call
 * hands on to the activity's platform ActionBar; it does nothing when the window has none.
 */
package android.support.v7.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;

    private final Activity _activity;

    ActionBar(Activity activity) {
        _activity = activity;
    }

    private android.app.ActionBar bar() {
        return _activity.getActionBar();
    }

    public View getCustomView() {
        return bar() == null ? null : bar().getCustomView();
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (bar() != null) bar().setBackgroundDrawable(drawable);
    }

    public void setTitle(CharSequence title) {
        if (bar() != null) bar().setTitle(title);
    }

    public void setHomeAsUpIndicator(int resId) {
        if (bar() != null) bar().setHomeAsUpIndicator(resId);
    }

    public void setCustomView(View view) {
        if (bar() != null) bar().setCustomView(view);
    }

    public void setDisplayShowHomeEnabled(boolean show) {
        if (bar() != null) bar().setDisplayShowHomeEnabled(show);
    }

    public int getDisplayOptions() {
        // Gives 0 when the activity has no platform bar. In the support library there is then no
        // ActionBar to ask, since getSupportActionBar returns null.
        return bar() == null ? 0 : bar().getDisplayOptions();
    }

    public void setTitle(int resId) {
        if (bar() != null) bar().setTitle(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean show) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(show);
    }

    public void hide() {
        if (bar() != null) bar().hide();
    }

    public void setDisplayShowTitleEnabled(boolean show) {
        if (bar() != null) bar().setDisplayShowTitleEnabled(show);
    }

    public void setDisplayShowCustomEnabled(boolean show) {
        if (bar() != null) bar().setDisplayShowCustomEnabled(show);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar() != null) bar().setHomeButtonEnabled(enabled);
    }
}
