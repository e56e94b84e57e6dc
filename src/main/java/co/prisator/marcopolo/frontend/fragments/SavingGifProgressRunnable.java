package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

import co.prisator.common.R;

class MessagesFragmentClosure8
  implements Runnable
{
  final MessagesFragment messagesFragment;
  final ProgressDialog progress;

  MessagesFragmentClosure8(MessagesFragment messagesFragment, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.progress = progress;
  }
  
  public void run()
  {
    progress.setMessage(messagesFragment.getString(R.string.progress_saving_gif));
  }
}
