package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class AnalyticsClosure14
        extends HashMap<String, Object>
    {
        final int addCount;

        AnalyticsClosure14(final int addCount)
        {
            super();
            this.addCount = addCount;
            this.put("Conversation Count", Integer.valueOf(this.addCount));
            this.put("Count-Add", AnalyticsUtils.getFindFriendsCountBucket(this.addCount));
        }
    }
