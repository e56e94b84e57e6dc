/*
 * Send callback for a normal Messenger share. performSend delegates to MessengerUtils and passes
 * its result back. onSuccess logs a send or resend event with the filter names given at
 * construction. Unlike the reply callback, it leaves the activity open.
 */
package co.prisator.marcopolo.frontend.activities;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

class FbmSendCallback implements MessengerUtils.SendToCallback {
  private final HomeActivity homeActivity;
  private final String videoFilter;
  private final String audioFilter;

  FbmSendCallback(final HomeActivity homeActivity, String videoFilter, String audioFilter) {
    super();
    this.homeActivity = homeActivity;
    this.videoFilter = videoFilter;
    this.audioFilter = audioFilter;
  }

  @Override
  public boolean performSend(final Video video, MessageType messageType) {
    return MessengerUtils.shareFileToMessenger(homeActivity, video, messageType);
  }

  @Override
  public void onSuccess() {
    // The duration comes from the message on the record-and-send controls. A resend omits the
    // filter names.
    Video video = homeActivity._recordAndSendControls.getMessage().getVideo(ModelGet.QUERY);
    if (homeActivity._recordAndSendControls.isResend()) {
      FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    } else {
      FlurryAnalytics.videoSend(videoFilter, audioFilter, MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    }
  }
}
