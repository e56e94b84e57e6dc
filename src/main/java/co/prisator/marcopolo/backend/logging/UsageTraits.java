/*
 * Snapshot of user-level usage counts, taken from the local store when the map is constructed. The
 * Sent keys call Message.getCount with true as the first argument and the Rcvd keys with false,
 * for both video and text messages, across all viewed states. The total conversation count and the
 * caller's loop-closed flag are added as well.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;

import java.util.HashMap;

class UsageTraits
        extends HashMap<String, Object>
    {
        final Analytics analytics;
        final boolean loopClosed;

        UsageTraits(final Analytics analytics, final boolean loopClosed)
        {
            super();
            this.analytics = analytics;
            this.loopClosed = loopClosed;
            this.put("VideoSentCount",
                    Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL));
            this.put("VideoRcvdCount",
                    Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL));
            this.put("TextSentCount",
                    Message.getCount(true, Message.MessageKind.TEXT, Message.ViewedStatus.ALL));
            this.put("TextRcvdCount",
                    Message.getCount(false, Message.MessageKind.TEXT, Message.ViewedStatus.ALL));
            this.put("GroupCount", Conversation.getCount());
            this.put("LoopClosed", Boolean.valueOf(this.loopClosed));
        }
    }
