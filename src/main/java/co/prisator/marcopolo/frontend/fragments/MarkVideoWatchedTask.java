/*
 * Marks a played video as watched in the background and then refreshes remote badges and the
 * aggregate new-video notification. On a first view outside a test-bot conversation, it sets the
 * viewed flag; if another user created the message, it also creates a POST request to the
 * conversation's watched endpoint and starts a sync. It then stores and saves the local viewed
 * time, except when the server ID is missing. With a null conversation nothing changes in the
 * background, but onPostExecute still runs its refreshes.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Request;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.frontend.notifications.StatusBarNotification;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.util.HashMap;

class MarkVideoWatchedTask extends SimpleAsyncTask {

    final Conversation conversation;
    final Video video;
    final Message message;
    final VideoPlayerFragment fragment;

    MarkVideoWatchedTask(VideoPlayerFragment videoPlayerFragment, Conversation conversation, Video video, Message message) {
        fragment = videoPlayerFragment;
        this.conversation = conversation;
        this.video = video;
        this.message = message;
    }

    @Override
    protected void doInBackground() {
        if (conversation != null) {
            if (!video.isViewed() && !conversation.isTestBot()) {
                // Mark the message as viewed
                video.setViewed(true);
                MainApplication mainApplication = MainApplication.getInstance();
                // The creator is read with ModelGet.CACHED; a null creator or one who is the
                // current user skips the server request but still saves the view locally.
                User user = message.getCreator(ModelGet.CACHED);
                if (user != null && !user.isCurrentUser()) {
                    if (conversation.getServerConversationID() != null) {
                        HashMap headers = new HashMap<>();
                        // The request path is the base URL plus /messages/<message ID>/watched,
                        // sent with POST, a null body and empty headers, and runSyncService(false)
                        // is called right after it is created.
                        Request.create(conversation.getBaseURL() + "/messages/" + message.getID() + "/watched",
                                RESTRequest.Method.POST, null, headers);
                        mainApplication.runSyncService(false);
                    } else {
                        VideoPlayerFragment.Log.warn("Failed to mark watched", new Throwable("null conversation server ID"));
                        // Returning here skips setLocalViewedAt and update, so setViewed(true)
                        // above is not saved by this task.
                        return;
                    }
                }
            }
            // Reached for every non-null conversation, including test-bot ones and videos already
            // viewed, so watching again refreshes the local viewed time.
            video.setLocalViewedAt(System.currentTimeMillis());
            video.update();
        }
    }

    @Override
    protected void onPostExecute() {
        ModelLibrary.getInstance().updateAllRemoteBadges();
        StatusBarNotification.updateAggregateNewVideoNotification(
                MainApplication.getInstance().getApplicationContext(), null);
    }
}
