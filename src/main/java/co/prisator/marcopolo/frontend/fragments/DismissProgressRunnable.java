/*
 * Dismisses the given progress dialog when run; the fragment reference is stored but not used by
 * run.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

class DismissProgressRunnable
  implements Runnable
{
  final MessagesFragment messagesFragment;
  final ProgressDialog progress;

  DismissProgressRunnable(MessagesFragment messagesFragment, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.progress = progress;
  }
  
  public void run()
  {
    progress.dismiss();
  }
}
