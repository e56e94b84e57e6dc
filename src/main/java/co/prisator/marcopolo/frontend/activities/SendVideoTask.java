/*
 * Background task that shares a recorded video into one messaging app the user picked. The
 * superclass first applies the voice filter to the source video. This class then waits on the
 * message video's thumbnail upload, registers the export path with the media store and keeps a
 * file URI for it. Back on the main thread it sends an ACTION_SEND intent aimed at the picked
 * app's package and logs either a send or a resend analytics event.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.activities.asyncTasks.ApplyAudioEffectTask;
import co.prisator.marcopolo.frontend.utils.MessageType;

import java.io.File;

class SendVideoTask extends ApplyAudioEffectTask {
    final MessengerPickedListener picker;
    final Video video;
    final ResolveInfo messenger;
    private Uri _uri;

    /**
     * Two videos are involved. The video parameter goes to the superclass along with the voice
     * filter, while the video field holds messageVideo. That field supplies the thumb wait, the
     * export file name and the analytics duration.
     */
    SendVideoTask(final MessengerPickedListener picker, final Video video, final VoiceFilterProfile voiceFilter, final Video messageVideo, final ResolveInfo messenger) {
        super(video, voiceFilter);
        this.picker = picker;
        this.video = messageVideo;
        this.messenger = messenger;
    }

    @Override
    protected void doInBackground() {
        // The superclass step runs first. The code below only builds the export path from the
        // message key and registers it; it does not write the file itself.
        super.doInBackground();

        // Called before the path is built, so the send cannot start until this call returns.
        this.video.waitForThumbUploadComplete();

        final File path = Environment.getExternalStoragePublicDirectory(MessageType.VIDEO._exportDirectory);
        // The file sits in the public VIDEO export directory, named from the message video's key
        // plus the VIDEO extension.
        final File videoFile = new File(path, FileUtils.getFilenameFromKey(this.video.getKey() + MessageType.VIDEO._fileExtension));

        // Register the exported file with the media store
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, videoFile.getPath());
        // Inserting a row with DATA makes the file visible to media-store queries. The returned
        // content URI is discarded, and the share uses a file URI instead.
        this.picker.activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        this._uri = Uri.fromFile(videoFile);
    }

    @Override
    protected void onPostExecute() {
        final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        // setPackage limits who can receive the intent to activities of the app the user picked.
        sendIntent.setPackage(this.messenger.activityInfo.applicationInfo.packageName);
        sendIntent.putExtra("sms_body", "Video for you");
        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, this._uri);
        sendIntent.setType(MessageType.VIDEO._mimeType);
        this.picker.activity.startActivity(sendIntent);

        // The record-and-send controls decide whether this counts as a resend or a first send for
        // analytics.
        if (this.picker.activity._recordAndSendControls.isResend()) {
            FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), false, this.video.getDurationMs());
        } else {
            FlurryAnalytics.videoSend(this.picker.videoFilter, this.picker.audioFilter, MainApplication.getInstance().isFbmReply(), false, this.video.getDurationMs());
        }
    }
}
