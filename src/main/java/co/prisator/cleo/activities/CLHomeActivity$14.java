/*
 * Runs the GIF export on a background task and then reports the result on the UI side.
 * doInBackground either uses the exported GIF as it is or writes a watermarked copy beside it, and
 * stores the chosen file in _file. onPostExecute then closes the progress dialog, adds that file
 * to the media library, shows a toast and logs the save with the current video filter, voice
 * filter, GIF mode and duration.
 */
package co.prisator.cleo.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import co.prisator.cleo.R;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import java.io.File;

class CLHomeActivity$14 extends SimpleAsyncTask
{
    final CLHomeActivity activity;
    final String exportedFile;
    final Video video;
    final ProgressDialog progress;
    
    CLHomeActivity$14(final CLHomeActivity activity, final String exportedFile, final Video video, final ProgressDialog progress) {
        this.activity = activity;
        this.exportedFile = exportedFile;
        this.video = video;
        this.progress = progress;
    }
    
    @Override
    protected void doInBackground()
    {
        // The exported GIF is looked up by the name passed in, inside the public directory that
        // MessageType.GIF exports to.
        File sourceFile = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), exportedFile);
        // The flow decides whether exports get a watermark. When it does not, the original file is
        // reported unchanged.
        if (this.activity.getFlow().addsWatermarkToExport())
        {
            //add watermark
        	File destinationFile = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), FileUtils.getFilenameFromKey(video.getKey() + "_exported" + MessageType.GIF._fileExtension));

            VideoConverterIntf videoConverter = Hbmx.videoConverter(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off density scaling keeps the watermark at its real pixel size, whatever the
            // screen density, so the divisions below work on the image's true dimensions.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(this.activity.getResources(), this.activity.getWatermarkResource(),
                    options);
            // The watermark size is a third of the bitmap in each direction. For example, a 300x90
            // bitmap is drawn at 100x30, along with the fixed values 165 and 270.
            videoConverter.addWatermarkToAnimatedGif(ImageUtils.toImage(bitmap), bitmap.getWidth() / 3, bitmap.getHeight() / 3, 165, 270);
            // The file that onPostExecute reports is the watermarked copy, not the source.
            this._file = destinationFile;
        }
        else
        {
            this._file = sourceFile;
        }
    }
    
    @Override
    protected void onPostExecute() {
        // The dialog is dismissed first so it is never left on screen once the export work has
        // finished.
        this.progress.dismiss();
        ContentValues image = new ContentValues();
        image.put("_data", this._file.getPath());
        MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), this._file);
        Toast.makeText(this.activity, this.activity.getString(R.string.exported_video), Toast.LENGTH_SHORT).show();
        String videoFilterProfile = this.activity._recorder.getVideoFilterName();
        final VoiceFilterProfile voiceFilter = VideoPlayer.getVoiceFilter();
        // The audio profile is null when no voice filter is active.
        final String audioFilterProfile = (voiceFilter != null) ? voiceFilter.name() : null;
        final boolean gifMode = this.activity.isGifMode();
        FlurryAnalytics.videoSave(videoFilterProfile, audioFilterProfile, gifMode, this.video.getDurationMs());
    }
    
    /**
     * Written only in doInBackground and read in onPostExecute; it passes the exported file from
     * one to the other.
     */
    private File _file;
}
