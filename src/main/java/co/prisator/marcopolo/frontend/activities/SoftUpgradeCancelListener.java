/*
 * Not-now button handler for the optional-upgrade dialog. It finishes VersionCheckActivity with
 * RESULT_CANCELED and opens nothing, unlike the upgrade button, which reports RESULT_OK.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.Activity;
import android.content.DialogInterface;

class SoftUpgradeCancelListener implements DialogInterface.OnClickListener {
    final VersionCheckActivity activity;

    SoftUpgradeCancelListener(final VersionCheckActivity activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}
