/* Stand-in for a switch of Pushwoosh's that the app turns on before starting the push manager; the stand-in only keeps it. */
package com.arellomobile.android.push;

public class PushSwitch {
    public static boolean on;
}
