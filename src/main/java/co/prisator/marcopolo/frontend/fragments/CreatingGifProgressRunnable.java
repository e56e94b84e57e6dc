package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

import co.prisator.common.R;

class MessagesFragmentClosure7
  implements Runnable
{
  final MessagesFragment messagesFragment;
  final ProgressDialog progress;

  MessagesFragmentClosure7(MessagesFragment messagesFragment, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.progress = progress;
  }
  
  public void run()
  {
    progress.setMessage(messagesFragment.getString(R.string.progress_creating_gif));
  }
}
