/*
 * Runnable that calls update() on the conversation it was built with, on whichever thread runs it.
 */
package co.prisator.marcopolo.backend.models;

class ConversationUpdateRunnable implements Runnable {

    final Conversation conversation;

    ConversationUpdateRunnable(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public void run() {
        this.conversation.update();
    }

}
