/* Replacement for the obfuscated MultiDexApplication (android.support.a.b_2): the app's Application base. */
package android.support.a;

import android.app.Application;

public class b_2 extends Application {
}
