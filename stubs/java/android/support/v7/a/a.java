/*
 * Replacement for the obfuscated support ActionBar returned by b_2.getSupportActionBar(). Each call hands on to
 * the activity's platform ActionBar; it does nothing when the window has none.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

public class a {
    private final Activity _activity;

    a(Activity activity) {
        _activity = activity;
    }

    private ActionBar bar() {
        return _activity.getActionBar();
    }

    public View a() {
        return bar() == null ? null : bar().getCustomView();
    }

    public void a(Drawable drawable) {
        if (bar() != null) bar().setBackgroundDrawable(drawable);
    }

    public void a(CharSequence title) {
        if (bar() != null) bar().setTitle(title);
    }

    public void a(int resId) {
        if (bar() != null) bar().setHomeAsUpIndicator(resId);
    }

    public void a(View view) {
        if (bar() != null) bar().setCustomView(view);
    }

    public void a(boolean show) {
        if (bar() != null) bar().setDisplayShowHomeEnabled(show);
    }

    public int b() {
        return bar() == null ? 0 : bar().getDisplayOptions();
    }

    public void b(int resId) {
        if (bar() != null) bar().setTitle(resId);
    }

    public void b(boolean show) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(show);
    }

    public void c() {
        if (bar() != null) bar().hide();
    }

    public void c(boolean show) {
        if (bar() != null) bar().setDisplayShowTitleEnabled(show);
    }

    public void d(boolean show) {
        if (bar() != null) bar().setDisplayShowCustomEnabled(show);
    }

    public void e(boolean enabled) {
        if (bar() != null) bar().setHomeButtonEnabled(enabled);
    }
}
