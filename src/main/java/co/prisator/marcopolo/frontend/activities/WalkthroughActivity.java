/*
 * Walkthrough screen that pairs a ViewPager of titled pages with one shared video player. Each
 * page maps to a Walkthrough entry whose latch signals that its video file is ready. playPage
 * waits on that latch in a WalkthroughPlayTask and then plays the file. _playingPage and
 * _pendingPage keep to one video at a time: a page asked for while another is playing is queued
 * and started from onPlaybackStopped. Reaching the extra page after the last walkthrough ends the
 * screen.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.fragments.VideoPlayerFragment;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalkthroughActivity extends BaseActionBarActivity implements VideoPlayerFragment.VideoPlayerInteractionListener {
    static final Logger Log = LoggerFactory.getLogger(WalkthroughActivity.class);
    ViewPager _pager;
    private CirclePageIndicator _indicator;
    VideoPlayerFragment _player;
    View _playerContainer;
    /**
     * Supplied by MainApplication. The pager shows one extra page after these entries, and landing
     * on it triggers finishWalktrough.
     */
    Walkthrough[] _walkthroughs;
    /**
     * -1 means idle; any other value is the index of the page whose video was handed to the
     * player.
     */
    int _playingPage = -1;
    /**
     * -1 means nothing is queued. Otherwise it holds the latest page requested while another was
     * playing, and each new request replaces the earlier one.
     */
    int _pendingPage = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this._walkthroughs = MainApplication.getInstance().getWalkthroughs();

        setContentView(R.layout.activity_walkthrough);

        ModelLibrary.getInstance().runSyncService(false);
        this._player = (VideoPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.walkthrough_player);
        this._playerContainer = findViewById(R.id.walkthrough_player_container);

        this._pager = (ViewPager) findViewById(R.id.activity_walkthrough_view_pager);
        this._pager.setAdapter(new WalkthroughPagerAdapter(this));

        this._indicator = (CirclePageIndicator) findViewById(R.id.activity_walkthrough_page_indicator);
        this._indicator.setViewPager(this._pager);
        this._indicator.setOnPageChangeListener(new WalkthroughPageListener(this));

        getSupportActionBar().hide();
        // Starts the first page right away. With an empty walkthrough array the length check in
        // playPage makes this do nothing.
        playPage(0);
    }

    public void handleNext(final View view) {
        stopPlaying();
        // From the last real page this moves to the extra trailing page, which
        // WalkthroughPageListener treats as the end.
        final int nextPage = this._pager.getCurrentItem() + 1;
        this._indicator.setCurrentItem(nextPage);
    }

    final void playPage(final int page) {
        // While a video is playing the request is only recorded, and onPlaybackStopped replays it.
        // Example: page 1 is playing and the user swipes to 2, so _pendingPage becomes 2 until the
        // player reports a stop.
        if (this._playingPage != -1) {
            // Retry once playing stops
            this._pendingPage = page;
        } else if (page < this._walkthroughs.length) {
            ProgressDialog progressDialog = null;
            final Walkthrough walkthrough = this._walkthroughs[page];
            // A latch count above zero means the file is not ready yet. The four-argument
            // ProgressDialog.show makes a dialog the user cannot cancel.
            if (walkthrough._readyLatch.getCount() > 0) {
                // Not ready yet, show a progress dialog to inform the user and don't let them stop the dialog
                progressDialog = ProgressDialog.show(this, "", getString(R.string.common_working), true);
                progressDialog.setOwnerActivity(this);
                progressDialog.show();
            }
            // The task awaits the latch off the main thread, then dismisses the dialog and starts
            // playback.
            new WalkthroughPlayTask(this, page, progressDialog).execute();
        }
    }

    final void stopPlaying() {
        // _playingPage is not reset here; it returns to -1 only when the player reports
        // onPlaybackStopped, which then starts any queued page.
        this._player.stop();
        Preferences.getInstance().remove("PLAYBACK_VIDEO_ID");
        Preferences.getInstance().remove("PLAYBACK_POSITION");
        this._playerContainer.setVisibility(View.INVISIBLE);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // Logo in ActionBar
            // The home item acts as back only when the action bar displays the home option; either
            // way the item counts as handled.
            if ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0) {
                this.onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isFromHomeMenu() {
        return getIntent() != null && getIntent().getBooleanExtra("FROM_HOME_MENU", false);
    }

    final void finishWalktrough() {
        // The welcome flag is set before leaving. Without a true FROM_HOME_MENU extra the user
        // goes on to AddContactsOptInActivity; otherwise they go to the current flow's home
        // activity.
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        if (!isFromHomeMenu()) {
            final Intent intent = new Intent(this, AddContactsOptInActivity.class);
            startActivity(intent);
        } else {
            final Intent intent = new Intent(this, getFlow().getHomeActivity());
            startActivity(intent);
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPlaybackStarted(final Message message, final Video video) { }

    @Override
    public void onPlaybackStopped(final Video video) {
        // Frees the player for the next page, then starts the queued page, if there is one.
        this._playingPage = -1;
        if (this._pendingPage != -1) {
            playPage(this._pendingPage);
        }
    }

    @Override
    public void onPlaybackFailed(final Video video) { }

    @Override
    public void onBufferingComplete(Video video) { }

    /**
     * One walkthrough entry: a title string resource, a resource id, the video's file name under
     * getFilesDir(), and a latch that reaches zero once that file can be played.
     */
    public static class Walkthrough {
        public int _nameRes;
        public int _res;
        public String _filename;
        public CountDownLatch _readyLatch;
    }
}
