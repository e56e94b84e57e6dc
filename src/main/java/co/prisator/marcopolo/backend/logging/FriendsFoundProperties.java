/*
 * Properties for a find-friends result: the raw count as an Integer under "Conversation Count",
 * and its AnalyticsUtils bucket under Count-Add.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.HashMap;

final class FriendsFoundProperties
        extends HashMap<String, Object>
    {
        final int addCount;

        FriendsFoundProperties(final int addCount)
        {
            super();
            this.addCount = addCount;
            this.put("Conversation Count", Integer.valueOf(this.addCount));
            this.put("Count-Add", AnalyticsUtils.getFindFriendsCountBucket(this.addCount));
        }
    }
