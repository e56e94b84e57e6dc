/*
 * Implements the send step for sharing to Messenger. It finds the exported file for the video and
 * message type, registers it in the right media store collection, marks it in the media library,
 * and shares it through the Messenger SDK. onSuccess later logs a send or resend event. It reads
 * the video from the record-and-send controls' current message, not from the video passed to
 * performSend.
 */
package co.prisator.cleo.activities;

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

class CLHomeActivity$16 implements MessengerUtils.SendToCallback
{
    final CLHomeActivity activity;
    final String videoFilter;
    final String audioFilter;
    
    CLHomeActivity$16(final CLHomeActivity activity, final String videoFilter, final String audioFilter) {
        this.activity = activity;
        this.videoFilter = videoFilter;
        this.audioFilter = audioFilter;
    }
    
    @Override
    public boolean performSend(final Video video, final MessageType messageType) {
        // The export directory and the file extension both come from the message type, so GIF and
        // video exports resolve to different files for the same key.
        final File parent = Environment.getExternalStoragePublicDirectory(messageType._exportDirectory);
        final File file = new File(parent, FileUtils.getFilenameFromKey(video.getKey() + messageType._fileExtension));
        final ContentValues values = new ContentValues();
        // Only MessageType.VIDEO goes into the video collection. Every other type is registered as
        // an image.
        if (messageType == MessageType.VIDEO) {
            values.put("_data", file.getPath());
            this.activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {
            values.put("_data", file.getPath());
            this.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), file);
        final ShareToMessengerParamsBuilder builder = ShareToMessengerParams.newBuilder(Uri.fromFile(file), messageType._mimeType);
        // The request code 1 comes back with the result to the activity. performSend always
        // returns true, whatever the share does.
        com.facebook.messenger.sdk.MessengerUtils.shareToMessenger(this.activity, 1, builder.build());
        return true;
    }
    
    @Override
    public void onSuccess() {
        // The video is fetched again from the controls' current message, so the duration logged is
        // that message's, not necessarily the one passed to performSend.
        final Video video = this.activity.getRecordAndSendControls().getMessage().getVideo(ModelGet.QUERY);
        if (this.activity.getRecordAndSendControls().isResend()) {
            FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
        }
        else {
            FlurryAnalytics.videoSend(this.videoFilter, this.audioFilter, MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
        }
    }
}
