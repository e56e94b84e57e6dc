/*
 * Dialog click handler that sends a support email with the record error subject, video id and
 * extra details.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.utils.EmailUtils;

class ReportRecordErrorListener implements android.content.DialogInterface.OnClickListener {

    final String errorSubject;
    final String videoID;
    final String extra;
    final VideoRecorderFragment fragment;

    ReportRecordErrorListener(VideoRecorderFragment videoRecorderFragment, String errorSubject, String videoID, String extra) {
        fragment = videoRecorderFragment;
        this.errorSubject = errorSubject;
        this.videoID = videoID;
        this.extra = extra;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The mail goes through whatever activity the application reports as current, not through
        // the fragment; with no current activity the click does nothing.
        Activity activity = MainApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            EmailUtils.sendSupportEmailWithVideoDetails(activity, errorSubject, videoID, extra);
        }
    }
}
