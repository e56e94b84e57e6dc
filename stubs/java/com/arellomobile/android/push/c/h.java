/* Stand-in for a Pushwoosh switch (com.arellomobile.android.push.c.h, obfuscated; the code only sets it). */
package com.arellomobile.android.push.c;

public class h {
    public static boolean a;
}
