/*
 * Background step of WalkthroughActivity.playPage. It blocks until the chosen walkthrough's latch
 * opens. Then, on the main thread, it dismisses any progress dialog, clears the pending page,
 * marks this page as playing and plays the file from the app's files directory.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.ProgressDialog;
import android.view.View;

import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.io.File;

class WalkthroughPlayTask extends SimpleAsyncTask {
    final WalkthroughActivity activity;
    final int position;
    final ProgressDialog progressDialog;

    WalkthroughPlayTask(final WalkthroughActivity activity, final int position, final ProgressDialog progressDialog) {
        this.activity = activity;
        this.position = position;
        this.progressDialog = progressDialog;
    }

    protected void doInBackground() {
        final WalkthroughActivity.Walkthrough walkthrough = this.activity._walkthroughs[this.position];
        // Wait until the walkthrough video is ready
        try { walkthrough._readyLatch.await(); }
        catch (InterruptedException e) {
            WalkthroughActivity.Log.warn("Walkthrough " + this.position + " _readyLatch await() interrupted");
        }
    }

    protected void onPostExecute() {
        // If the activity was destroyed while the latch was awaited, all UI work and state updates
        // are skipped.
        if (!this.activity.isActivityDestroyed()) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.activity._pendingPage = -1;
            this.activity._playingPage = this.position;
            final File localPath = new File(this.activity.getFilesDir(), this.activity._walkthroughs[this.position]._filename);
            this.activity._player.play(localPath);
            this.activity._playerContainer.setVisibility(View.VISIBLE);
        }
    }
}
