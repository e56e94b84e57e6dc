/*
 * Makes sure a message's video is downloaded and then has MessagesFragment encode it as a GIF, all
 * inside doInBackground. When the download is incomplete, the task updates the progress text on
 * the UI thread, marks the video ready for download if needed, cancels video downloads, queues
 * this one and blocks until it completes.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.ProgressDialog;

import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.tasks.TaskManager;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

class ExportGifTask
  extends SimpleAsyncTask
{
  final MessagesFragment messagesFragment;
  final Message message;
  final ProgressDialog progress;

  ExportGifTask(MessagesFragment messagesFragment, Message message, ProgressDialog progress) {
    this.messagesFragment = messagesFragment;
    this.message = message;
    this.progress = progress;
  }
  
  protected void doInBackground()
  {
    Video localVideo = message.getVideo(ModelGet.QUERY);
    // Make sure the video is downloaded before encoding the GIF
    if (localVideo.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE)
    {
      ActivityUtils.runOnUiThread(new Runnable()
      {
        public void run()
        {
          // The dialog text is changed inside a Runnable passed to runOnUiThread because this code
          // runs in doInBackground.
          progress.setMessage("Downloading video");
        }
      });
      if (!localVideo.isReadyForVideoDownload())
      {
        localVideo.setReadyForVideoDownload(true);
        // update() saves the flag only when it had to be changed.
        localVideo.update();
      }
      // cancelVideoDownloads runs before queueVideoDownloadTask, so the download queued next is
      // not among those cancelled.
      TaskManager.getInstance().cancelVideoDownloads();
      localVideo.queueVideoDownloadTask();
      // Blocks until the download finishes, so encodeGif is only reached with the video
      // downloaded.
      localVideo.waitForVideoDownloadComplete();
    }
    messagesFragment.encodeGif(message, progress);
  }
}
