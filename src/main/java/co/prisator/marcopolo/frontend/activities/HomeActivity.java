/*
 * Hosts the main screen where the user records, previews, plays and sends videos. Subclasses
 * supply the layout and any optional views, while this class builds the fragments, the broadcast
 * receivers and a UI configuration manager that switches the screen between modes such as
 * recording, playback, conversation view and record-and-send. Launch intents, onNewIntent, and
 * callbacks from the recorder and player fragments each choose the next mode and log analytics
 * along the way. The selected conversation and the playing message are the shared state, and both
 * are saved and restored by ID. Receivers are registered in onResume and unregistered in onPause,
 * so they are live only while the activity is in the foreground.
 */
package co.prisator.marcopolo.frontend.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.tasks.TaskManager;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.backend.video.VideoRecorder;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.fragments.ConversationsListFragment;
import co.prisator.marcopolo.frontend.fragments.MessagesFragment;
import co.prisator.marcopolo.frontend.fragments.RecordAndSendControlsFragment;
import co.prisator.marcopolo.frontend.fragments.VideoPlayerFragment;
import co.prisator.marcopolo.frontend.fragments.VideoRecorderFragment;
import co.prisator.marcopolo.frontend.fragments.VideoRecorderTimerFragment;
import co.prisator.marcopolo.frontend.notifications.StatusBarNotification;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.OnboardingManager;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;
import co.prisator.marcopolo.frontend.ui.UIConfigurationManager;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.utils.InviteUtils;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;
import co.prisator.marcopolo.frontend.views.PlaybackTimerView;
import co.prisator.marcopolo.frontend.views.VoiceFilterControls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class that contains the main layout where most of the user
 * interaction takes place
 */
@SuppressWarnings("ResourceType")
public abstract class HomeActivity extends BaseActionBarActivity
    implements RecordAndSendControlsFragment.OnRecordAndSendControlsListener, VideoPlayerFragment.VideoPlayerInteractionListener, VideoRecorderFragment.VideoRecorderInteractionListener, VoiceFilterControls.OnVoiceFiltersListener {

    //  --  Constants  ------------------------------------------------------------------

    static final Logger Log = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Send-count thresholds for the rating prompt, indexed by how many times the prompt has been
     * dismissed. With one entry, the prompt can show only before the first dismissal. It appears
     * once the send count reaches the stored count at dismissal plus 10, for example 10 sends when
     * that stored count is 0.
     */
    private static final int[] RATING_PROMPT_SEND_COUNTS = new int[] {
        10
    };

    // request codes
    protected static final int REQUEST_SELECT_RECIPIENTS = 1;
    /**
     * Request code for ResendActivity, whose result is handled in onActivityResult.
     */
    protected static final int REQUEST_RESEND_VIDEO = 5;

    // keys for onSaveInstanceState
    private static final String SS_PLAYING_VIDEO_MESSAGE = "SS_PLAYING_VIDEO_MESSAGE";
    /**
     * The conversation is saved by its int ID and the message by its String ID. Each key is
     * written only when its value is non-null, so restore treats a missing key as "none".
     */
    private static final String SS_SELECTED_CONVERSATION = "SS_SELECTED_CONVERSATION";

    //  --  Instance Variables  ---------------------------------------------------------

    private ToggleButton _conversationRecordButton;
    /**
     * Gets only the touches that the activity itself did not consume; see onTouchEvent.
     */
    private GestureDetector _gestureDetector;

    /**
     * Every mode change on this screen goes through setConfiguration on this manager.
     */
    public UIConfigurationManager _uiManager;
    /**
     * Read by recording, isViewingConversation, the invite logic and the title bar, so it may be
     * null whenever no conversation has been picked.
     */
    Conversation _selectedConversation;
    /**
     * The message shown in playback. Playback code sets it, and onPlaybackStopped clears it when
     * it leaves PLAYBACK mode.
     */
    public Message _playingVideoMessage;

    /**
     * These fragment instances are built anew on each onCreate, including after a configuration
     * change.
     */
    public VideoRecorderFragment _recorder;
    VideoPlayerFragment _player;
    private VideoRecorderTimerFragment _recordingTimer;
    RecordAndSendControlsFragment _recordAndSendControls;
    public OnboardingManager _onboardingManager;

    /**
     * Time in milliseconds of the last back press that was acted on; presses within one second of
     * it are ignored.
     */
    protected long _lastBackPress = 0;
    //  Flag that indicates if we should start playback after video playback stops
    public boolean _replayAfterStop;

    //  -----------------------------------
    // Broadcast Receivers

    private BroadcastReceiver _playbackReceiver;

    /**
     * The new-video receiver is built once in onCreate. The other two are built lazily in onResume
     * and reused after that.
     */
    private BroadcastReceiver _newVideoReceiver;
    private BroadcastReceiver _conversationUpdatedReceiver;

    //  -----------------------------------
    // Launching

    public static Intent getLaunchIntent(Context context, String action, Conversation conversation, Message message,
            boolean fromNotification) {
        // The target class comes from the app flow, so the intent opens whichever concrete
        // subclass the flow names. NEW_TASK allows launching from a non-activity context such as a
        // notification, and SINGLE_TOP routes the intent to onNewIntent when the activity is
        // already on top.
        Intent intent = new Intent(context, MainApplication.getInstance().getFlow().getHomeActivity());
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The conversation must be non-null, because its server ID is read unconditionally. The
        // message is optional and adds its ID, plus its video ID when it has one.
        intent.putExtra("SERVER_CONVERSATION_ID", conversation.getServerConversationID());
        intent.putExtra("FROM_NOTIFICATION", fromNotification);
        if (message != null) {
            intent.putExtra("MESSAGE_ID", message.getID());
            String videoID = message.getVideoID();
            if (videoID != null) {
                intent.putExtra("VIDEO_ID", videoID);
            }
        }
        return intent;
    }

    /**
     * Builds the intent with getLaunchIntent and starts it from the given context.
     */
    public static void launch(Context context, String action, Conversation conversation, Message message, boolean fromNotification) {
        context.startActivity(getLaunchIntent(context, action, conversation, message, fromNotification));
    }

    //  -----------------------------------
    // Abstract Interface

    protected abstract int getLayout();

    /**
     * No-op hooks that subclasses can override to show or hide a "camera initializing" indicator
     * around the first resume and after failures.
     */
    protected void showInitializingCamera() {
    }
    protected void hideInitializingCamera() {
    }
    protected void recordOnboardingCompleted() {
        // Persists a flag marking onboarding as shown; subclasses may override this to store it
        // elsewhere.
        Preferences.getInstance().setBoolean("FL_ONBOARDING_SHOWN", true);
    }

    //  -----------------------------------
    // Accessors

    public VideoPlayerFragment getPlayer() {
        return _player;
    }
    public VideoRecorderFragment getRecorder() {
        return _recorder;
    }
    public RecordAndSendControlsFragment getRecordAndSendControls() {
        return _recordAndSendControls;
    }
    public VideoRecorderTimerFragment getRecordingTimer() {
        return _recordingTimer;
    }
    public ToggleButton getConversationRecordButton() {
        return _conversationRecordButton;
    }
    public Message getPlayingVideoMessage() {
        return _playingVideoMessage;
    }
    public VoiceFilterControls getVoiceFilterControls() {
        // Returns null here; subclasses that have these views override it. The shown code never
        // treats the result as non-null.
        return null;
    }
    public Fragment getRecipientPicker() {
        return null;
    }
    public MessagesFragment getMessages() {
        return null;
    }
    public ConversationsListFragment getConversationsList() {
        return null;
    }
    /**
     * These getters return -1 when the subclass has no such view or resource.
     */
    public int getGifSwitchId() {
        return -1;
    }
    public int getCLBack() {
        return -1;
    }
    public int getGifPlayerId() {
        return -1;
    }
    public int getExpandedExportControls() {
        return -1;
    }
    public int getExportButton() {
        return -1;
    }
    protected int getWatermarkResource() { return -1; };
    public void showBlackBars() {};
    public void hideBlackBars() {};

    public OnboardingManager getOnboarding() {
        return _onboardingManager;
    }

    //  -----------------------------------
    // Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("initialize - onCreate");

        // Uses the shared "up" drawable for the action bar's home button.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);

        Log.debug("initialize - setting content view");

        // The content view must be set before the findViewById call below, or the record button
        // lookup would return null.
        setContentView(getLayout());

        Log.debug("initialize - creating gesture detector");

        createGestureDetector();

        Log.debug("initialize - creating receivers and fragments");

        // Created here instead of lazily, because onResume registers it without a null check.
        _newVideoReceiver = new NewVideoReceiver(this);

        _conversationRecordButton = (ToggleButton) findViewById(R.id.activity_home_record);
        // The managers take the activity itself and are created before onPostCreate, which uses
        // the UI manager.
        _uiManager = new UIConfigurationManager(this);
        _onboardingManager = new OnboardingManager(this);
        _recorder = new VideoRecorderFragment();
        _player = new VideoPlayerFragment();
        _recordingTimer = new VideoRecorderTimerFragment();
        _recordAndSendControls = new RecordAndSendControlsFragment();
        Log.debug("initialize - onCreate done");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.debug("initialize - onPostCreate");

        // On restore, the conversation and message are put back first and the UI configuration
        // after them. A fresh start instead uses the flow's home configuration.
        if (savedInstanceState != null) {
            Log.debug("onCreate restoring instance state");

            // -1 means no conversation was saved. setConversation still runs if the conversation
            // has since been deleted and the lookup returns null, which leaves nothing selected.
            int restoredSelectedConversationId = savedInstanceState.getInt(SS_SELECTED_CONVERSATION, -1);
            if (restoredSelectedConversationId != -1) {
                Conversation restoredConversation = Conversation.get(restoredSelectedConversationId);
                if (restoredConversation != null) {
                    Log.debug("restoring conversation " + restoredConversation.getID());
                }
                setConversation(restoredConversation, false);
            }

            String restoredPlayingVideoMessageId = savedInstanceState.getString(SS_PLAYING_VIDEO_MESSAGE);
            if (restoredPlayingVideoMessageId != null) {
                _playingVideoMessage = Message.get(restoredPlayingVideoMessageId);
            }

            // The UI manager restores its own mode from the same bundle that it wrote in
            // onSaveInstanceState.
            _uiManager.restoreSavedInstanceState(savedInstanceState);
        }
        else {
            _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
        }

        Log.debug("initialize - calling onNewIntent");
        // The launch intent is processed after the base configuration is set, so its action can
        // override it. For example, a fresh start with RECORD_ACTION first sets the home mode and
        // then switches to RECORD_AND_SEND.
        onNewIntent(getIntent());


        Log.debug("initialize - calling showMixpanelSurveyIfAvailable");
        // The survey is offered only on nightly or debug builds.
        if(ModelLibrary.getInstance().isNightlyBuild() || ModelLibrary.getInstance().isDebugBuild()) {
            Analytics.getInstance().showMixpanelSurveyIfAvailable(this);
        }

        Log.debug("initialize - onPostCreate done");
    }

    private void createGestureDetector() {
        // HomeGestureListener receives this activity so it can act on detected gestures.
        _gestureDetector = new GestureDetector(this, new HomeGestureListener(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with a null action is ignored. Unknown actions are only logged.
        String action = intent.getAction();

        if (action != null) {
            if (action.equals("HOME_ACTION")) {
                _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
            }
            else if (action.equals("RECORD_ACTION")) {
                _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
            }
            else if (action.equals("co.prisator.NEW_VIDEO") || action.equals("co.prisator.VIDEO_WATCHED")) {
                // When the app is not in the foreground, opening it through a video push counts as
                // an app open from push.
                if(!MainApplication.isInForeground()) {
                    Analytics.appOpenPush();
                }
                String messageId = intent.getStringExtra("MESSAGE_ID");
                if (messageId != null) {
                    Message message = Message.get(messageId);
                    if (message != null) {
                        // A play-start analytics event with source "notif" is logged only for a
                        // new video opened from a notification, not for VIDEO_WATCHED.
                        if(action.equals("co.prisator.NEW_VIDEO") && intent.getBooleanExtra("FROM_NOTIFICATION", false)) {
                            Video video = message.getVideo(ModelGet.QUERY);
                            Analytics.userPlayStart(video, "notif");
                        }
                        // playVideoMessage selects the message's conversation and switches to
                        // PLAYBACK.
                        playVideoMessage(message);
                    } else {
                        Log.warn("onNewIntent trying to play deleted message");
                    }
                } else {
                    Log.warn("onNewIntent missing messageID");
                }
            }
            else if (action.equals("co.prisator.NEW_MESSAGE") || action.equals("co.prisator.INVITEE_SIGNUP_ACTION") || action.equals("co.prisator.CONVERSATION_CHANGED_ACTION")) {
                if(!MainApplication.isInForeground()) {
                    Analytics.appOpenPush();
                }
                String conversationID = intent.getStringExtra("SERVER_CONVERSATION_ID");
                if (conversationID != null) {
                    // Looks up the conversation by its server ID and shows it in VIEW_CONVERSATION
                    // mode.
                    showConversation(Conversation.getByServerConversationID(conversationID), false);
                } else {
                    Log.warn("onNewIntent missing conversationID");
                }
            }
            else if (action.equals("co.prisator.REPEAT_INVITE")) {
                Analytics.repeatInviteOpen();
                // The invite text in the "i_url" extra is stored only when the conversation has no
                // invite message yet, so an existing one is kept. The conversation found by its
                // server ID is then selected and shown.
                String inviteText = intent.getStringExtra("i_url");
                String conversationID = intent.getStringExtra("SERVER_CONVERSATION_ID");
                if (conversationID != null) {
                    Conversation conversation = Conversation.getByServerConversationID(conversationID);
                    if (conversation.getInviteMessage() == null) {
                        conversation.setInviteMessage(inviteText);
                        conversation.update();
                    }
                    setConversation(conversation, false);
                    _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
                }
            } else {
                Log.warn("unexpected action: " + action);
            }
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // The splash flag is cleared on the intent right after it is read, so later resumes with
        // the same intent do not show the camera indicator again. The indicator appears only when
        // the current mode uses the camera.
        if (getIntent() != null && getIntent().getBooleanExtra("RESUME_FROM_SPLASH", false)) {
            getIntent().putExtra("RESUME_FROM_SPLASH", false);
            //  First resume after the splash screen: show the initializing camera
            //  message so the user knows recording will become available.
            if (_uiManager.getCurrent() == UIConfiguration.PICK_FILTER ||
                _uiManager.getCurrent() == UIConfiguration.RECORD_AND_SEND ||
                _uiManager.getCurrent() == UIConfiguration.VIEW_CONVERSATION) {
                showInitializingCamera();
            }
        }

        // Image animation runs only between onResume and onPause, which stops it.
        ImageUtils.startAnimation();

        MainApplication instance = MainApplication.getInstance();
        // Each resume requests a version check and starts the sync service.
        instance.setVersionCheckNeeded(true);
        instance.runSyncService(true);

        // Startup alerts and the rating prompt are refreshed on every resume.
        checkForStartupAlerts();

        // shows the rating prompt if the user is eligible
        checkPromptToRate();

        boolean checkSoftUpgrade = false;
        if (getIntent() != null) {
            // The soft-upgrade flag is also one-shot: it is read and then reset to false, so only
            // the first resume checks for a soft upgrade.
            checkSoftUpgrade = getIntent().getBooleanExtra("CHECK_SOFT_UPGRADE", false);
            getIntent().putExtra("CHECK_SOFT_UPGRADE", false);
        }
        instance.checkVersion(checkSoftUpgrade);

        if (_playbackReceiver == null) {
            _playbackReceiver = new PlaybackProgressReceiver(this);
        }

        // Playback progress arrives through the model broadcast manager, not through system
        // broadcasts.
        ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(_playbackReceiver, "co.prisator.marcopolo.models.VIDEO_PLAYBACK_UPDATE");

        // Registered on every resume and paired with unregisterReceiver in onPause.
        registerReceiver(_newVideoReceiver, new IntentFilter("co.prisator.NEW_VIDEO"));

        if (_conversationUpdatedReceiver == null) {
            _conversationUpdatedReceiver = new ConversationUpdatedReceiver(this);
        }

        // The same receiver object listens to a system broadcast and to three model broadcasts.
        // onPause unregisters it from both managers.
        registerReceiver(_conversationUpdatedReceiver, new IntentFilter("co.prisator.CONVERSATION_CHANGED_ACTION"));

        ModelLibrary.getInstance().getModelBroadcastManager().registerReceiver(_conversationUpdatedReceiver,
                "co.prisator.marcopolo.models.CONVERSATION_DELETED",
                "co.prisator.marcopolo.models.CONVERSATIONS_SYNCED",
                "co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED");

        // The background flag is cleared first. Then any configuration left pending is applied
        // once and cleared, so it is not applied again on the next resume.
        _uiManager.setActivityInBackground(false);
        if (_uiManager.getPending() != null) {
            _uiManager.setConfiguration(_uiManager.getPending());
            _uiManager.setPending(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Video downloads are resumed whenever the activity leaves the foreground.
        TaskManager.getInstance().resumeVideoDownloads();

        ImageUtils.stopAnimation();

        // Each unregister matches a registration made in onResume. The null checks cover a pause
        // that happens before the lazily created receivers exist.
        if (_playbackReceiver != null) {
            ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(_playbackReceiver);
        }

        if (_newVideoReceiver != null) {
            unregisterReceiver(_newVideoReceiver);
        }

        if (_conversationUpdatedReceiver != null) {
            unregisterReceiver(_conversationUpdatedReceiver);
            ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(_conversationUpdatedReceiver);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The activity is marked as in the background before state is saved. onResume clears this
        // flag and applies any pending configuration.
        _uiManager.setActivityInBackground(true);

        _uiManager.onSaveInstanceState(outState);

        // Keys are written only for non-null values, which matches the -1 and null defaults that
        // onPostCreate checks.
        if (_selectedConversation != null) {
            Log.debug("saving instance state, selected conversation is " + _selectedConversation.getID());
            outState.putInt(SS_SELECTED_CONVERSATION, _selectedConversation.getID());
        }

        if (_playingVideoMessage != null) {
            Log.debug("saving instance state, playing message is " + _playingVideoMessage.getID());
            outState.putString(SS_PLAYING_VIDEO_MESSAGE, _playingVideoMessage.getID());
        }
    }

    /**
     * Passes touches not handled by the activity on to the gesture detector
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result stays true unless the gesture detector is consulted.
        boolean result = true;

        // The detector sees the event only when the activity did not handle it, and its answer
        // then becomes the result.
        if (!super.onTouchEvent(event) && _gestureDetector != null) {
            result = _gestureDetector.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public void onVoiceFilterChanged(VoiceFilterProfile filterProfile) {};

    public void checkForStartupAlerts() {
        // Each pending alert is shown as an untitled dialog, and then the list is cleared so the
        // alerts appear only once.
        List<String> alerts = MainApplication.getInstance().getStartupAlerts();
        if (!alerts.isEmpty()) {
            for (String msg : alerts) {
                DialogBuilder.showAlert(null, msg);
            }
            MainApplication.getInstance().clearStartupAlerts();
        }
    }

    public String getCurrentConfigName() {
        return _uiManager.toString();
    }

    public boolean isViewingConversation(Conversation conversation) {

        // Returns false early when nothing is selected, before any ID is compared.
        if (_selectedConversation == null) {
            return false;
        }

        // True only in a mode that shows a conversation (viewing, playback or recording) and when
        // both server conversation IDs are equal. The argument must be non-null.
        return (_uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) ||
               _uiManager.isInMode(UIConfiguration.PLAYBACK) ||
               _uiManager.isInMode(UIConfiguration.RECORDING)) && _selectedConversation.getServerConversationID().equals(conversation.getServerConversationID());
    }

    public void refreshVoiceEffects() {

    }

    /**
     * Launches the activity for picking a local video to resend
     * @param title Title of the activity when launched
     */
    public void resendLocalVideos(String title) {

        // The chosen message comes back in the "SELECTED" extra, which onActivityResult reads.
        Intent intent = new Intent(this, ResendActivity.class);
        intent.putExtra("TITLE", title);

        startActivityForResult(intent, REQUEST_RESEND_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // On a successful resend pick, the message becomes the playing message. It plays in GIF
        // mode if its exported GIF file exists, and in normal playback otherwise.
        if (requestCode == REQUEST_RESEND_VIDEO && resultCode == RESULT_OK) {

            String messageID = data.getStringExtra("SELECTED");

            Message message = Message.get(messageID);
            _playingVideoMessage = message;

            if ( this.isGif(message) ) {
                _uiManager.setConfiguration(UIConfiguration.PLAYBACK_GIF);
            }
            else {
                _uiManager.setConfiguration(UIConfiguration.PLAYBACK);
            }

            // Passes true here; after a fresh recording, onRecorderStoppedRecording passes false.
            _recordAndSendControls.setMessage(message, true);

        } else if (requestCode == REQUEST_SELECT_RECIPIENTS) {
            // Returning from the recipient picker always restores the home mode, whatever the
            // result code.
            _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
        }
    }

    public boolean isGif(Message message) {
        // A message counts as a GIF only when a file named from its video key plus the GIF
        // extension exists in the public GIF export directory. Otherwise the answer is false, even
        // for a message recorded in GIF mode whose file was never exported.
        Video video = message.getVideo(ModelGet.QUERY);
        String fileName = FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension);
        File directory = Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory);
        File file = new File(directory, fileName);

        return file.exists();
    }

    public void setConversation(Conversation selectedConversation, boolean isBot) {
        _selectedConversation = selectedConversation;
    }

    public Conversation getSelectedConversation() {
        return _selectedConversation;
    }

    protected void playVideoMessage(Message message) {
        // The guard checks the video ID, not the message itself, so the message must be non-null.
        // With no video ID, only an error with a stack trace is logged and nothing else changes.
        if (message.getVideoID() == null) {
            Throwable throwable = new Throwable("playVideoMessage(): message is null");
            Log.error("playVideoMessage(): message is null", throwable);
        } else {
            Log.trace("play video message "+  message.getID());
            _playingVideoMessage = message;
            // The playing message and its conversation are set before the mode switch, so the
            // PLAYBACK configuration sees both.
            setConversation(message.getConversation(ModelGet.QUERY), false);
            _uiManager.setConfiguration(UIConfiguration.PLAYBACK);
        }
    }

    protected void showConversation(Conversation conversation, boolean isBot) {
        // The base class ignores isBot; subclasses that override setConversation can use it.
        setConversation(conversation, isBot);
        _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
    }


    //  -----------------------------------
    // Recording

    //  Start recording the video.
    public void startRecording(boolean gifMode,
                               boolean looped,
                               boolean timed) {
        // The UI switches to RECORDING before the recorder starts. The record button is checked to
        // match.
        _uiManager.setConfiguration(UIConfiguration.RECORDING);

        _conversationRecordButton.setChecked(true);

        // Normal recordings pass 0 as the maximum duration.
        long mMaxDurationMS = 0L;

        //  GIF and timed recordings are limited to 30 seconds.
        if ((gifMode || timed) == true) {
            // 30000 ms, which is 30 seconds.
            mMaxDurationMS = 30000L;
        }

        VideoRecorderFragment.RecordMode mode = VideoRecorderFragment.RecordMode.RECORD_MODE_NORMAL;
        // looped matters only in GIF mode. For example, gifMode true and looped false gives
        // RECORD_MODE_ANIMATED_GIF with a 30000 ms limit.
        if (gifMode) {
            mode = looped?VideoRecorderFragment.RecordMode.RECORD_MODE_LOOPED_ANIMATED_GIF
                    : VideoRecorderFragment.RecordMode.RECORD_MODE_ANIMATED_GIF;
        }

        // The selected conversation is passed as it is and may be null, for example in
        // record-and-send without recipients.
        _recorder.start(_selectedConversation, mMaxDurationMS, mode);
    }

    //  Stop recording.

    public void stopRecording() {
        // The button is unchecked before the recorder is told to stop; the mode change happens
        // later in onRecorderStoppedRecording.
        _conversationRecordButton.setChecked(false);
        _recorder.stop(false);
    }

    final void updatePlaybackScrubber(int position, int duration) {
        // Assumes that any custom view in the action bar is a PlaybackTimerView. When there is no
        // custom view, nothing happens.
        PlaybackTimerView playbackTimerView = (PlaybackTimerView) getSupportActionBar().getCustomView();
        if (playbackTimerView != null) {
            playbackTimerView.update(position, duration);
        }
    }


    //  -----------------------------------
    // VideoRecorderInteractionListener

    public boolean isRecording() {
        // Recording state is read from the recorder fragment, not from the UI mode.
        return _recorder.getState() == VideoRecorderFragment.RecorderState.RECORDING;
    }

    //  -----------------------------------
    // Events Handlers

    @Override
    public void onBackPressed() {
        // Presses within 1000 ms of the last accepted press are ignored. For example, with presses
        // at 5000, 5800 and 6100 ms, the first and last are handled, because only accepted presses
        // update the timestamp.
        if (_lastBackPress + 1000 > System.currentTimeMillis()) {
            // ignore
        } else {
            _lastBackPress = System.currentTimeMillis();
            // Every accepted back press clears the pending reply state before the mode is handled.
            MainApplication.getInstance().clearFbmReply();
            if (_uiManager.isInMode(UIConfiguration.PLAYBACK)) {
                _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
            } else if (_uiManager.isInMode(UIConfiguration.PLAYBACK_GIF)) {
                _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
            } else if (_uiManager.isInMode(UIConfiguration.PICK_RECIPIENTS)) {
                _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
            } else if(_uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION)) {
                _uiManager.setConfiguration(getFlow().getHomeUIConfiguration());
            } else if (_uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
                // From record-and-send, back leaves the activity only when record-and-send is the
                // flow's home screen. Otherwise it returns to PICK_FILTER if that is home, or to
                // SELECT_CONVERSATION.
                if (getFlow().getHomeUIConfiguration() == UIConfiguration.RECORD_AND_SEND) {
                    super.onBackPressed();
                } else {
                    if (getFlow().getHomeUIConfiguration() == UIConfiguration.PICK_FILTER) {
                        _uiManager.setConfiguration(UIConfiguration.PICK_FILTER);
                    } else {
                        _uiManager.setConfiguration(UIConfiguration.SELECT_CONVERSATION);
                    }
                }
            } else {
                // Modes not listed above, such as RECORDING, fall back to the default back
                // behavior.
                super.onBackPressed();
            }
        }
    }

    //  -----------------------------------
    // RecordAndSendControlsListener

    @Override
    public void onRetakeVideo() {
        // Unless the message came from a resend or was already exported, a retake deletes the
        // message's exported video and GIF files and then the message. Either way the controls are
        // reset and the screen returns to RECORD_AND_SEND.
        Message message = getRecordAndSendControls().getMessage();
        if (!getRecordAndSendControls().isResend() && !getRecordAndSendControls().hasExported()) {
            Video video = message.getVideo(ModelGet.CACHED);
            File directory = Environment.getExternalStoragePublicDirectory(MessageType.VIDEO._exportDirectory);
            File file = new File(directory,FileUtils.getFilenameFromKey(video.getKey() + MessageType.VIDEO._fileExtension));
            if (file.exists()) {
                file.delete();
            }
            File gifDirectory = Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory);
            String gifFileNameFromKey = FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension);
            File gifFile = new File(gifDirectory, gifFileNameFromKey);

            if (gifFile.exists()) {
                gifFile.delete();
            }
            if (message != null && !message.isDeleted()) {
                message.delete();
            }
        }
        getRecordAndSendControls().reset();
        _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
    }

    @Override
    public void onExport(Message message) {
        // Marks the export first, so a later retake keeps the files and the message.
        getRecordAndSendControls().setExported();
        exportToGallery(message);
    }

    public void exportToGallery(Message message) {

        // The progress dialog is handed to the export task along with the source video and the
        // target files.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.common_working));
        dialog.show();

        // export message, including filters
        Video video = message.getVideo(ModelGet.QUERY);
        // The timestamp gives each gallery export its own name. For example, key "k" at 1700 ms
        // becomes "k_1700.mp4" before getFilenameFromKey.
        String fileName = FileUtils.getFilenameFromKey(video.getKey() + "_" + System.currentTimeMillis() + ".mp4");
        String fileNameCaption = FileUtils.getFilenameFromKey(video.getKey() + "_exported" + MessageType.VIDEO._fileExtension);
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        final File file = new File(directory, fileName);
        final File outputFile = new File(directory, fileNameCaption);

        // The current voice filter is read at the moment of export and passed to the task.
        new ExportToGalleryTask(this, video, fileName, VideoPlayer.getVoiceFilter(), file, outputFile, dialog, video).execute();
    }

    @Override
    public void onSend(Message message) {
        // A null package means no specific messenger app, so the flow's default routing applies.
        sendToMessenger(message, null);
    }

    public void sendToMessenger(final Message message, final String messengerPackage) {
        // Filter names are captured now, so the analytics in the callbacks report the filters that
        // were active when sending began.
        final String fragmentFilterName = _recorder.getVideoFilterName();
        final VoiceFilterProfile filterProfile = VideoPlayer.getVoiceFilter();
        final String fragmentVoiceFilterName;
        if (filterProfile != null) {
            fragmentVoiceFilterName = filterProfile.name();
        } else {
            fragmentVoiceFilterName = null;
        }

        // With an explicit package, the video is exported to the VIDEO export directory under an
        // "_exported" name and then shared by ShareToMessengerTask. Without one, the flow decides:
        // it either forces an app picker or uses its default messenger. If no branch matches,
        // nothing is sent.
        if (messengerPackage != null) {
            final Video video = message.getVideo(ModelGet.QUERY);

            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.common_working));
            dialog.show();

            File directory = Environment.getExternalStoragePublicDirectory(MessageType.VIDEO._exportDirectory);
            String exportFileName = FileUtils.getFilenameFromKey(video.getKey() + "_exported" + MessageType.VIDEO._fileExtension);
            final File outputFile = new File(directory, exportFileName);

            new ShareToMessengerTask(this, video, exportFileName, VideoPlayer.getVoiceFilter(), video, outputFile, directory, messengerPackage, dialog, fragmentFilterName, fragmentVoiceFilterName).execute();
        } else if (getFlow().forceSendToMessenger()) {
            MessengerUtils.showMessengerAppPicker(getString(R.string.send_to_messenger_title), null, MessageType.VIDEO, null, HomeActivity.this, new MessengerPickedListener(this, message, fragmentFilterName, fragmentVoiceFilterName));
        } else if (getFlow().getDefaultSendToMessenger() == Messenger.KIK) {
            MessengerUtils.sendToKik(message, this, new KikSendCallback(this));
        } else if (getFlow().getDefaultSendToMessenger() == Messenger.FBM) {
            // A reply and a fresh send use different callbacks; both receive the captured filter
            // names.
            if (MainApplication.getInstance().isFbmReply()) {
                MessengerUtils.sendToFBM(message, MessageType.VIDEO, HomeActivity.this, VideoPlayer.getVoiceFilter(), new FbmReplySendCallback(this, fragmentFilterName, fragmentVoiceFilterName));
            } else {
                MessengerUtils.sendToFBM(message, MessageType.VIDEO, HomeActivity.this, VideoPlayer.getVoiceFilter(), new FbmSendCallback(this, fragmentFilterName, fragmentVoiceFilterName));
            }
        }
    }

    //  -----------------------------------
    //  VideoPlayerFragment.VideoPlayerInteractionListener

    @Override
    public void onBufferingComplete(Video video) {

    }

    /**
     * Cancels the status bar notification of the message and hides onboarding tips.
     *
     * @param message     The {@link Message} instance whose video is starting.
     * @param video       The {@link Video} that's about to start.
     */
    @Override
    public void onPlaybackStarted(Message message, Video video) {
        // Starting a message's playback dismisses its status bar notification.
        StatusBarNotification.cancel(message);
        _onboardingManager.hide();
    }

    @Override
    public void onPlaybackStopped(Video video) {

        // A replay happens when a one-shot replay was requested, or when the flow loops playback
        // during preview-before-send. The flag is cleared so that it triggers only once.
        if (_replayAfterStop ||
            (getFlow().loopPlayback() && _uiManager.isPreviewBeforeSend() == true)) {

            _replayAfterStop = false;
            _player.replay(true);
        }
        else {

            // In PLAYBACK, the playing message is cleared. A normal playback returns to the
            // conversation, and a preview instead reveals the replay button.
            if (_uiManager.isInMode(UIConfiguration.PLAYBACK)) {
                _playingVideoMessage = null;

                if (_uiManager.isPreviewBeforeSend() == false) {
                    _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
                }
                else {
                    View view = findViewById(R.id.activity_home_replay);
                    view.setVisibility(View.VISIBLE);
                }
            }

            //  Show onboarding tips.

            if (_selectedConversation != null) {
                // The tip about responding with a video appears only in conversation view when the
                // user has sent no messages in that conversation.
                if (_uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) &&
                    !_selectedConversation.hasMessagesFromMe()) {
                    _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, R.string.activity_video_recorder_onboarding_video_response);
                }
            }
        }
    }

    public void handleReplay(View view) {
        // Hides the replay button before replaying, so it can appear again when playback stops.
        findViewById(R.id.activity_home_replay).setVisibility(View.GONE);
        _player.replay(true);
    }

    @Override
    public void onPlaybackFailed(Video video) {
        // Failure reuses the stopped-playback logic and then forces a mode, overriding whatever
        // onPlaybackStopped chose. For example, in preview the replay button is shown and then the
        // screen moves to RECORD_AND_SEND.
        hideInitializingCamera();
        this.onPlaybackStopped(video);

        if (_uiManager.isPreviewBeforeSend()) {
            _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        } else {
            _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
        }
    }

    //  -----------------------------------
    //  VideoRecorderInteractionListener

    @Override
    public void onRecorderStartedRecording(Video video, boolean isCLBot) {
        // Re-enables the record button once recording has started.
        _conversationRecordButton.setEnabled(true);

        // Bot recordings log only a bot event; other recordings log the full start event,
        // including preview mode, GIF mode, group status and filter names.
        if (isCLBot) {
            Analytics.botRecordStart(video);
        }
        else {
            // Counts as having multiple recipients only when a conversation is selected and it is
            // a group.
            boolean hasMultipleRecipients = (_selectedConversation != null && _selectedConversation.isGroup());
            Analytics.recordStart(video, _uiManager.isPreviewBeforeSend(), _recorder.isInGifMode(), hasMultipleRecipients);
            String filter = _recorder.getVideoFilterName();
            VoiceFilterProfile filterProfile = VideoPlayer.getVoiceFilter();
            String voiceFilter;
            if (filterProfile != null) {
                voiceFilter = filterProfile.name();
            } else {
                voiceFilter = null;
            }
            FlurryAnalytics.recordStart(filter, voiceFilter, MainApplication.getInstance().isFbmReply(), isGifMode());
        }
    }

    @Override
    public void onRecorderStoppedRecording(Message message, boolean recorded, long durationMillis, boolean multipleStops) {

        // Recorder state is captured before any mode change, for use in the analytics below.
        CameraPreviewRenderer.Filter filterUsed = _recorder.getCurrentFilter();
        boolean usedDoodles = _recorder.isDoodleEnabled();
        boolean usedCaptions = _recorder.isCaptionEnabled();
        VoiceFilterProfile usedVoiceFilter = VideoRecorder.getVoiceFilter();

        _conversationRecordButton.setEnabled(true);

        // Without preview, a recording is sent at once: the screen leaves RECORDING for the
        // conversation and, if something was recorded, runs analytics, toasts, the invite dialog
        // and bot replies. With preview, the recording is played back and given to the send
        // controls instead.
        if (_uiManager.isPreviewBeforeSend() == false) {
            if (_uiManager.isInMode(UIConfiguration.RECORDING)) {
                _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
            }

            if (recorded) {
                Conversation conversation =  message.getConversation(ModelGet.QUERY);
                if (conversation.isTestBot()) {
                    Analytics.botRecordDone(message.getVideo(ModelGet.QUERY));
                }
                else {
                    Analytics.recordDone(message.getVideo(ModelGet.QUERY), durationMillis, multipleStops, usedDoodles, usedCaptions, filterUsed, usedVoiceFilter, false);
                }

                if (conversation.isTestBot()) {
                    // For test-bot conversations, the sent toast is posted after 1 second and a
                    // bot reply after 2 seconds.
                    ActivityUtils.runOnUiThread(new SentToastRunnable(this, conversation), 1000L);
                }
                // For a one-to-one conversation with unregistered recipients, an invite dialog is
                // shown. A per-conversation "REINVITE" flag is passed in and then set, so the
                // first dialog gets false and later ones get true. The flag is keyed by the
                // selected conversation's ID.
                if(conversation.unregisteredRecipients().size() > 0 && !conversation.isGroup()) {
                    Preferences instance = Preferences.getInstance();
                    InviteUtils.showInviteFriends(conversation, null, "dialog", this, instance.getBoolean("REINVITE" + _selectedConversation.getID()));
                    instance.setBoolean("REINVITE" + _selectedConversation.getID(), true);
                }
                if(conversation.isTestBot()) {
                    ActivityUtils.runOnUiThread(new TestBotReplyRunnable(this, conversation), 2000L);
                }
            }
        }
        else {
            if (_uiManager.isInMode(UIConfiguration.RECORDING)) {
                // Switches to playback only if the screen is still in RECORDING mode, so a mode
                // change made while recording stopped is kept.
                _playingVideoMessage = message;
                _uiManager.setConfiguration(UIConfiguration.PLAYBACK);
            }

            if (recorded) {
                Video video = message.getVideo(ModelGet.QUERY);
                Analytics.recordDone(video, durationMillis, multipleStops, usedDoodles, usedCaptions, filterUsed, usedVoiceFilter, true);
                String filter = _recorder.getVideoFilterName();
                VoiceFilterProfile filterProfile = VideoPlayer.getVoiceFilter();
                String voiceFilter;
                if (filterProfile != null) {
                    voiceFilter = filterProfile.name();
                } else {
                    voiceFilter = null;
                }
                FlurryAnalytics.recordDone(filter, voiceFilter, MainApplication.getInstance().isFbmReply(), isGifMode(), video.getDurationMs());
            }

            // false marks this as a fresh recording, not a resend.
            _recordAndSendControls.setMessage(message, false);
        }
    }

    protected void showSentToast(Conversation conversation) {
        // Only in conversation view. The first send to a non-bot conversation shows a one-time
        // delete tip instead of a toast. After that, a one-to-one conversation with unregistered
        // recipients gets the SMS-sent text, and every other send gets the plain sent text.
        if(_uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION)) {
            if(!conversation.isTestBot() && !Preferences.getInstance().getBoolean("DELETE_TIP_SHOWN")) {
                DialogBuilder.showAlert(getString(R.string.activity_video_record_delete_tip_title), getString(R.string.activity_video_record_delete_tip_msg));
                Preferences.getInstance().setBoolean("DELETE_TIP_SHOWN", true);
            } else {
                int text;
                if(!conversation.isGroup()) {
                    if(conversation.anyRecipientsUnregistered()) {
                        text = R.string.fragment_recorder_sms_sent;
                    } else {
                        text = R.string.activity_video_recorder_sent;
                    }
                } else {
                    text = R.string.activity_video_recorder_sent;
                }
                if(text != -1) {
                    Toast.makeText(HomeActivity.this, text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRecorderUpdateRecordingTime(Video video, long recordedSofar, long maxDurationMs) {
        // The GIF mode flag is passed so the timer can display GIF recordings differently.
        _recordingTimer.updateRecordingTime(recordedSofar,maxDurationMs, isGifMode());
    }

    @Override
    public void onRecorderFailedRecording(Video video) {
        // Recorder failure returns to record-and-send in preview mode, and to the conversation
        // otherwise.
        hideInitializingCamera();

        if (_uiManager.isPreviewBeforeSend()) {
            _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        } else {
            _uiManager.setConfiguration(UIConfiguration.VIEW_CONVERSATION);
        }
    }

    @Override
    public void onRecorderUpdateFlip(boolean isCameraFlippable) {
        // The flip button shows only in the recording, conversation or record-and-send modes, and
        // only when the camera can flip; it is hidden in every other case.
        View view = findViewById(R.id.fragment_recorder_controls_flip_button);
        if (_uiManager.isInMode(UIConfiguration.RECORDING) ||
            _uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) ||
            _uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
            view.setVisibility(isCameraFlippable ? View.VISIBLE : View.GONE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRecorderUpdateFlash(boolean hasFlash, boolean flashHasBeenToggled) {
        // Flash also requires flow support. The icon shows the action the next tap will take: a
        // toggled flash shows ic_flash_off and an untoggled one shows ic_flash_on.
        ImageButton view = (ImageButton) findViewById(R.id.fragment_recorder_controls_flash_button);
        if (getFlow().supportsFlash() &&
            (_uiManager.isInMode(UIConfiguration.RECORDING) ||
             _uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) ||
             _uiManager.isInMode(UIConfiguration.RECORD_AND_SEND))) {

            view.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
            int resourceID = flashHasBeenToggled?R.drawable.ic_flash_off:R.drawable.ic_flash_on;
            view.setImageResource(resourceID);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * GIF mode is read from the recorder fragment.
     */
    public boolean isGifMode() {
        return _recorder.isInGifMode();
    }

    //  -----------------------------------
    // Subclass responsibilities

    public void handleToggleDoodleControls(View view) {

    }

    public void handleToggleCaptionControls(View view) {

    }

    public void handleToggleVoiceControls(View view) {

    }

    public void handleHomeRecord(View view) {

        // Resets the controls before entering record-and-send, so no earlier message carries over.
        _recordAndSendControls.reset();
        _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
    }

    public void handleFlipCamera(View view) {

        // Camera flipping and flash toggling are delegated to the recorder, which reports back
        // through onRecorderUpdateFlip and onRecorderUpdateFlash.
        _recorder.flipCamera();
    }

    public void handleToggleFlash(View view) {

        _recorder.toggleFlash();

    }

    final void handleNewVideoIntent(Intent intent) {
        String action = intent.getAction();
        // The action must be non-null. A new video is played only when no recording is in
        // progress, so an incoming video never interrupts recording.
        if (action.equals("co.prisator.NEW_VIDEO")) {
            if (!isRecording()) {
                new PlayVideoFromIntentTask(this, intent).execute();
            }
        }
    }

    //  -----------------------------------
    // Rating Prompt

    public void handleRatingPrompt(View view) {
        // Opens the store listing for the production package, hides the prompt, and sets
        // RATING_COMPLETE, which makes checkPromptToRate return early from then on.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainApplication.getInstance().getProductionPackage())));
        View promptLayout = findViewById(R.id.fragment_conversations_list_rating_prompt);
        promptLayout.setVisibility(View.GONE);
        Preferences preferences = Preferences.getInstance();
        preferences.setBoolean("RATING_COMPLETE", true);
    }

    public void handleAddNewFriends(View view){
    }


    public void handleHideAddNewFriends(View view) {
        // Stores the server IDs of all registered users not in a conversation.
        List<User> usersNotInConversation = User.getRegisteredNotInConversation();
        // Sized to the user list; users without a server ID are skipped, so the stored list can be
        // shorter.
        ArrayList<String> serverUserIDs = new ArrayList<>(usersNotInConversation.size());

        for (User user : usersNotInConversation) {
            String serverID = user.getServerUserID();
            if (serverID != null) {
                serverUserIDs.add(serverID);
            }
        }
        // Records which users were known when the add-friends hint was hidden.
        Preferences.getInstance().setObject("LAST_REGISTERED_USERS_NOT_IN_CONVERSATION", serverUserIDs);
        Log.trace("Stored " + serverUserIDs.size() + " registered User IDs not in a conversation");
    }


    public void handleHideRatingPrompt(View view) {
        Preferences preferences = Preferences.getInstance();

        // 1. record that we dismissed the prompt
        int dismissCount = preferences.getInteger("RATING_DISMISS_COUNT");
        // One dismissal makes the count 1, which fails the dismissCount < length check in
        // checkPromptToRate, so with a single threshold the prompt never returns.
        preferences.setInteger("RATING_DISMISS_COUNT", dismissCount + 1);

        // 2. record the video count at prompt dismissal
        long videoCount = Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL);
        preferences.setLong("RATING_VIDEO_COUNT_AT_DISMISSAL", videoCount);

        // 3. dismiss the prompt view
        View promptLayout = findViewById(R.id.fragment_conversations_list_rating_prompt);
        promptLayout.setVisibility(View.GONE);
    }

    /**
     * Check how many videos the user has sent and conditionally prompt the user to rate in the app store.
     */
    public void checkPromptToRate() {
        Preferences preferences = Preferences.getInstance();

        // if user has already rated, no need to update UI
        if (preferences.getBoolean("RATING_COMPLETE")) {
            return;
        }

        MainApplication instance = MainApplication.getInstance();
        FlowManager flow = instance.getFlow();

        // see how many videos the user has sent
        long videoSendCount;
        // Some flows count every message; the rest count only videos with the same filter that is
        // used at dismissal.
        if (flow.isCleo() || flow.isFliplip()) {
            videoSendCount = Message.getCount();
        } else {
            videoSendCount = Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL);
        }
        Log.debug("checking prompt to rate - video sent count: " + videoSendCount);

        // this is how many times the prompt was dismissed
        int dismissCount = preferences.getInteger("RATING_DISMISS_COUNT");

        // this was the video count at the last dismissal
        long lastVideoSendCountAtPrompt = preferences.getLong("RATING_VIDEO_COUNT_AT_DISMISSAL");

        // if the prompt hasn't been dismissed too often, and the user has sent the required video count, prompt
        if (dismissCount < RATING_PROMPT_SEND_COUNTS.length &&
            videoSendCount >= lastVideoSendCountAtPrompt + RATING_PROMPT_SEND_COUNTS[dismissCount]) {
            Button promptButton = (Button) findViewById(R.id.fragment_conversations_list_rating_prompt_button);
            promptButton.setText(getString(R.string.activity_home_rating_prompt, instance.getAppName()));
            View promptLayout = findViewById(R.id.fragment_conversations_list_rating_prompt);
            promptLayout.setVisibility(View.VISIBLE);
        } else {
            // if none of the above is true, hide the prompt
            View promptLayout = findViewById(R.id.fragment_conversations_list_rating_prompt);
            promptLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update the conversation action bar to show multiple users
     */

    public void updateBarForGroup() {
        // Nothing changes when the action bar has no custom view. A playback timer view gets the
        // selected conversation; any other custom view leads to a plain title update.
        View customView = getSupportActionBar().getCustomView();
        if (customView != null) {
            if (customView instanceof PlaybackTimerView) {
                PlaybackTimerView playbackTimerView = (PlaybackTimerView) customView;
                playbackTimerView.updateConversation(_selectedConversation);
            } else {
                updateTitleBarForConversation();
            }
        }
    }

    /**
     * Update the current text in the action bar
     */

    public void updateTitleBarForConversation() {
        // The title defaults to empty. It shows the conversation's user names when one is
        // selected. With no conversation in record-and-send, it shows a messenger-specific title
        // or the app title, and in any other mode it stays empty.
        String title = "";
        if (_selectedConversation != null) {
            title = _selectedConversation.buildUserNames(this);
        } else if (_uiManager.getCurrent() == UIConfiguration.RECORD_AND_SEND ) {
            if (getFlow().getDefaultSendToMessenger() == Messenger.KIK) {
                title = getString(R.string.record_preview_send_title_kik);
            } else {
                title = MainApplication.getInstance().getAppTitle();
            }
        }

        getSupportActionBar().setTitle(title);
    }
}
