package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

class MessagesFragmentClosure9
  implements Runnable
{
  final MessagesFragment messagesFragment;
  final ProgressDialog progress;

  MessagesFragmentClosure9(MessagesFragment messagesFragment, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.progress = progress;
  }
  
  public void run()
  {
    progress.dismiss();
  }
}
