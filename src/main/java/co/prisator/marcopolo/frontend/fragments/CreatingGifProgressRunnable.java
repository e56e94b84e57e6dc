/*
 * Sets the progress dialog's message to the fragment's "creating GIF" string when run, so a
 * background task can hand the text change to the UI thread.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

import co.prisator.common.R;

class CreatingGifProgressRunnable
  implements Runnable
{
  final MessagesFragment messagesFragment;
  final ProgressDialog progress;

  CreatingGifProgressRunnable(MessagesFragment messagesFragment, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.progress = progress;
  }
  
  public void run()
  {
    progress.setMessage(messagesFragment.getString(R.string.progress_creating_gif));
  }
}
