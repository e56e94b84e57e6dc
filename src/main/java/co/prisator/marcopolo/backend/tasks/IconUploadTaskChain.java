/*
 * Chain that queues one IconUploadTask at a time for a single conversation while its icon upload
 * state is neither COMPLETE nor NO_ICON. It stops queuing once the conversation is deleted.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.models.Conversation;

public class IconUploadTaskChain extends QueueableTaskChain {
    private Conversation _conversation;

    public IconUploadTaskChain(Conversation conversation) {
        _conversation = conversation;
    }

    @Override
    protected synchronized QueueableBaseTask nextTask() {
        if (IconUploadTask.isQueueable(_conversation)) {
            return new IconUploadTask(_conversation);
        } else {
            return null;
        }
    }

    @Override
    public synchronized void queueTask(long delay) {
        if (!_conversation.isDeleted()) {
            super.queueTask(delay);
        }
    }

    /**
     * Static check that lets callers test the same condition without creating a chain.
     */
    public static boolean isQueueable(Conversation conversation) {
        return IconUploadTask.isQueueable(conversation);
    }
}
