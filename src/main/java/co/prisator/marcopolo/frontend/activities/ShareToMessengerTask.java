/*
 * Shares a video with one chosen messenger app. After the inherited audio-effect work,
 * doInBackground can burn a watermark into a copy of the exported file, registers the file to
 * share with the media store, and stores its URI. onPostExecute then sends that URI in an
 * ACTION_SEND intent aimed at a single package. Because _uri is set in doInBackground and read in
 * onPostExecute, the two must run in that order. If the package cannot be started, the code falls
 * back to MessengerUtils.openPlayStore for it.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.activities.asyncTasks.ApplyAudioEffectTask;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import java.io.File;

class ShareToMessengerTask extends ApplyAudioEffectTask {
    ShareToMessengerTask(final HomeActivity homeActivity, final Video video, final String key,
                   final VoiceFilterProfile profile, final Video sharedVideo,
                   final File exported, final File dir, final String forceMessengerPackage,
                   final ProgressDialog progress, final String videoFilter,
                   final String audioFilter) {
      // The base task receives the original video, key and voice profile, while this.video holds
      // sharedVideo, which supplies the thumbnail wait, the key and the duration used below.
      super(video, key, profile);
      this.homeActivity = homeActivity;
      this.video = sharedVideo;
      this.exported = exported;
      this.dir = dir;
      this.forceMessengerPackage = forceMessengerPackage;
      this.progress = progress;
      this.videoFilter = videoFilter;
      this.audioFilter = audioFilter;
    }

    @Override
    protected void doInBackground() {
      // The inherited audio-effect work runs before any of this task's own steps.
      super.doInBackground();

      // Blocks this background work until the shared video's thumbnail upload has finished.
      video.waitForThumbUploadComplete();
      // When the flow adds no watermark, the exported file is shared unchanged.
      File shareFile = exported;

      if (homeActivity.getFlow().addsWatermarkToExport()) {
        // The watermarked copy goes into dir and is named from the video key plus "_watermarked"
        // and the video file extension, so the exported file is left untouched.
        shareFile = new File(dir,
            FileUtils.getFilenameFromKey(video.getKey() + "_watermarked" + MessageType.VIDEO._fileExtension));
        VideoConverterIntf converter = Hbmx.videoConverter(exported.getAbsolutePath(), shareFile.getAbsolutePath());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled = false decodes the watermark at its stored pixel size instead of scaling it
        // for screen density, so the insets computed from the bitmap match the image.
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(homeActivity.getResources(),
            homeActivity.getWatermarkResource(), opts);
        Image watermarkImage = ImageUtils.toImage(bmp);

        // The insets are half the bitmap's width and height; for example, a 200x100 watermark
        // gives inset_x 100 and inset_y 50.
        int inset_x = bmp.getWidth() / 2;
        int inset_y = bmp.getHeight() / 2;

        // Explicit coordinates are used only when the target package contains "instagram" and
        // getFlow().isCleo() is true; the package string is dereferenced here, so it must not be
        // null.
        if (forceMessengerPackage.contains("instagram") && homeActivity.getFlow().isCleo()) {
          VideoQualityProfile profile = ModelLibrary.getInstance().getVideoQualityProfile();
          int rotation = CameraManager.getInstance().getRotation();
          int width = profile.getVideoWidth();
          int height = profile.getVideoHeight();
          // For a camera rotation of 90 or 270 degrees the dimensions are swapped, so a 640x480
          // profile becomes 480 wide and 640 high.
          if (rotation == 90 || rotation == 270) {
            width = profile.getVideoHeight();
            height = profile.getVideoWidth();
          }

          final int margin_right = 30;
          final int margin_top = 30;
          // Traced with 480x640 and a 200x100 watermark: x = 480 - 100 - 30 = 350 and y = 640/2 +
          // 480/2 - 50 - 30 = 480.
          converter.addWatermarkToVideo(watermarkImage, inset_x, inset_y,
              width - inset_x - margin_right, height / 2 + width / 2 - inset_y - margin_top);
        } else {
          // Every other case passes -1 for both positions instead of computed coordinates.
          converter.addWatermarkToVideo(watermarkImage, inset_x, inset_y, -1, -1);
        }
      }

      ContentValues content_values = new ContentValues();
      content_values.put(MediaStore.Video.Media.DATA, shareFile.getPath());
      homeActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
          content_values);
      // The file URI is kept in _uri so onPostExecute can attach it as EXTRA_STREAM.
      _uri = Uri.fromFile(shareFile);
    }

    @Override
    protected void onPostExecute() {
      // The progress dialog is dismissed first, so it closes whether or not the share intent
      // starts.
      progress.dismiss();
      try {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setPackage limits the send to this one app; if no activity in it can handle the intent,
        // startActivity throws ActivityNotFoundException, which is caught below.
        shareIntent.setPackage(forceMessengerPackage);
        shareIntent.putExtra("sms_body", "Video for you");
        shareIntent.putExtra(Intent.EXTRA_STREAM, _uri);
        shareIntent.setType(MessageType.VIDEO._mimeType);
        homeActivity.startActivity(shareIntent);

        String messenger = null;
        // Two known package names are reported under short display labels, and any other package
        // is reported by its raw name.
        if (forceMessengerPackage.equals("com.facebook.katana")) {
          messenger = "Facebook";
        } else if (forceMessengerPackage.equals("com.instagram.android")) {
          messenger = "Instagram";
        } else {
          messenger = forceMessengerPackage;
        }

        // The analytics event is recorded only after startActivity has returned without throwing.
        FlurryAnalytics.videoShare(messenger, videoFilter, audioFilter, false, video.getDurationMs());
      } catch (ActivityNotFoundException e) {
        HomeActivity.Log.warn("Failed to start messenger", e);
        MessengerUtils.openPlayStore(homeActivity, forceMessengerPackage);
      }
    }

    private final HomeActivity homeActivity;

    private final Video video;

    private final File exported;

    private final File dir;

    private final String forceMessengerPackage;

    private final ProgressDialog progress;

    private final String videoFilter;

    private final String audioFilter;

    private Uri _uri;
  }
