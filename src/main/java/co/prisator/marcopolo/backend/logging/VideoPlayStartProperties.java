/*
 * Properties for the moment playback actually starts: the delay since the user asked to play, as a
 * bucket, and whether this was the first play.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class VideoPlayStartProperties
        extends HashMap<String, Object>
    {
        final Video video;
        final boolean wasFirstPlay;

        VideoPlayStartProperties(final Video video, final boolean wasFirstPlay)
        {
            super();
            this.video = video;
            this.wasFirstPlay = wasFirstPlay;

            // Truncated to whole seconds before bucketing, so a delay under 1000 ms counts as 0.
            final long delaySeconds = (System.currentTimeMillis() - this.video.getUserPlayStartAt()) / 1000L;
            this.put("DelayFromUserPlay", AnalyticsUtils.getVideoDelayBucket(delaySeconds));
            this.put("1stplay", Boolean.valueOf(this.wasFirstPlay));
        }
    }
