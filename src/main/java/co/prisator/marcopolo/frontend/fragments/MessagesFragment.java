/*
 * Shows one conversation's video messages in a square list, tracks which message is playing, and
 * keeps the list in step with model broadcasts. onCreateView builds the list, a private Picasso
 * instance and the adapter, then registers receivers that onDestroyView removes again;
 * onViewCreated attaches the adapter and calls refreshUI. Taps, autoplay and setVideoPlaying all
 * go through setPlayingVideo and stopPlayingVideo, which change _playingVideoID and ask the
 * adapter to redraw only the affected row. Beside the list it shows a join/leave notice built from
 * unread group events and an invite prompt for unregistered recipients, and it can turn a
 * message's video into a GIF conversation icon.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.hbmx.CropType;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.StringUtils;
import co.prisator.marcopolo.backend.utils.XIDUtils;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.utils.InviteUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesFragment extends BaseFragment {
    static final Logger Log = LoggerFactory.getLogger(MessagesFragment.class);

    /**
     * One ID, generated once, that updateMessageView gives to every row view, whether the row
     * shows a video or is hidden.
     */
    public static final int VIEW_ID_ANY_VIDEO = ActivityUtils.generateViewId();
    /**
     * ID of the video whose row shows playing controls, or null when nothing plays;
     * updateVideoView compares each row's video ID against it.
     */
    String _playingVideoID;
    Conversation _conversation;
    MessagesAdapter _messagesAdapter;
    ListView _messagesList;
    private View _inviteView;
    private TextView _inviteTextView;
    View _groupNotifications;
    private TextView _groupNotificationsMsg;
    private View _groupNotificationsDismiss;
    private Picasso _picasso;
    /**
     * Arms a single autoplay attempt; autoplayUnwatchedMessages clears it before any other check,
     * so each arming tries once.
     */
    boolean _autoplay = false;
    boolean _enableLongClick;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so every call on it first checks for
     * null.
     */
    OnMessagesInteraction _listener;

    private BroadcastReceiver _conversationReceiver;
    private BroadcastReceiver _playbackReceiver;
    /**
     * Label formats for the playing row: month and day for messages over a week old, weekday and
     * time of day for recent ones; the default locale is read once, when the class loads.
     */
    private static final SimpleDateFormat FMT_DAY_AND_MONTH = new SimpleDateFormat("LLL d",
            Locale.getDefault());
    private static final SimpleDateFormat FMT_DAY_OF_WEEK = new SimpleDateFormat("EEEE",
            Locale.getDefault());
    private static final SimpleDateFormat FMT_TIME_OF_DAY = new SimpleDateFormat("h:mma",
            Locale.getDefault());



    // **********************************************************************************************
    // LIFECYCLE
    // **********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_messages, container, /* attachToRoot */ false);

        _groupNotifications = v.findViewById(R.id.fragment_messages_group_notifications);
        _groupNotificationsDismiss = v.findViewById(R.id.fragment_messages_group_notifications_dismiss);
        _groupNotificationsMsg = (TextView) v.findViewById(R.id.fragment_messages_group_notifications_text);

        // Set the messages ListView to have a square aspect ratio.
        _messagesList = (ListView) v.findViewById(R.id.fragment_messages_listview);
        // The cast requires the list's parent to be a FrameLayout; a missing params object is
        // replaced so the size can still be set.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _messagesList.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(0, 0);
        }
        Point display = MainApplication.getInstance().getDisplaySize();
        // Both sides use the display width, e.g. a 720-pixel-wide screen gives a 720 by 720 list.
        lp.width = display.x;
        lp.height = display.x;
        _messagesList.setLayoutParams(lp);

        // Set up our image loading library.
        Picasso.Builder builder = new Picasso.Builder(getActivity());
        // This separate Picasso instance, built on UrlConnectionDownloader, is kept in _picasso
        // and loads every row thumbnail in updateVideoView.
        builder.downloader(new UrlConnectionDownloader(getActivity()));
        _picasso = builder.build();

        // A tap toggles playback: tapping the playing row stops it, tapping another row stops the
        // current video and starts the tapped one, and rows without a video do nothing.
        _messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = _messagesAdapter.getItem(position);
                if (message != null) {
                    Video video = message.getVideo(ModelGet.QUERY);
                    if (video != null) {
                        if (_playingVideoID != null) {
                            Video playingVideo = Video.get(_playingVideoID);
                            // If the playing video's model is gone, the tap is dropped entirely,
                            // so the tapped video does not start either.
                            if (playingVideo == null) {
                                // the playing video no longer exists - so do nothing
                                return;
                            }
                            Analytics.userPlayStop(playingVideo.getID(),
                                    playingVideo.isFromRecorder());
                            // The ID is saved here because stopPlayingVideo clears _playingVideoID
                            // before the comparison below.
                            String oldPlayingVideoID = _playingVideoID;
                            stopPlayingVideo();
                            if (_listener != null) {
                                _listener.onMessagesStopPlayback();
                            }
                            if (oldPlayingVideoID.equals(video.getID())) {
                                // If we were already playing this -- we're done.
                                _playingVideoID = null;
                                return;
                            }
                        }
                        // start playing the tapped video

                        Analytics.userPlayStart(video, "thumb");

                        // setPlayingVideo marks and redraws the tapped row; the listener is
                        // notified only after that.
                        setPlayingVideo(video.getID());
                        if (_listener != null) {
                            _listener.onMessagesStartPlayback(message);
                        }
                    }
                }
            }
        });

        // Long-click handling is delegated to MessageLongClickListener, which receives this
        // fragment.
        _messagesList.setOnItemLongClickListener(new MessageLongClickListener(this));

        // The adapter is built here but attached to the list only in onViewCreated.
        _messagesAdapter = new MessagesAdapter(getActivity(), R.layout.adapter_fragment_messages);

        // update starts a LoadMessagesTask only when _conversation is already set.
        _messagesAdapter.update();

        _inviteView = v.findViewById(R.id.view_conversation_invite);
        _inviteTextView = (TextView) v.findViewById(R.id.view_conversation_invite_text);
        Button botInviteButton = (Button) v.findViewById(R.id.view_conversation_invite_button);
        // The invite button action lives in BotInviteClickListener, which receives this fragment.
        botInviteButton.setOnClickListener(new BotInviteClickListener(this));

        // Registered once per created view, pairing with unregisterReceivers in onDestroyView.
        registerReceivers();

        return v;
    }

    @Override
    public void onDestroyView() {
        // Receivers are removed first so no broadcast reaches the fragment after its views are
        // torn down; the playing ID is cleared because the rows that showed it are gone.
        unregisterReceivers();
        _playingVideoID = null;

        super.onDestroyView();
    }

    @Override
    public void onShown() {
        super.onShown();
        // Reloading on show brings the list, invite prompt and event notice up to date after the
        // fragment was hidden.
        refreshUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The invite prompt is rebuilt on every resume from the conversation and the REINVITE
        // preference.
        updateInvitePrompt();
    }



    // **********************************************************************************************
    // RECEIVER MANAGEMENT
    // **********************************************************************************************

    private void registerReceivers() {
        // ConversationReceiver gets this fragment and listens for video task completion,
        // conversation updates, added messages and deletions.
        _conversationReceiver = new ConversationReceiver(this);

        ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(_conversationReceiver,

                "co.prisator.marcopolo.models.VIDEO_TASK_COMPLETE",
                "co.prisator.marcopolo.models.CONVERSATION_UPDATED",
                "co.prisator.marcopolo.models.CONVERSATION_ADDED_MESSAGE",
                "co.prisator.marcopolo.models.CONVERSATION_DELETED");

        // A second receiver covers only the playback start and stop actions.
        _playbackReceiver = new PlaybackStateReceiver(this);

        ModelLibrary.getInstance()
                .getModelBroadcastManager()
                .registerReceiver(_playbackReceiver,
                        "co.prisator.marcopolo.models.VIDEO_PLAYBACK_START",
                        "co.prisator.marcopolo.models.VIDEO_PLAYBACK_STOP");
    }

    private void unregisterReceivers() {
        // Each receiver is nulled after removal, so a repeated call does nothing.
        if (_conversationReceiver != null) {
            ModelLibrary.getInstance().getModelBroadcastManager()
                    .unregisterReceiver(_conversationReceiver);
            _conversationReceiver = null;
        }

        if (_playbackReceiver != null) {
            ModelLibrary.getInstance().getModelBroadcastManager()
                    .unregisterReceiver(_playbackReceiver);
            _playbackReceiver = null;
        }
    }


    // **********************************************************************************************
    // BUSINESS LOGIC
    // **********************************************************************************************

    class MessagesAdapter extends ArrayAdapter<Message> {
        /**
         * Raised by update(); while it is true, both update overloads return at once.
         */
        public boolean _updating = false;
        final MessagesFragment messagesFragment = MessagesFragment.this;

        MessagesAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Starts loading the conversation's messages in a LoadMessagesTask; the _updating guard
         * drops calls that overlap.
         */
        public void update() {
            if (_updating) {
                return;
            }
            _updating = true;
            if (_conversation == null) {
                return;
            }

            new LoadMessagesTask(this).execute();
        }

        /**
         * Plays the conversation's most recent unread message once, and only if autoplay is armed,
         * nothing is playing, and that message has a video and is not yet viewed.
         */
        final void autoplayUnwatchedMessages() {
            if (!_autoplay) {
                return;
            }
            Log.debug("Trying to autoplay");
            _autoplay = false;
            if (_playingVideoID != null) {
                // already playing something; ignore autoplay
                return;
            }
            Message unwatchedAndUnplayed = _conversation.getMostRecentUnreadMessage();
            if (unwatchedAndUnplayed != null) {
                Video video = unwatchedAndUnplayed.getVideo(ModelGet.QUERY);
                if (video == null) {
                    return;
                }
                if (unwatchedAndUnplayed.isViewed()) {
                    // already watched
                    return;
                }

                Log.debug("autoplay: " + video.getID());
                Analytics.autoplayStart(video);
                setPlayingVideo(video.getID());

                // scroll to position
                int position = MessagesFragment.this._messagesAdapter
                        .getPosition(unwatchedAndUnplayed);
                // Header views shift list positions, e.g. with one header, model position 0
                // becomes list position 1.
                int viewPosition = position + _messagesList.getHeaderViewsCount();
                _messagesList.smoothScrollToPosition(viewPosition);

                if (_listener != null) {
                    // We are starting the playback programatically here
                    // so we have to notify Activity
                    _listener.onMessagesStartPlayback(unwatchedAndUnplayed);
                }
            }
        }

        /**
         * Redraws only the row holding the given video, and only if it is on screen, then
         * optionally scrolls to it; rows off screen are drawn later through getView.
         */
        public void update(String videoID, boolean scroll) {
            if (_updating) {
                return;
            }

            final boolean scrollIt = scroll;
            // get model position
            Message message = Message.getByVideoID(videoID);
            if (message != null) {

                // get view position (it may have a header view)
                int modelPosition = _messagesAdapter.getPosition(message);
                int viewPosition = modelPosition + _messagesList.getHeaderViewsCount();
                // get first and last visible positions
                int visibleStart = _messagesList.getFirstVisiblePosition();
                int visibleEnd = _messagesList.getLastVisiblePosition();
                // is the view visible right now?
                if (viewPosition >= visibleStart &&
                        viewPosition <= visibleEnd) {
                    if ((viewPosition - visibleStart) < 0) {
                        Log.error("Attempting to update message at invalid view position "
                                + "- modelPosition: " + modelPosition
                                + " viewPosition: " + viewPosition
                                + " visibleStart: " + visibleStart
                                + " messagesList.count: " + _messagesList.getChildCount());
                        return;
                    }
                    // Child views are indexed from the first visible row: with one header, model
                    // position 3 is list position 4, and if the first visible position is 2 that
                    // row is child 2.
                    View view = _messagesList.getChildAt(viewPosition - visibleStart);
                    if (view != null) {
                        updateMessageView(message, view);
                    }
                }
                // The scroll runs even when the row was off screen, which is how addMessage brings
                // a new message into view.
                if (scrollIt) {
                    _messagesList.smoothScrollToPosition(viewPosition);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused by updateMessageView when they carry a
            // MessageViewHolder tag.
            Message message = getItem(position);
            return updateMessageView(message, convertView);
        }

        private View updateMessageView(Message message, View view) {
            // A new row is inflated when there is nothing to recycle or the recycled view has no
            // holder; the holder caches the three child lookups.
            if (view == null || !(view.getTag() instanceof MessageViewHolder)) {
                view = View.inflate(getActivity(), R.layout.adapter_fragment_messages, null);

                View videoContainer = view
                        .findViewById(R.id.adapter_fragment_messages_video);
                ImageView thumb = (ImageView) view
                        .findViewById(R.id.adapter_fragment_messages_thumb);
                ImageView unplayed = (ImageView) view
                        .findViewById(R.id.adapter_fragment_messages_unplayed);

                view.setTag(new MessageViewHolder(videoContainer, thumb, unplayed));
            }

            // Messages whose video cannot be found get a hidden row.
            Video video = message.getVideo(ModelGet.QUERY);
            if (video != null) {
                view.setVisibility(View.VISIBLE);
                updateVideoView(message, video, view);
            } else {
                view.setId(MessagesFragment.VIEW_ID_ANY_VIDEO);
                view.setVisibility(View.GONE);
            }

            return view;
        }

        private void updateVideoView(Message message, Video video, View view) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            view.setId(MessagesFragment.VIEW_ID_ANY_VIDEO);
            // Only fully uploaded videos can show playing controls; any other upload state shows
            // the progress indicator instead.
            if (video.getVideoUploadState() == Video.VideoUploadState.COMPLETE) {
                showProgress(view, false);
                if (_playingVideoID != null && _playingVideoID.equals(video.getID())) {
                    setMessageButtonPlaying(message, view, true);
                } else {
                    setMessageButtonPlaying(message, view, false);
                }
            } else {
                showProgress(view, true);
            }

            holder.videoContainer.setVisibility(View.VISIBLE);

            // The unplayed marker follows the message's viewed flag.
            if (message.isViewed()) {
                holder.unplayed.setVisibility(View.GONE);
            } else {
                holder.unplayed.setVisibility(View.VISIBLE);
            }

            // load the thumb image
            File thumbFile = new File(video.getThumbPath());
            // The thumbnail is loaded from the video's local thumb path and cropped to 90 by 90
            // pixels.
            _picasso.load(thumbFile).resize(90, 90).centerCrop().noFade().into(holder.thumb, /* callback */ null);

            // The first draw of a video flags it for thumb download, saves it asynchronously and
            // kicks the sync service; later draws skip this because the flag is then set.
            if (!video.isReadyForThumbDownload()) {
                Log.trace("Downloads: scheduling " + video.getID() + " for thumb download");
                video.setReadyForThumbDownload(true);
                video.updateAsynchronous();

                // We've added something to the sync queue. So kick the sync service.
                MainApplication.getInstance().runSyncService(false);
            }
        }

        /**
         * Holds the row's child views so updateVideoView does not look them up again.
         */
        private class MessageViewHolder {
            final View videoContainer;
            final ImageView thumb;
            final ImageView unplayed;

            MessageViewHolder(View videoContainer, ImageView thumb, ImageView unplayed) {
                this.videoContainer = videoContainer;
                this.thumb = thumb;
                this.unplayed = unplayed;
            }
        }
    }

    /**
     * Deletes the message model and removes its adapter row; the analytics event is skipped for
     * test-bot conversations, and the toast runs on the UI thread 500 ms later.
     */
    final void deleteMessage(Message message) {
        Video video = message.getVideo(ModelGet.QUERY);
        if (video != null && !_conversation.isTestBot()) {
            Analytics.videoDelete(video);
        }
        message.delete();
        _messagesAdapter.remove(message);

        ActivityUtils.runOnUiThread(new VideoDeletedToastRunnable(this), 500L); // milliseconds
    }

    /**
     * Shows a working dialog and hands the export to ExportGifTask, which also receives the
     * dialog.
     */
    final void setVideoAsConversationIcon(final Message message) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.common_working));
        dialog.show();
        new ExportGifTask(this, message, dialog).execute();

    }

    /**
     * Makes a GIF from the message's stored mp4 and, if a file results, makes it the conversation
     * icon; dialog changes are posted to the UI thread, and the dismiss is posted whether or not a
     * GIF was made.
     */
    final void encodeGif(Message message, ProgressDialog dialog) {
        ActivityUtils.runOnUiThread(new CreatingGifProgressRunnable(this, dialog));
        // get the video
        String path = ModelLibrary.getInstance().getFilesDir() + File.separator
                + message.getVideo(ModelGet.QUERY).getKey()
                + ".mp4";
        // The video is read from the model library's files directory as the video key plus ".mp4".
        final File videoFile = new File(path);
        Conversation conversation = message.getConversation(ModelGet.QUERY);
        // Temporarily switch to a new icon ID to get the path for the new icon
        final String currentIconID = conversation.getIconID();
        // getIconPath depends on the icon ID, so a fresh XID is set briefly only to learn where
        // the new icon file goes.
        String placeholderIconID = XIDUtils.createXID();
        conversation.setIconID(placeholderIconID);
        File gifFile = new File(conversation.getIconPath());

        // Set the icon ID back until the gif has been generated
        conversation.setIconID(currentIconID);

        // The old ID was restored just above, so if extraction yields no file the conversation
        // keeps its current icon and nothing is saved.
        ImageUtils.extractGif(videoFile, gifFile, 125, CropType.ORIGINAL, 5000, 2);

        // Success is judged only by whether the output file exists.
        if (gifFile.exists()) {
            ActivityUtils.runOnUiThread(new SavingGifProgressRunnable(this, dialog));

            // Switch to the new icon and trigger the conversation icon upload
            conversation.setIconID(placeholderIconID);
            // With the placeholder ID in place the conversation points at the new GIF; the upload
            // is reset, the download state is set to COMPLETE since the file is already local, and
            // the change is saved.
            conversation.resetIconUpload();
            conversation.setIconDownloadState(Conversation.IconDownloadState.COMPLETE);
            conversation.update();

            // now run the sync service to upload the file
            Log.info("running sync service");
            MainApplication.getInstance().runSyncService(false);

            // finally, send a broadcast
            Intent data = new Intent(
                    "co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED");
            // The broadcast carries the fragment's conversation server ID with a SUCCESS result.
            data.putExtra("ID", _conversation.getServerConversationID());
            data.putExtra("RESULT", ErrorCode.SUCCESS);
            ModelLibrary.getInstance().getModelBroadcastManager()
                    .sendBroadcast(data);
        }
        ActivityUtils.runOnUiThread(new DismissProgressRunnable(this, dialog));
    }

    /**
     * Formats the seconds elapsed since a millisecond timestamp, e.g. a start 2500 ms ago gives
     * "2.5s".
     */
    static String showTime(long start) {
        return ((System.currentTimeMillis() - start) / 1000.0) + "s";
    }

    /**
     * Adds a message at index 0, the top of the list, and ignores messages with no video ID; the
     * row redraw and optional scroll are posted to the list so they run after the insert, and they
     * are skipped if the fragment has lost its activity.
     */
    final void addMessage(Message message, boolean scroll) {
        final String videoID = message.getVideoID();
        if (videoID == null) {
            return;
        }
        _messagesAdapter.insert(message, 0);
        final boolean scrollIt = scroll;
        _messagesList.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    _messagesAdapter.update(videoID, scrollIt);
                }
            }
        });
    }

    /**
     * Hides the prompt and opens the invite flow; the REINVITE flag is read before it is set, so
     * the first invite for a conversation passes false and every later one passes true.
     */
    final void inviteRecipients(final String destination) {
        setInvitePromptVisible(false);
        Preferences prefs = Preferences.getInstance();
        boolean reinvite = prefs.getBoolean("REINVITE" + _conversation.getID());
        InviteUtils.showInviteFriends(_conversation, null, destination, getActivity(), reinvite);
        // set the reinvite flag if someone tried to invite
        prefs.setBoolean("REINVITE" + _conversation.getID(), true);
    }

    /**
     * Builds the group notice from unread events: the distinct creators of join events and of
     * leave events each become one line, joins first, e.g. two joins by user A and one leave by
     * user B give a join line naming A and a leave line naming B.
     */
    private void updateEvents() {
        if (_groupNotifications == null) {
            // same meaning as "not attached"
            return;
        }
        if (getActivity() == null) {
            // I have no activity
            return;
        }
        final List<Message> unviewedEvents = _conversation.getUnreadEvents();
        // The notice is hidden first so it stays hidden when there are no events or only events of
        // other kinds.
        _groupNotifications.setVisibility(View.GONE);
        if (unviewedEvents.size() <= 0) {
            return;
        }

        String content = null;

        List<User> joined = new ArrayList<User>();
        for (Message message : unviewedEvents) {
            User creator = message.getCreator(ModelGet.QUERY);
            if (message.getEvent().equals(Message.Event.USER_JOIN)) {
                // contains relies on User equality, so a user who joined several times is named
                // once.
                if (!joined.contains(creator)) {
                    joined.add(creator);
                }
            }
        }
        if (!joined.isEmpty()) {
            String nameList = StringUtils.buildNameList(joined);
            content = getString(R.string.fragment_messages_event_users_joined, nameList);
        }

        List<User> left = new ArrayList<User>();
        for (Message message : unviewedEvents) {
            User creator = message.getCreator(ModelGet.QUERY);
            if (message.getEvent().equals(Message.Event.USER_LEAVE)) {
                if (!left.contains(creator)) {
                    left.add(creator);
                }
            }
        }
        if (!left.isEmpty()) {
            if (content != null) {
                content += "\n";
            } else {
                content = "";
            }
            String nameList = StringUtils.buildNameList(left);
            content += getString(R.string.fragment_messages_event_users_left, nameList);
        }

        // mark all events other than joins and leaves as viewed
        for (Message message : unviewedEvents) {
            // Events other than joins and leaves are marked viewed at once; joins and leaves stay
            // unread until the notice is dismissed.
            if (!message.getEvent().equals(Message.Event.USER_LEAVE)
                    && !message.getEvent().equals(Message.Event.USER_JOIN)) {
                message.setViewed(true);
                message.update();
            }
        }

        if (content != null) {
            _groupNotifications.setVisibility(View.VISIBLE);
            _groupNotificationsDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing marks every event from this pass viewed, including the ones
                    // already marked above.
                    for (Message message : unviewedEvents) {
                        message.setViewed(true);
                        message.update();
                    }
                    _groupNotifications.setVisibility(View.GONE);
                }
            });
            _groupNotificationsMsg.setText(content);
        }
    }

    /**
     * Does nothing before the view exists.
     */
    public void setInvitePromptVisible(boolean visible) {
        if (_inviteView != null) {
            _inviteView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always hides the prompt first, then shows it only for a shown, one-to-one conversation that
     * has messages and at least one unregistered recipient.
     */
    private void updateInvitePrompt() {
        if (_inviteView != null) {
            setInvitePromptVisible(false);
        } else {
            return;
        }
        if (getActivity() == null) {
            // I have no activity
            return;
        }
        if (isHidden()) {
            return;
        }
        if (_conversation == null) {
            return;
        }
        if (_conversation.getMessagesCount() <= 0) {
            return;
        }
        if (_conversation.isGroup()) {
            return;
        }
        Preferences prefs = Preferences.getInstance();
        boolean reinvite = prefs.getBoolean("REINVITE" + _conversation.getID());
        List<User> recipients = _conversation.unregisteredRecipients();
        if (recipients.size() == 0) {
            return;
        }
        setInvitePromptVisible(true);
        String nameList = StringUtils.buildNameList(recipients);
        // The verb follows the reinvite flag and the count, e.g. two recipients on a first invite
        // give the name list plus " aren't", and one recipient on a reinvite gives " hasn't".
        StringBuilder andVerb = new StringBuilder(nameList);
        if (reinvite) {
            if (recipients.size() > 1) {
                andVerb.append(" haven't");
            } else {
                andVerb.append(" hasn't");
            }
        } else {
            if (recipients.size() > 1) {
                andVerb.append(" aren't");
            } else {
                andVerb.append(" isn't");
            }
        }
        String msg = getString(R.string.invite_to_conversation, andVerb.toString());
        // A reinvite replaces the message built just above with the reinvite string and also
        // switches the button text.
        if (reinvite) {
            msg = getString(R.string.reinvite_to_conversation, andVerb.toString());
            Button botInviteButton = (Button) _inviteView
                    .findViewById(R.id.view_conversation_invite_button);
            botInviteButton.setText(R.string.reinvite_button_text);
        }
        _inviteTextView.setText(msg);
    }

    /**
     * A stop applies only when it names the current video, so stopping any other video leaves the
     * playing row as it is.
     */
    final void setVideoPlaying(String videoID, boolean playing) {
        if (playing) {
            setPlayingVideo(videoID);
        } else {
            if (_playingVideoID != null && _playingVideoID.equals(videoID)) {
                stopPlayingVideo();
            }
        }
    }

    /**
     * The ID is cleared before the redraw so updateVideoView draws that row as not playing.
     */
    final void stopPlayingVideo() {
        String videoID = _playingVideoID;
        _playingVideoID = null;

        _messagesAdapter.update(videoID, false);
    }

    /**
     * Only the new video's row is redrawn here; the tap handler calls stopPlayingVideo first so
     * the old row is redrawn too.
     */
    final void setPlayingVideo(String videoID) {
        _playingVideoID = videoID;
        _messagesAdapter.update(_playingVideoID, false);
    }

    /**
     * Shows or hides the playing controls; when playing, it fills in the creator's first name from
     * the cached user and a date label.
     */
    private void setMessageButtonPlaying(Message message, View view, boolean playing) {
        View playingControls = view.findViewById(R.id.adapter_fragment_messages_playing_controls);
        TextView name = (TextView) view.findViewById(R.id.adapter_fragment_messages_name);
        TextView day = (TextView) view.findViewById(R.id.adapter_fragment_messages_day);
        TextView time = (TextView) view.findViewById(R.id.adapter_fragment_messages_time);

        if (playing) {
            playingControls.setVisibility(View.VISIBLE);

            User creator = message.getCreator(ModelGet.CACHED);
            if (creator != null) {
                name.setVisibility(View.VISIBLE);
                name.setText(creator.getFirstName());
            } else {
                name.setVisibility(View.GONE);
            }

            // createdAt is in seconds, so it is scaled to milliseconds.
            long ts = message.getCreatedAt() * 1000L;
            Date date = new Date(ts);
            long now = System.currentTimeMillis();
            // 604,800,000 ms, which fits in an int before it is widened to long.
            long week = 1000 * 60 * 60 * 24 * 7;
            // A message over a week old shows only month and day; within a week, one from today's
            // day of year shows only the time and any other shows weekday and time, e.g. one three
            // days old shows the weekday name and the time.
            if (now - ts > week) {
                day.setVisibility(View.VISIBLE);
                day.setText(FMT_DAY_AND_MONTH.format(date));
                time.setVisibility(View.GONE);
            } else {
                Calendar cal = Calendar.getInstance();
                Calendar messageDay = new GregorianCalendar();
                messageDay.setTimeInMillis(ts);
                if (cal.get(Calendar.DAY_OF_YEAR) == messageDay.get(Calendar.DAY_OF_YEAR)) {
                    day.setVisibility(View.GONE);
                    time.setVisibility(View.VISIBLE);
                    time.setText(FMT_TIME_OF_DAY.format(date));
                } else {
                    day.setVisibility(View.VISIBLE);
                    day.setText(FMT_DAY_OF_WEEK.format(date));
                    time.setVisibility(View.VISIBLE);
                    time.setText(FMT_TIME_OF_DAY.format(date));
                }
            }
        } else {
            playingControls.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the row's upload progress indicator.
     */
    private void showProgress(View view, boolean showing) {
        view.findViewById(R.id.adapter_fragment_messages_progress).setVisibility(
                showing ? View.VISIBLE : View.GONE);
    }



    // **********************************************************************************************
    // INTERFACE
    // **********************************************************************************************

    public void refreshUI() {
        // Reloads the adapter, then rebuilds the invite prompt and, when a conversation is set,
        // the event notice.
        if (_messagesAdapter != null) {
            _messagesAdapter.update();
        }
        updateInvitePrompt();
        if (_conversation != null) {
            updateEvents();
        }
    }

    /**
     * Callbacks to the host activity, which onAttach requires to implement this interface.
     */
    public interface OnMessagesInteraction {
        public void onVideoSent(Conversation conversation);

        public void onMessagesStartPlayback(Message message);

        public void onMessagesStopPlayback();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached only now, after onCreateView has built both the list and the
        // adapter.
        _messagesList.setAdapter(_messagesAdapter);

        refreshUI();
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host activity that does not implement OnMessagesInteraction makes attach fail with
            // a ClassCastException.
            _listener = (OnMessagesInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPreviewControls");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach, so callbacks that arrive later find null and skip the
        // listener.
        _listener = null;
    }
}
