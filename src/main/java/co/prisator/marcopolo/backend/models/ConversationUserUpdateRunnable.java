/*
 * Wraps one ConversationUser so that CommonDaoManager can queue its update() and run it later as a
 * Runnable.
 */
package co.prisator.marcopolo.backend.models;

class ConversationUserUpdateRunnable implements Runnable {

    final ConversationUser conversationUser;

    ConversationUserUpdateRunnable(final ConversationUser conversationUser) {
        this.conversationUser = conversationUser;
    }

    @Override public void run() {
        this.conversationUser.update();
    }

}
