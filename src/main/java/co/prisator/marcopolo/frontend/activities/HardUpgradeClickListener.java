/*
 * Dialog button handler for the required-upgrade alert built by VersionCheckActivity. It opens the
 * stored upgrade URL in whatever app handles a view intent, then sets RESULT_OK and finishes that
 * activity.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class HardUpgradeClickListener implements DialogInterface.OnClickListener {
    final VersionCheckActivity activity;
    final String upgradeUrl;

    HardUpgradeClickListener(final VersionCheckActivity activity, final String upgradeUrl) {
        this.activity = activity;
        this.upgradeUrl = upgradeUrl;
    }

    public void onClick(final DialogInterface dialog, int which) {
        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.upgradeUrl)));
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
