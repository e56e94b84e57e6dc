/*
 * Properties for a user starting playback: the trigger string and a bucket of how long the video
 * had been ready.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class UserPlayStartProperties
        extends HashMap<String, Object>
    {
        final String trigger;
        final Video video;

        UserPlayStartProperties(final String trigger, final Video video)
        {
            super();
            this.trigger = trigger;
            this.video = video;
            this.put("Trigger", this.trigger);
            // Whole seconds since the video was buffered, truncated before bucketing, e.g. a 4500
            // ms gap gives 4.
            final long delaySeconds = (System.currentTimeMillis() - this.video.getVideoBufferedAt()) / 1000L;
            this.put("DelayFromVideoReady", AnalyticsUtils.getVideoDelayBucket(delaySeconds));
        }
    }
