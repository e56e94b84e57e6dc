package co.prisator.marcopolo.backend.models;

class ConversationClosure implements Runnable {

    final Conversation conversation;

    ConversationClosure(final Conversation conversation) {
        this.conversation = conversation;
    }

    @Override public void run() {
        this.conversation.update();
    }

}
