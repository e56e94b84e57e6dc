/*
 * Broadcast receiver that marks a video as playing or stopped in MessagesFragment, using the video
 * id in the "ID" extra and the start or stop action of the intent.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlaybackStateReceiver
  extends BroadcastReceiver
{
  final MessagesFragment messagesFragment;

  PlaybackStateReceiver(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    String videoID = intent.getStringExtra("ID");
    // Intents without the id are ignored.
    if (videoID == null) {
      return;
    }
    String action = intent.getAction();
    // Actions other than these two change nothing.
    if (action.equals("co.prisator.marcopolo.models.VIDEO_PLAYBACK_START"))
    {
      messagesFragment.setVideoPlaying(videoID, true);
      return;
    }
    if (action.equals("co.prisator.marcopolo.models.VIDEO_PLAYBACK_STOP")) {
      messagesFragment.setVideoPlaying(videoID, false);
    }
  }
}
