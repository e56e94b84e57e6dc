/*
 * Properties for a buffered video: the notification type and a bucket of the time since the server
 * notification.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class VideoBufferedProperties
        extends HashMap<String, Object>
    {
        final String notificationType;
        final Video video;

        VideoBufferedProperties(final String notificationType, final Video video)
        {
            super();
            this.notificationType = notificationType;
            this.video = video;
            this.put("NotifType", this.notificationType);
            // Truncated to whole seconds, e.g. 1999 ms gives 1, before being bucketed.
            final long delaySeconds = (System.currentTimeMillis() - this.video.getServerNotificationAt()) / 1000L;
            this.put("DelayFromServerNotif", AnalyticsUtils.getVideoDelayBucket(delaySeconds));
        }
    }
