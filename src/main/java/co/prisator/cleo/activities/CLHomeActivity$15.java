/*
 * Responds to the user choosing a messaging app by sharing the video's exported GIF with that app.
 * It blocks until the thumbnail upload completes, registers the GIF's path in the media store, and
 * sends an ACTION_SEND intent aimed at the chosen package. Then it logs either a resend or a new
 * send, depending on the record-and-send controls.
 */
package co.prisator.cleo.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import java.io.File;

class CLHomeActivity$15 implements MessengerUtils.MessengerPickerCallback
{
    final CLHomeActivity activity;
    final Message message;
    final String videoFilter;
    final String audioFilter;
    
    CLHomeActivity$15(final CLHomeActivity activity, final Message message, final String videoFilter, final String audioFilter) {
        this.activity = activity;
        this.message = message;
        this.videoFilter = videoFilter;
        this.audioFilter = audioFilter;
    }
    
    @Override
    public void messengerPicked(final ResolveInfo info) {
        // The video is read from the message at the time of the pick, not when the callback was
        // created.
        final Video video = this.message.getVideo(ModelGet.QUERY);
        // This waits for the thumbnail upload before the share starts, so the call blocks the
        // caller until that upload is done.
        video.waitForThumbUploadComplete();
        // The file name comes from the video key plus the GIF extension, in the GIF export
        // directory.
        final File file = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension));
        final ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        this.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        final Uri fromFile = Uri.fromFile(file);
        final Intent intent = new Intent("android.intent.action.SEND");
        // Setting the package sends the intent straight to the app the user picked, with no
        // chooser.
        intent.setPackage(info.activityInfo.applicationInfo.packageName);
        intent.putExtra("sms_body", "Video for you");
        intent.putExtra("android.intent.extra.STREAM", fromFile);
        intent.setType(MessageType.GIF._mimeType);
        this.activity.startActivity(intent);
        // Only one analytics event is logged: resend when the controls are in resend mode, and
        // send otherwise, with the filter names captured when this callback was built.
        if (this.activity.getRecordAndSendControls().isResend()) {
            FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
        }
        else {
            FlurryAnalytics.videoSend(this.videoFilter, this.audioFilter, MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
        }
    }
}
