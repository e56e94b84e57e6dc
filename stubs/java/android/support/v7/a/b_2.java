/*
 * Replacement for the obfuscated ActionBarActivity (android.support.v7.a.b_2): a real FragmentActivity whose
 * support action bar hands on to the platform ActionBar.
 */
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;

public class b_2 extends FragmentActivity {
    private a _actionBar;

    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    public a getSupportActionBar() {
        if (_actionBar == null) {
            _actionBar = new a(this);
        }
        return _actionBar;
    }
}
