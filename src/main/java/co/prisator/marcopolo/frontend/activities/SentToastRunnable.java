/*
 * Runnable that shows HomeActivity's sent toast for one fixed conversation when it runs, so the
 * call can be handed to anything that accepts a Runnable.
 */
package co.prisator.marcopolo.frontend.activities;

import co.prisator.marcopolo.backend.models.Conversation;

class SentToastRunnable implements Runnable {
  private final HomeActivity homeActivity;
  private final Conversation conversation;

  SentToastRunnable(final HomeActivity homeActivity, final Conversation conversation) {
    super();
    this.homeActivity = homeActivity;
    this.conversation = conversation;
  }

  public void run() {
    homeActivity.showSentToast(conversation);
  }
}
