/*
 * Looks up the conversation, message and video named by an intent's "cid", "mid" and "vid" extras,
 * then plays the message if the home screen is still showing that conversation. doInBackground
 * fills the three fields and onPostExecute reads them, so the fields carry state from the first
 * phase to the second. A warning is logged for whichever of the three could not be found, checked
 * in that order.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;

import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class PlayVideoFromIntentTask extends SimpleAsyncTask {
    PlayVideoFromIntentTask(final HomeActivity homeActivity, final Intent intent) {
      super();
      this.homeActivity = homeActivity;
      this.intent = intent;
    }

    protected void doInBackground() {
      String cID = intent.getStringExtra("cid");
      String mID = intent.getStringExtra("mid");
      String vID = intent.getStringExtra("vid");
      conversation = Conversation.getByServerConversationID(cID);
      message = Message.get(mID);

      // If we didn't find the conversation in the database, tell the app to sync and then play
      // the video.
      if (conversation == null || message == null) {
        // The message is fetched again after this lookup because the first attempt may have
        // failed; if either value is still null, onPostExecute logs a warning and plays nothing.
        conversation = Conversation.getOrCreateAndSyncByServerConversationID(cID);
        message = Message.get(mID);
      }

      // Without a "vid" extra, video stays null, which makes onPostExecute log a warning and skip
      // playback even when the conversation and message were found.
      if (vID != null) {
        video = Video.get(vID);
      }
    }

    protected void onPostExecute() {
      // All UI work is skipped once the activity reports itself destroyed, because the task can
      // finish after the user has left.
      if (!homeActivity.isActivityDestroyed()) {
        if (conversation == null) {
          HomeActivity.Log.warn("Could not retrieve conversation to play from intent");
        } else if (message == null) {
          HomeActivity.Log.warn("Could not retrieve message to play from intent");
        } else if (video == null) {
          HomeActivity.Log.warn("Could not retrieve video to play from intent");
        } else {
          HomeActivity.Log.trace("new video action to play " + message.getID() +
              " with currentconfig = " + homeActivity._uiManager);

          // Playback starts only when the UI is in conversation view and the selected conversation
          // has the same server ID; otherwise the resolved message is left unplayed.
          if (homeActivity._uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) &&
              conversation.getServerConversationID().equals(homeActivity._selectedConversation.getServerConversationID())) {
            Analytics.autoplayStart(message.getVideo(ModelGet.QUERY));
            homeActivity.playVideoMessage(message);
          }
        }
      }
    }

    private final HomeActivity homeActivity;

    private final Intent intent;

    private Conversation conversation;

    private Message message;

    private Video video;
  }
