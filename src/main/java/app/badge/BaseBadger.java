/*
 * Base for badge setters: subclasses implement setBadgeCount through the stored context and can
 * look up the app's launcher activity class.
 */
package app.badge;

import android.content.Context;

public abstract class BaseBadger {

    public Context context;

    public BaseBadger(Context context) {
        this.context = context;
    }

    public abstract void setBadgeCount(int badgeCount) throws BadgeException;

    /**
     * Requires the package to have a launch intent, since every step of the chain is dereferenced.
     */
    public final String getLauncherClassName() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
    }
}
