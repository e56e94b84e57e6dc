/*
 * Keeps the MessagesFragment's list in step with model broadcasts about its open conversation.
 * onReceive does nothing while the fragment is hidden or the action is null, then branches on four
 * actions. A successful video task refreshes that message's row, a conversation update reloads the
 * list, an added message is inserted or refreshed, and a deletion backs out of the screen. Each
 * branch first checks that the event belongs to the fragment's current conversation.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.tasks.VideoTaskType;

class ConversationReceiver
  extends BroadcastReceiver
{
  final MessagesFragment messagesFragment;

  ConversationReceiver(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    if (messagesFragment.isHidden()) {
      return;
    }
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    if (action.equals("co.prisator.marcopolo.models.VIDEO_TASK_COMPLETE"))
    {
      VideoTaskType taskType = (VideoTaskType)intent.getSerializableExtra("TASK");
      String videoID = intent.getStringExtra("ID");
      ErrorCode result = (ErrorCode)intent.getSerializableExtra("RESULT");
      // A missing video ID, a missing result or any result other than SUCCESS ends handling, so a
      // row only refreshes after a successful task.
      if ((videoID == null) || (result == null) || (!result.equals(ErrorCode.SUCCESS))) {
        return;
      }
      MessagesFragment.Log.trace("VIDEO_TASK_COMPLETE for: " + videoID);
      Message message = Message.getByVideoID(videoID);
      // The message must belong to the open conversation and already be in the adapter, so video
      // tasks for other conversations or for rows not yet loaded are dropped.
      if ((messagesFragment._conversation != null) && (message != null) && (message.getConversationID() == messagesFragment._conversation.getID()) && (messagesFragment._messagesAdapter.getPosition(message) != -1))
      {
        messagesFragment._messagesAdapter.update(videoID, false);
        // onVideoSent fires only for an upload task whose video now reports COMPLETE upload state,
        // so other task types refresh the row without notifying the listener.
        if ((taskType == VideoTaskType.VIDEO_UPLOAD) && (message.getVideo(ModelGet.QUERY).getVideoUploadState() == Video.VideoUploadState.COMPLETE)) {
          messagesFragment._listener.onVideoSent(messagesFragment._conversation);
        }
      }
    }
    else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_UPDATED"))
    {
      // A missing ID extra defaults to -1 and is then compared with the open conversation's ID
      // like any other value.
      int conversationID = intent.getIntExtra("ID", -1);
      if ((messagesFragment._conversation != null) && (messagesFragment._conversation.getID() == conversationID))
      {
        MessagesFragment.Log.trace("CONVERSATION_UPDATED for: " + conversationID);
        // For a test-bot conversation, autoplay is switched on before the reload, so the reload
        // runs with autoplay already set.
        if (messagesFragment._conversation.isTestBot()) {
          messagesFragment._autoplay = true;
        }
        messagesFragment._messagesAdapter.update();
      }
    }
    else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_ADDED_MESSAGE"))
    {
      int conversationID = intent.getIntExtra("ID", -1);
      String messageID = intent.getStringExtra("MESSAGE_ID");
      if ((messagesFragment._conversation != null) && (messagesFragment._conversation.getID() == conversationID))
      {
        MessagesFragment.Log.trace("CONVERSATION_ADDED_MESSAGE for: " + conversationID);
        Message message = Message.get(messageID);
        String videoID = message != null ? message.getVideoID() : null;
        if ((message == null) || (videoID == null)) {
          return;
        }
        // A message not yet in the adapter is added, and one already present only has its row
        // refreshed, so the list never gets a duplicate entry.
        if (messagesFragment._messagesAdapter.getPosition(message) == -1) {
          messagesFragment.addMessage(message, true);
        } else {
          messagesFragment._messagesAdapter.update(videoID, true);
        }
      }
    }
    else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_DELETED"))
    {
      int conversationID = intent.getIntExtra("ID", -1);
      if ((messagesFragment._conversation != null) && (messagesFragment._conversation.getID() == conversationID)) {
        // Deleting the open conversation leaves the screen by triggering the activity's back
        // handling.
        messagesFragment.getActivity().onBackPressed();
      }
    }
  }
}
