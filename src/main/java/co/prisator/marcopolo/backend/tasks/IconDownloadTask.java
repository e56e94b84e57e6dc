/*
 * Fetches a conversation's icon when its icon download state is READY. It runs a DownloadTask
 * synchronously inside runTask and holds it as _subtask so cancel can forward to it. On success
 * the state becomes COMPLETE, a CONVERSATION_ICON_DOWNLOADED broadcast carries the server
 * conversation ID and the result, and the conversation is updated. isQueueable lets
 * IconDownloadTaskChain decide whether another attempt is needed.
 */
package co.prisator.marcopolo.backend.tasks;

import android.content.Intent;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconDownloadTask extends QueueableBaseTask {
    private static final Logger Log = LoggerFactory.getLogger(IconDownloadTask.class);

    private final Conversation _conversation;
    /**
     * Set only while the download runs; cancel reads it from another thread.
     */
    private volatile BaseTask _subtask;

    public IconDownloadTask(Conversation conversation) {
        super("Download Icon");

        _conversation = conversation;
    }

    @Override
    public ScheduledFuture queue(long delay) {
        return TaskManager.getInstance().queue(this, delay);
    }

    @Override
    protected ErrorCode runTask() {
        Log.trace("Icon download for " + _conversation.buildUserNames(null));

        ModelLibrary library = ModelLibrary.getInstance();
        String iconFilename = null;

        ErrorCode result;
        // Without a connection nothing changes and CLIENT_ERROR is returned, so the chain stops
        // until it is queued again.
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
            Log.trace("No internet connection");
            result = ErrorCode.CLIENT_ERROR;
        } else {
            Log.trace("ICON_DOWNLOAD_STATE_READY " + _conversation.getIconDownloadState());
            // Any other state skips the download and still counts as SUCCESS.
            if (_conversation.getIconDownloadState() == Conversation.IconDownloadState.READY) {
                iconFilename = _conversation.getIconFilename();
                Log.trace("Icon file " + iconFilename + " " + (new File(library.getFilesDir(), iconFilename).exists() ? "exists" : "doesn't exist") + " for " + _conversation.buildUserNames(null));
                // Downloads only when no file of that name exists. Otherwise the else branch marks
                // the icon COMPLETE without making a request.
                if (!(new File(library.getFilesDir(), iconFilename).exists())) {
                    DownloadTask task = new DownloadTask(_conversation.getIconURL(), iconFilename);
                    _subtask = task;
                    result = task.runSynchronous();
                    int responseCode = task.getResponseCode();
                    // Cleared under the same lock that cancel holds, so cancel does not forward to
                    // a finished download.
                    synchronized (this) {
                        _subtask = null;
                    }
                    if (result == ErrorCode.SUCCESS) {
                        Log.trace("Icon successfully downloaded for " + _conversation.buildUserNames(null));
                        _conversation.setIconDownloadState(Conversation.IconDownloadState.COMPLETE);
                        Intent intent = new Intent("co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED");
                        intent.putExtra("ID", _conversation.getServerConversationID());
                        intent.putExtra("RESULT", result);
                        // Listeners receive this broadcast before update() runs below.
                        ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
                    } else {
                        // A 404 is not logged. Any failure returns early, which skips update() and
                        // leaves the state READY.
                        if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                            Log.debug("Icon download: " + _conversation.buildUserNames(null) + " result: " + result + " response code: " + responseCode);
                        }
                        return result;
                    }
                } else {
                    // we have the icon even though we don't think we do
                    Log.trace("ICON_DOWNLOAD_STATE_COMPLETE");
                    _conversation.setIconDownloadState(Conversation.IconDownloadState.COMPLETE);
                }
                // Reached after either the download branch or the existing-file branch has set
                // COMPLETE.
                _conversation.update();
            }
            result = ErrorCode.SUCCESS;
        }
        return result;
    }

    @Override
    public synchronized void cancel() {
        if (_subtask != null) {
            _subtask.cancel();
        }
    }

    /**
     * True for every state except COMPLETE and NO_ICON.
     */
    public static boolean isQueueable(Conversation conversation) {
        return conversation.getIconDownloadState() != Conversation.IconDownloadState.COMPLETE &&
                conversation.getIconDownloadState() != Conversation.IconDownloadState.NO_ICON;
    }
}
