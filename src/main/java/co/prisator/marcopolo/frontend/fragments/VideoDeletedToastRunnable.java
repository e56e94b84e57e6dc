/*
 * Runnable that shows the short "video deleted" toast through MessagesFragment.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.widget.Toast;
import co.prisator.common.R;

class VideoDeletedToastRunnable implements Runnable
{
  final MessagesFragment messagesFragment;

  VideoDeletedToastRunnable(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public void run()
  {
    messagesFragment.showToast(R.string.video_delete_toast, Toast.LENGTH_SHORT);
  }
}
