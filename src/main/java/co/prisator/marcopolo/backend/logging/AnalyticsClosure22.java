package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class AnalyticsClosure22
        extends HashMap<String, Object>
    {
        final Video video;
        final boolean wasFirstPlay;

        AnalyticsClosure22(final Video video, final boolean wasFirstPlay)
        {
            super();
            this.video = video;
            this.wasFirstPlay = wasFirstPlay;

            final long n = (System.currentTimeMillis() - this.video.getUserPlayStartAt()) / 1000L;
            this.put("DelayFromUserPlay", AnalyticsUtils.getVideoDelayBucket(n));
            this.put("1stplay", Boolean.valueOf(this.wasFirstPlay));
        }
    }
