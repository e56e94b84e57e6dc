/*
 * Background task that empties a conversation. It clears the member list only for a group
 * conversation, then clears the messages in every case; the label is passed to BackgroundTask.
 */
package co.prisator.marcopolo.backend.models;

import co.prisator.marcopolo.backend.tasks.BackgroundTask;

class ConversationClearTask extends BackgroundTask {

    final Conversation conversation;

    ConversationClearTask(final Conversation conversation, final String taskLabel) {
        super(taskLabel);

        this.conversation = conversation;
    }

    @Override public void doInBackground() {
        // Only group conversations have their member list cleared
        if (this.conversation._group) {
            this.conversation.clearUsers();
        }

        this.conversation.clearMessages();
    }

}
