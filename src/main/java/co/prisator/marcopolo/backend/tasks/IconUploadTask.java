/*
 * Uploads a conversation's icon file when its icon upload state is READY, then posts the icon ID
 * to the conversation. Only after both steps succeed does it mark the upload COMPLETE and call
 * update(). The upload runs synchronously as an UploadTask held in _subtask so cancel can forward
 * to it. isQueueable lets IconUploadTaskChain decide whether to try again.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IconUploadTask extends QueueableBaseTask {
    private static final Logger Log = LoggerFactory.getLogger(IconUploadTask.class);

    private final Conversation _conversation;
    private volatile BaseTask _subtask;

    public IconUploadTask(Conversation conversation) {
        super("Upload Icon");

        _conversation = conversation;
    }

    @Override
    public ScheduledFuture queue(long delay) {
        return TaskManager.getInstance().queue(this, delay);
    }

    @Override
    protected ErrorCode runTask() {
        Log.trace("Icon upload for " + _conversation.buildUserNames(null));

        ErrorCode result;
        // With no connection it returns CLIENT_ERROR and makes no state change.
        if (!NetworkUtils.hasInternetConnection(ModelLibrary.getInstance().getContext())) {
            Log.trace("No internet connection");
            result = ErrorCode.CLIENT_ERROR;
        } else {
            Log.trace("ICON_UPLOAD_STATE_READY " + _conversation.getIconUploadState());
            if (_conversation.getIconUploadState() == Conversation.IconUploadState.READY) {
                // Without an icon ID nothing is uploaded and UNRECOVERABLE_ERROR is returned.
                if (_conversation.getIconID() == null) {
                    Log.debug(_conversation.getID() + " Could not find icon ID for conversation");
                    return ErrorCode.UNRECOVERABLE_ERROR;
                } else {
                    String iconFilename = _conversation.getIconFilename();
                    String iconUrl = _conversation.getIconURL();
                    // The content type is fixed as image/gif for every icon.
                    UploadTask task = new UploadTask(iconFilename, iconUrl, "image/gif");
                    _subtask = task;
                    result = task.runSynchronous();

                    if (result == ErrorCode.SUCCESS) {
                        // A failed post returns its code with the state still READY, so a later
                        // attempt uploads the file again before posting.
                        result = _conversation.postIconID();
                        if (result != ErrorCode.SUCCESS) {
                            Log.trace("conversation post iconID result: " + result);
                            return result;
                        } else {
                            Log.trace("ICON_UPLOAD_STATE_COMPLETE");
                            _conversation.setIconUploadState(Conversation.IconUploadState.COMPLETE);
                            _conversation.update();
                        }
                    } else {
                        Log.trace("icon result: " + result);
                        // UNRECOVERABLE_ERROR gets a debug log. Every failure code is returned as
                        // is, which stops the chain.
                        if (result == ErrorCode.UNRECOVERABLE_ERROR) {
                            Log.debug(_conversation.getID() + " Unrecoverable error uploading icon");
                        }
                        return result;
                    }
                }
            }
            // States other than READY skip the work and report SUCCESS.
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
        return conversation.getIconUploadState() != Conversation.IconUploadState.COMPLETE &&
                conversation.getIconUploadState() != Conversation.IconUploadState.NO_ICON;
    }
}
