package co.prisator.marcopolo.frontend.fragments;

import co.prisator.common.R;

class MessagesFragmentClosure12 implements Runnable
{
  final MessagesFragment messagesFragment;

  MessagesFragmentClosure12(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public void run()
  {
    messagesFragment.showToast(R.string.video_delete_toast, 0);
  }
}
