/*
 * Stand-in for the support library's AppCompatActivity: a real FragmentActivity whose support action bar hands on
 * to the platform ActionBar (the app's code finds and hides the platform bar's views, so the real AppCompat, which
 * draws its own bar, is not used).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar _actionBar;

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    public ActionBar getSupportActionBar() {
        if (_actionBar == null) {
            _actionBar = new ActionBar(this);
        }
        return _actionBar;
    }
}
