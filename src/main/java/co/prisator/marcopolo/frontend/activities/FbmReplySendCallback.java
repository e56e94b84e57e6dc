/*
 * Send callback for replying inside a Messenger reply flow. performSend copies the export into the
 * media library and completes the share through the Messenger SDK, using the reply intent held by
 * the application. onSuccess logs a send or resend event and then closes the activity, ending the
 * reply flow.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.Intent;
import android.net.Uri;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.facebook.messenger.sdk.ShareToMessengerParamsBuilder;

import java.io.File;

class FbmReplySendCallback implements MessengerUtils.SendToCallback {
  private final HomeActivity homeActivity;
  private final String videoFilter;
  private final String audioFilter;

  FbmReplySendCallback(final HomeActivity homeActivity, String videoFilter, String audioFilter) {
    super();
    this.homeActivity = homeActivity;
    this.videoFilter = videoFilter;
    this.audioFilter = audioFilter;
  }

  @Override
  public boolean performSend(final Video video, MessageType messageType) {
    // Returns the media-library file used as the share URI. The MIME type comes from the message
    // type.
    File shareFile = MessengerUtils.addExportToMediaLibrary(homeActivity, video, messageType);
    Uri shareURI = Uri.fromFile(shareFile);
    // The activity's current intent is saved, replaced with the application's reply intent only
    // around the finishShareToMessenger call, and then restored. The activity therefore keeps its
    // own intent afterwards.
    Intent savedIntent = homeActivity.getIntent();
    homeActivity.setIntent(MainApplication.getInstance().getFbmReplyIntent());

    ShareToMessengerParamsBuilder builder =
        ShareToMessengerParams.newBuilder(shareURI, messageType._mimeType);
    ShareToMessengerParams params = builder.build();
    com.facebook.messenger.sdk.MessengerUtils.finishShareToMessenger(
        homeActivity,
        params);
    homeActivity.setIntent(savedIntent);
    // Always reports success to the caller; no failure path is checked here.
    return true;
  }

  @Override
  public void onSuccess() {
    // The logged duration is read from the message held by the record-and-send controls, not from
    // the video passed to performSend.
    Video video = homeActivity._recordAndSendControls.getMessage().getVideo(ModelGet.QUERY);
    // A resend logs no filter names; a first send logs the filter names given at construction.
    if (homeActivity._recordAndSendControls.isResend()) {
      FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    } else {
      FlurryAnalytics.videoSend(videoFilter, audioFilter, MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    }

    // Finishing the activity after logging hands control back to Messenger.
    homeActivity.finish();
  }
}
