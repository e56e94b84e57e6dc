/* Replacement for the obfuscated WakefulBroadcastReceiver (android.support.v4.a.l): hands on to the real one. */
package android.support.v4.a;

import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class l extends WakefulBroadcastReceiver {
}
