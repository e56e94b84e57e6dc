/*
 * Reloads the messages adapter from the fragment's conversation in three phases. onPreExecute
 * clears the adapter and captures the conversation and the start time, and doInBackground fetches
 * the messages. onPostExecute then fills the adapter, starts autoplay of unwatched messages and
 * marks the conversation read. Each phase logs its own time and the accumulated time, and both
 * exit paths of onPostExecute clear the adapter's _updating flag.
 */
package co.prisator.marcopolo.frontend.fragments;

import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.util.List;

class LoadMessagesTask
  extends SimpleAsyncTask
{
  private long _lastTime;
  private List<Message> _messages;
  private long _startTime;
  private Conversation _updatingFromConversation;
  final MessagesFragment.MessagesAdapter adapter;
  
  LoadMessagesTask(MessagesFragment.MessagesAdapter adapter) {
    this.adapter = adapter;
  }
  
  protected void doInBackground()
  {
    // This log measures time since onPreExecute; _lastTime is then reset so that each later log
    // measures only one phase.
    MessagesFragment.Log.trace("@@ Marked messages read - " + MessagesFragment.showTime(_lastTime) + " (" + MessagesFragment.showTime(_startTime) + " accum)");
    _lastTime = System.currentTimeMillis();
    // The conversation captured in onPreExecute is used, so switching the fragment's conversation
    // in the meantime does not change what is loaded.
    _messages = _updatingFromConversation.getMessages(true, false);
    MessagesFragment.Log.trace("@@ Fetched messages - " + MessagesFragment.showTime(_lastTime) + " (" + MessagesFragment.showTime(_startTime) + " accum)");
    _lastTime = System.currentTimeMillis();
  }
  
  protected void onPostExecute()
  {
    // When the fragment is detached or hidden, the fetched list is dropped, but _updating is still
    // cleared so the adapter does not stay marked as updating.
    if ((adapter.messagesFragment.getActivity() == null) || (adapter.messagesFragment.isHidden()))
    {
      adapter._updating = false;
      return;
    }
    // Change notifications are off during clear and addAll, so notifyDataSetChanged below issues
    // one refresh for the whole batch.
    adapter.setNotifyOnChange(false);
    adapter.clear();
    adapter.addAll(_messages);
    MessagesFragment.Log.trace("@@ Added messages - " + MessagesFragment.showTime(_lastTime) + " (" + MessagesFragment.showTime(_startTime) + " accum)");
    _lastTime = System.currentTimeMillis();
    adapter.notifyDataSetChanged();
    adapter.autoplayUnwatchedMessages();
    // The unread flag is written, and an asynchronous update started, only when the conversation
    // is actually unread.
    if (_updatingFromConversation.isUnread())
    {
      _updatingFromConversation.setUnread(false);
      _updatingFromConversation.updateAsynchronous();
    }
    adapter._updating = false;
    MessagesFragment.Log.trace("@@ Done updating - " + MessagesFragment.showTime(_lastTime) + " (" + MessagesFragment.showTime(_startTime) + " accum)");
  }
  
  protected void onPreExecute()
  {
    super.onPreExecute();
    adapter.clear();
    _updatingFromConversation = adapter.messagesFragment._conversation;
    _startTime = System.currentTimeMillis();
    _lastTime = _startTime;
  }
}
