package co.prisator.marcopolo.frontend.activities;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.facebook.messenger.sdk.ShareToMessengerParamsBuilder;

import java.io.File;

class HomeActivityClosure11 implements MessengerUtils.SendToCallback {
  private final HomeActivity homeActivity;
  private final String videoFilter;
  private final String audioFilter;

  HomeActivityClosure11(final HomeActivity homeActivity, String videoFilter, String audioFilter) {
    super();
    this.homeActivity = homeActivity;
    this.videoFilter = videoFilter;
    this.audioFilter = audioFilter;
  }

  @Override
  public boolean performSend(final Video video, MessageType messageType) {
    File shareDir = Environment.getExternalStoragePublicDirectory(
        messageType._exportDirectory);
    File shareFile = new File(shareDir,
        FileUtils.getFilenameFromKey(video.getKey() + messageType._fileExtension));

    ContentValues content_values = new ContentValues();
    if (messageType == MessageType.VIDEO) {
      content_values.put(MediaStore.Video.Media.DATA, shareFile.getPath());
      homeActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          content_values);
    } else {
      content_values.put(MediaStore.Images.Media.DATA, shareFile.getPath());
      homeActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          content_values);
    }

    MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), shareFile);

    ShareToMessengerParamsBuilder builder =
        ShareToMessengerParams.newBuilder(Uri.fromFile(shareFile), messageType._mimeType);
    ShareToMessengerParams params = builder.build();
    com.facebook.messenger.sdk.MessengerUtils.shareToMessenger(
        homeActivity,
        1,
        params);

    return true;
  }

  @Override
  public void onSuccess() {
    Video video = homeActivity._recordAndSendControls.getMessage().getVideo(ModelGet.QUERY);
    if (homeActivity._recordAndSendControls.isResend()) {
      FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    } else {
      FlurryAnalytics.videoSend(videoFilter, audioFilter, MainApplication.getInstance().isFbmReply(), false, video.getDurationMs());
    }
  }
}
