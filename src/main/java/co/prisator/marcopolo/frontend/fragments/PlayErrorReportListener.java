/*
 * Dialog click handler that asks the VideoPlayerFragment to send a support email about the video,
 * passing the localized play-error text and the reason given at construction.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.DialogInterface;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.models.Video;

class PlayErrorReportListener implements DialogInterface.OnClickListener {

    final Video video;
    final VideoPlayerFragment fragment;
    final String reason;

    PlayErrorReportListener(VideoPlayerFragment fragment, Video video, String reason) {
        this.fragment = fragment;
        this.video = video;
        this.reason = reason;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is resolved through the fragment when the click happens, not when the listener
        // is built.
        String extra = fragment.getString(R.string.activity_video_notification_play_error);
        fragment.sendSupportEmail(video, extra, reason);
    }
}
