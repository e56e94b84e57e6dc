/*
 * Handles the user's choice of a messenger app by starting a SendVideoTask for the held message's
 * video. The constructor captures the activity, the message and two filter strings.
 * messengerPicked queries the message's video with ModelGet.QUERY and passes this listener, that
 * video, VideoPlayer's current voice filter and the chosen ResolveInfo to the task before calling
 * execute.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.pm.ResolveInfo;

import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

class MessengerPickedListener implements MessengerUtils.MessengerPickerCallback {
    final HomeActivity activity;
    final Message message;
    final String videoFilter;
    final String audioFilter;

    MessengerPickedListener(final HomeActivity activity, final Message message, final String videoFilter, final String audioFilter) {
        this.activity = activity;
        this.message = message;
        this.videoFilter = videoFilter;
        this.audioFilter = audioFilter;
    }

    public void messengerPicked(final ResolveInfo messenger) {
        final Video messageVideo = this.message.getVideo(ModelGet.QUERY);
        new SendVideoTask(this, messageVideo, VideoPlayer.getVoiceFilter(), messageVideo, messenger).execute();
    }
}
