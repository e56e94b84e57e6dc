/*
 * Moves HomeActivity's playback scrubber in response to playback-update broadcasts. An update is
 * applied only if the intent's "ID" extra matches the player's playing video ID, its action is the
 * playback-update action, and the UI is in playback mode.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class PlaybackProgressReceiver extends BroadcastReceiver {
    PlaybackProgressReceiver(final HomeActivity homeActivity) {
      super();
      this.homeActivity = homeActivity;
    }

    public void onReceive(final Context context, final Intent intent) {
      String playingVideoID = homeActivity._player.getPlayingVideoID();
      String ID = intent.getStringExtra("ID");
      String action = intent.getAction();

      if (playingVideoID != null && playingVideoID.equals(ID) &&
          action.equals("co.prisator.marcopolo.models.VIDEO_PLAYBACK_UPDATE")) {
        if (homeActivity._uiManager.isInMode(UIConfiguration.PLAYBACK)) {
          // A missing extra reads as -1, and the next check drops the update if either value is
          // negative, so the scrubber only ever receives non-negative numbers.
          int position = intent.getIntExtra("VIDEO_PLAYBACK_POSITION", -1);
          int duration = intent.getIntExtra("VIDEO_PLAYBACK_DURATION", -1);

          if (position >= 0 && duration >= 0) {
            homeActivity.updatePlaybackScrubber(position, duration);
          }
        }
      }
    }

    private final HomeActivity homeActivity;
  }
