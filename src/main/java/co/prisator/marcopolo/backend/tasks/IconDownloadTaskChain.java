/*
 * Chain that queues one IconDownloadTask at a time for a single conversation while its icon state
 * is neither COMPLETE nor NO_ICON. It queues nothing once the conversation is deleted.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Conversation;

public class IconDownloadTaskChain extends QueueableTaskChain {
    private Conversation _conversation;

    public IconDownloadTaskChain(Conversation conversation) {
        _conversation = conversation;
    }

    @Override
    protected synchronized QueueableBaseTask nextTask() {
        if (IconDownloadTask.isQueueable(_conversation)) {
            return new IconDownloadTask(_conversation);
        } else {
            return null;
        }
    }

    @Override
    public synchronized void queueTask(long delay) {
        // Deletion is checked on each queue request, including the requeue after a success.
        if (!_conversation.isDeleted()) {
            super.queueTask(delay);
        }
    }

    public static boolean isQueueable(Conversation conversation) {
        return IconDownloadTask.isQueueable(conversation);
    }
}
