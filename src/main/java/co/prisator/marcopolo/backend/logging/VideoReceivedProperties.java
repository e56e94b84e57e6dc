/*
 * Properties for a received video: the unread count as a Long and the video id, plus the sender's
 * details when a creator is known.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;

import java.util.HashMap;

final class VideoReceivedProperties
        extends HashMap<String, Object>
    {
        final long count;
        final Video video;
        final User creator;

        VideoReceivedProperties(final long count, final Video video, final User creator)
        {
            super();
            this.count = count;
            this.video = video;
            this.creator = creator;
            this.put("UnreadCount", Long.valueOf(this.count));
            this.put("VideoID", this.video.getID());

            if (this.creator != null)
            {
                // The sender value is the full name and the phone joined by one space. Both sender
                // keys are added only when the creator is not null.
                this.put("Sender", this.creator.getFullName() + " " + this.creator.getPhone());
                this.put("SenderID", this.creator.getServerUserID());
            }
        }
    }
