/*
 * Builds the analytics property map describing one video, filled completely in the constructor.
 * Video-level keys come from the Video itself. If a message refers to the video, the map also gets
 * the sender's keys when a creator is found, and the group's members and recipient ids when a
 * conversation is found.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.models.VideoType;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class AllVideoProperties
        extends HashMap<String, Object>
    {
        final Video video;

        AllVideoProperties(final Video video)
        {
            super();
            this.video = video;
            this.put("VideoID", this.video.getID());
            this.put("FromAlbum", Boolean.valueOf(!this.video.isFromRecorder()));
            this.put("Transcoded", Boolean.valueOf(this.video.isTranscodeNeeded()));
            this.put("Camera", this.video.isFrontCamera() ? "front" : "rear");
            // True only for the COMPLETE download state; every other state gives false.
            this.put("Local", Boolean.valueOf(this.video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE));
            // Integer division truncates before bucketing, e.g. 2999 ms becomes 2 s.
            final long durationSeconds = this.video.getDurationMs() / 1000L;
            this.put("DurationBucket", AnalyticsUtils.getVideoDurationBucket(durationSeconds));

            // Each listed orientation maps to its lowercase word; any other value leaves the
            // Orientation key out.
            switch (this.video.getOrientation()) {
                case LANDSCAPE:
                    this.put("Orientation", "landscape");
                    break;
                case PORTRAIT:
                    this.put("Orientation", "portrait");
                    break;
                case BOTH:
                    this.put("Orientation", "both");
                    break;
                case UNKNOWN:
                    this.put("Orientation", "unknown");
                    break;
                default:
                    break;
            }

            final VideoType type = this.video.getVideoType(Video.MP4_TYPE);
            this.put("UploadComplete", Boolean.valueOf(type.isUploadComplete()));
            this.put("ReadyToPlay", Boolean.valueOf(type.isUploadComplete()));

            // Without a message the map ends here, holding only the video-level keys.
            final Message messageByVideoID = Message.getByVideoID(this.video.getID());
            if (messageByVideoID == null) {
                return;
            }
            final User creator = messageByVideoID.getCreator(ModelGet.QUERY);
            // Own and SenderID are both added only when the creator can be resolved.
            if (creator != null) {
                this.put("Own", Boolean.valueOf(creator.isCurrentUser()));
                this.put("SenderID", creator.getServerUserID());
            }
            final Conversation conversation = messageByVideoID.getConversation(ModelGet.QUERY);
            if (conversation != null) {
                // RecipientID lists the server user ids of every conversation user, in the order
                // getUsers() returns them.
                this.put("GroupMembers", Analytics.getMembers(conversation.getUsers()));
                final List<Object> list = new ArrayList<Object>();
                for (final User user : conversation.getUsers()) {
                    list.add(user.getServerUserID());
                }
                this.put("RecipientID", list);
            }
        }
    }
