/*
 * Base class for launcher splash screens. onCreate logs the incoming intent. When a launcher MAIN
 * intent lands on an instance that is not its task root, onCreate finishes at once and records a
 * short circuit so subclasses can skip their own setup. finishSplash forwards to the next screen,
 * and subclasses supply startHomeActivity.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.prisator.marcopolo.MainApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SplashActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(SplashActivity.class);
    /**
     * Read through shortCircuitOnCreate(). It becomes true only in the non-root launcher case,
     * after finish() has already been called.
     */
    private boolean _shortCircuitOnCreate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();
        final Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        final Bundle extras = intent.getExtras();
        Log.debug("onCreate() isTaskRoot: " + this.isTaskRoot() + " action: " + action + " category: " + intent.getCategories() + " data: " + data + " stream: " + stream + " extras: " + extras + " saved state: " + savedInstanceState);
        Log.debug("onCreate() is in background: " + MainApplication.getInstance().isInBackground());

        // Only a MAIN/LAUNCHER intent on a non-root instance is dropped; any other intent, such as
        // a share with EXTRA_STREAM, carries on normally.
        if (!this.isTaskRoot()) {
            if ("android.intent.action.MAIN".equals(action) && intent.hasCategory("android.intent.category.LAUNCHER")) {
                this.finish();
                this._shortCircuitOnCreate = true;
            }
        }
    }

    public boolean shortCircuitOnCreate() {
        return this._shortCircuitOnCreate;
    }

    public void finishSplash(final Intent intent) {
        // Every intent forwarded from a splash carries CHECK_SOFT_UPGRADE set to true.
        intent.putExtra("CHECK_SOFT_UPGRADE", true);
        // In the FBM-reply case the splash stays alive, waiting on request code 2, so that
        // onActivityResult can pass the result back to its own caller. Otherwise it finishes at
        // once with RESULT_OK.
        if (MainApplication.getInstance().isFbmReply()) {
            startActivityForResult(intent, 2);
        } else {
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Relays any child result unchanged, whatever the request code, and then finishes.
        setResult(resultCode, resultData);
        finish();
    }

    protected abstract void startHomeActivity(String action);

    public void startHomeActivity() { this.startHomeActivity(null); }
}
