/*
 * Adds a test-bot message through TestBotConversationUtils and then broadcasts
 * CONVERSATION_UPDATED with this conversation's ID through the model broadcast manager. The
 * broadcast is sent after the message is created, so receivers that reload the conversation on
 * that action see the new message.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.utils.TestBotConversationUtils;

class TestBotReplyRunnable implements Runnable {
  private final HomeActivity homeActivity;
  private final Conversation conversation;

  TestBotReplyRunnable(final HomeActivity homeActivity, final Conversation conversation) {
    super();
    this.homeActivity = homeActivity;
    this.conversation = conversation;
  }

  public void run() {
    TestBotConversationUtils.createMessage(homeActivity);

    Intent intent = new Intent("co.prisator.marcopolo.models.CONVERSATION_UPDATED");
    intent.putExtra("ID", conversation.getID());
    ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
  }
}
