/*
 * Background task that exports a recording to the device gallery, building on the audio-effect
 * task. After the base background work, it can burn a watermark bitmap into the exported file,
 * writing the result to a second file. On the UI thread it dismisses the progress dialog,
 * registers the final file with the media library, shows a toast and logs a save event.
 * doInBackground and onPostExecute each read the flow's watermark setting separately, so the
 * setting must not change between them.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.Toast;

import co.prisator.common.R;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.activities.asyncTasks.ApplyAudioEffectTask;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import java.io.File;

class ExportToGalleryTask extends ApplyAudioEffectTask {
    ExportToGalleryTask(final HomeActivity homeActivity, final Video video, final String key,
                   final VoiceFilterProfile profile, final File exported,
                   final File watermarked, final ProgressDialog progress,
                   final Video exportedVideo) {
      // The base task receives the source video, while the exportedVideo argument is kept
      // separately in the video field for the duration logged at the end.
      super(video, key, profile);
      this.homeActivity = homeActivity;
      this.exported = exported;
      this.watermarked = watermarked;
      this.progress = progress;
      this.video = exportedVideo;
    }

    @Override
    protected void doInBackground() {
      // The base background work runs first, so the exported file is complete before it is used as
      // the watermark input.
      super.doInBackground();
      if (homeActivity.getFlow().addsWatermarkToExport()) {
        // The exported file is the converter's input and the watermarked file its output. The
        // exported file is not overwritten.
        VideoConverterIntf converter = Hbmx.videoConverter(exported.getAbsolutePath(), watermarked.getAbsolutePath());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off scaling keeps the watermark at the resource's own pixel size instead of
        // resizing it for screen density.
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(homeActivity.getResources(),
            homeActivity.getWatermarkResource(), opts);
        Image watermarkImage = ImageUtils.toImage(bmp);
        // The second and third arguments are half the bitmap's size. For example, a 200 x 80
        // watermark passes 100 and 40.
        converter.addWatermarkToVideo(watermarkImage, bmp.getWidth() / 2, bmp.getHeight() / 2, -1, -1);
      }
    }

    @Override
    protected void onPostExecute() {
      // Dismissed first, so the dialog closes even before the gallery update and toast.
      progress.dismiss();
      // Picks the watermarked output only when the flow adds watermarks; otherwise the plain
      // export becomes the gallery file.
      File src = homeActivity.getFlow().addsWatermarkToExport() ? watermarked : exported;
      ContentValues content_values = new ContentValues();
      content_values.put(MediaStore.Video.Media.DATA, src.getPath());
      // Registers the chosen file with the media library so it appears in the gallery.
      MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), src);
      Toast.makeText(homeActivity, homeActivity
          .getString(R.string.exported_video),
          Toast.LENGTH_SHORT).show();

      String videoFilter = homeActivity._recorder.getVideoFilterName();
      VoiceFilterProfile profile = VideoPlayer.getVoiceFilter();
      // With no voice filter selected, the audio filter is logged as null.
      String audioFilter = profile != null ? profile.name() : null;
      // The duration comes from the exportedVideo passed to the constructor, not from the video
      // given to the base task.
      FlurryAnalytics.videoSave(videoFilter, audioFilter, false, video.getDurationMs());
    }


    private final HomeActivity homeActivity;

    private final File exported;

    private final File watermarked;

    private final ProgressDialog progress;

    private final Video video;
  }
