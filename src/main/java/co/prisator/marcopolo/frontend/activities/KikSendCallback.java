/*
 * Send callback for Kik. performSend hands the video to MessengerUtils and returns its result.
 * onSuccess logs completion and returns the UI to the flow's home configuration.
 */
package co.prisator.marcopolo.frontend.activities;

import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

class KikSendCallback implements MessengerUtils.SendToCallback {
    final HomeActivity activity;

    KikSendCallback(final HomeActivity activity) {
        this.activity = activity;
    }

    public boolean performSend(final Video messageVideo, final MessageType type) {
        return MessengerUtils.sendVideoToKik(this.activity, messageVideo);
    }

    public void onSuccess() {
        Analytics.kikSendDone();
        // After a successful send, the UI switches to whatever home configuration the current flow
        // defines.
        this.activity._uiManager.setConfiguration(this.activity.getFlow().getHomeUIConfiguration());
    }
}
