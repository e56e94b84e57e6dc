/*
 * Shows an upgrade prompt described by intent extras each time the activity resumes, then lets the
 * chosen dialog listener finish it with a result. A hard-upgrade message wins over a soft one, and
 * without UPGRADE_URL no dialog is shown.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.DialogInterface;
import android.content.Intent;

import co.prisator.common.R;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;

public class VersionCheckActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = this.getIntent();
        final String softMessage = intent.getStringExtra("SOFT_UPGRADE_MESSAGE");
        final String hardMessage = intent.getStringExtra("HARD_UPGRADE_MESSAGE");
        final String upgradeUrl = intent.getStringExtra("UPGRADE_URL");
        // If no dialog is shown (there is no URL, or neither message is set), nothing here
        // finishes the activity or sets a result.
        if (upgradeUrl != null) {
            if (hardMessage != null) {
                final DialogInterface.OnClickListener hardUpgradeListener = new HardUpgradeClickListener(this, upgradeUrl);
                DialogBuilder.showAlert(null, getString(R.string.activity_main_update_available), hardMessage, "OK", null, hardUpgradeListener, null, null, null);
            } else if (softMessage != null) {
                final DialogInterface.OnClickListener softUpgradeListener = new SoftUpgradeClickListener(this, upgradeUrl);
                final DialogInterface.OnClickListener softCancelListener = new SoftUpgradeCancelListener(this);
                DialogBuilder.showConfirm(softMessage, getString(R.string.common_ok), getString(R.string.common_not_now), softUpgradeListener, softCancelListener);
            }
        }
    }
}
