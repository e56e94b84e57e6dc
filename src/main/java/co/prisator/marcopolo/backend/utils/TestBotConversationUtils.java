/*
 * Sets up a local test bot conversation once and posts its bundled local videos into it one at a
 * time, keeping progress in Preferences, which must already be initialized. createConversation
 * saves the new conversation ID and posts the first message; createMessage picks the next video
 * from a stored counter, saves the IDs of the first two videos, reports analytics and advances the
 * counter.
 */
package co.prisator.marcopolo.backend.utils;

import android.content.Context;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.video.LocalVideo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestBotConversationUtils {
	private final static Logger Log = LoggerFactory.getLogger(TestBotConversationUtils.class);

	public static void createConversation(Context context) {
		// -1 marks that no test bot conversation has been created yet, so later calls skip
		// creation.
		int testBotConversationId = Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);
		if (testBotConversationId == -1) {
			Conversation conversation = Conversation.getOrCreateByServerConversationID(XIDUtils.createXID());
			String title = context.getString(R.string.adapter_conversations_list_test_bot_name);
			conversation.setTitle(title);
			conversation.setHidden(false);
			conversation.update();

			// The ID is saved before createMessage because that method reads it back to find the
			// conversation.
			Preferences.getInstance().setInteger("TEST_BOT_CONVERSATION_ID", conversation.getID());
			createMessage(context);
		}
	}

	public static void createMessage(Context context) {
		LocalVideo[] testBotVideos = MainApplication.getInstance().getTestBotVideos();
		if (testBotVideos.length == 0) {
			return;
		}

		// The counter starts at 0 when unset and holds how many bot messages have been posted so
		// far.
		int newMessageCreationIndex = Preferences.getInstance().getInteger("TEST_BOT_VIDEO_COUNT");

		int testBotConversationId = Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);

		if (testBotConversationId == -1) {
			Log.debug("Attempting to create test bot message with no test bot conversation");
			return;
		}

		Conversation conversation = Conversation.get(testBotConversationId);
		if (conversation == null) {
			Log.debug("Attempting to create test bot message with null test bot conversation");
			return;
		}

		// After all videos have been sent once, cycle through the ones after the first two.
		int videoIndex = (newMessageCreationIndex >= testBotVideos.length) ?
				(newMessageCreationIndex - 2) % (testBotVideos.length - 2) + 2 :
				newMessageCreationIndex;

		// With 5 videos, counts 0 to 4 pick the same index; count 5 gives (3 % 3) + 2 = 2, count 7
		// gives 4, and count 8 returns to 2.
		LocalVideo localVideo = testBotVideos[videoIndex];
		Video video = Video.createLocalFromUrl(localVideo._videoUrl, localVideo._thumbPath, localVideo._resourceID, context);

		Message message = conversation.createMessage(null, null, video);
		message.setViewed(false);
		message.update();

		// Only the first two videos have their IDs saved; the second sends the first-reply event
		// and every later one the nth-reply event.
		if (videoIndex == 0) {
			Preferences.getInstance().setString("TEST_BOT_FIRST_VIDEO_ID", video.getID());
		} else if (videoIndex == 1) {
			Preferences.getInstance().setString("TEST_BOT_SECOND_VIDEO_ID", video.getID());
			Analytics.botFirstReply();
		} else if (videoIndex > 1) {
			Analytics.botNthtReply();
		}

		// The pre-increment stores one past the count just used, so the next call moves on to the
		// next video.
		Preferences.getInstance().setInteger("TEST_BOT_VIDEO_COUNT", ++newMessageCreationIndex);
	}
}
