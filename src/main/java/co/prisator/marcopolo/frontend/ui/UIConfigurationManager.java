/*
 * Switches the home screen between a fixed set of UIConfiguration modes by showing and hiding the
 * owning HomeActivity's fragments, views and action-bar elements. setConfiguration is the main
 * entry point: it stops any recording or playback left by the mode being left, holds the request
 * in a pending slot while the activity is in the background, then records the new mode and hands
 * off to one per-mode setter. The setters share private helpers that queue fragment add, show and
 * hide transactions and toggle views by id; setConfiguration flushes the queued transactions at
 * the end. The current mode and the preview-before-send flag are saved to and restored from the
 * instance-state Bundle.
 */
package co.prisator.marcopolo.frontend.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ToggleButton;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.StringUtils;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.camera.CameraManager;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.views.FilterPickerView;
import co.prisator.marcopolo.frontend.views.PlaybackTimerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class UIConfigurationManager {
    private static final Logger Log = LoggerFactory.getLogger(UIConfigurationManager.class);

    /**
     * True while a freshly recorded video is reviewed with the record-and-send controls before it
     * is sent; setRecordAndSend sets it and setViewConversation clears it. The recording and
     * playback setters branch on it to show either those controls or the selected conversation's
     * messages, and showEffects skips its voice-filter reset while it is true.
     */
    private boolean _previewBeforeSend = true;
    /**
     * Set by the activity through setActivityInBackground; while true, setConfiguration only
     * stores the requested mode in _pendingConfig and changes no views.
     */
    private boolean _activityInBackground = false;

    public UIConfiguration getCurrent() {
        return _currentConfig;
    }
    /**
     * Identity comparison is enough because enum constants are singletons; it returns false before
     * any mode has been applied unless the argument is null.
     */
    public boolean isInMode(UIConfiguration config) {
        return _currentConfig == config;
    }
    /**
     * This class only stores the pending mode and never applies it itself; whoever reads
     * getPending has to pass it to setConfiguration.
     */
    public void setPending(UIConfiguration config) { _pendingConfig = config; }
    public UIConfiguration getPending() { return _pendingConfig; }
    public boolean isPreviewBeforeSend() { return _previewBeforeSend; }
    public void setActivityInBackground(boolean activityInBackground) { _activityInBackground = activityInBackground; }

    /**
     * Every view, fragment and action-bar change in this class goes through this activity's
     * getters.
     */
    final HomeActivity _owner;
    private UIConfiguration _currentConfig;
    private UIConfiguration _pendingConfig;
    /**
     * Looked up once here, unlike the other views, which setViewVisible finds again on each call
     * and quietly skips when missing.
     */
    private final View _homePrompts;

    /**
     * Calls findViewById during construction, so the owner's layout must already be inflated for
     * the prompts view to be found.
     */
    public UIConfigurationManager(HomeActivity owner) {
        super();
        this._owner = owner;
        _homePrompts = _owner.findViewById(R.id.activity_home_prompts);

        // The add-new-friends prompt is shown only here for the VideoKik flow; no mode setter in
        // this class changes it afterwards.
        if (MainApplication.getInstance().getFlow().isVideoKik()) {
            setViewVisible(R.id.fragment_conversations_list_add_new_friends_prompt, true);
        }
    }

    @Override
    public String toString() {
        // Dereferences the current mode, so it is only safe once a mode has been set;
        // onSaveInstanceState calls it only after its own null check.
        return _currentConfig.toString();
    }

    /**
     * Nothing is written while no mode has been applied, so restoreSavedInstanceState later reads
     * the -1 default and leaves everything unchanged.
     */
    public void onSaveInstanceState(Bundle instanceState) {
        if (_currentConfig != null) {
            Log.debug("saving instance state, current config is " + this.toString());
            // Stored as an ordinal, so restoring indexes UIConfiguration.values() with the same
            // number and depends on the enum's constant order matching between save and restore.
            instanceState.putInt("SS_CURRENT_CONFIG", _currentConfig.ordinal());
            instanceState.putBoolean("SS_PREVIEW_BEFORE_SEND", _previewBeforeSend);
        }
    }

    public void restoreSavedInstanceState(Bundle instanceState) {
        // The -1 default marks a Bundle in which onSaveInstanceState stored no mode.
        int configOrdinal = instanceState.getInt("SS_CURRENT_CONFIG", -1);
        if (configOrdinal != -1) {
            UIConfiguration config = UIConfiguration.values()[configOrdinal];
            Log.debug("restoring ui config " + config);
            // Restored before setConfiguration because the playback and recording setters choose
            // their controls from this flag; a missing key yields false.
            _previewBeforeSend = instanceState.getBoolean("SS_PREVIEW_BEFORE_SEND", false);
            // Going through setConfiguration means the background deferral still applies: if the
            // activity is marked as in the background, the restored mode only becomes pending.
            setConfiguration(config);
        }
    }

    public void setConfiguration(UIConfiguration configuration) {
        // A null mode is logged with a fresh Throwable so the stack trace shows the caller, then
        // replaced by SELECT_CONVERSATION.
        if (configuration == null) {
            Log.warn("Trying to set the ui configuration to null", new Throwable());
            configuration = UIConfiguration.SELECT_CONVERSATION;
        }

        // Onboarding is hidden on every change; the view-conversation and record-and-send setters
        // show it again when their conditions hold.
        _owner.getOnboarding().hide();

        setViewVisible(R.id.activity_home_replay, false);

        Log.trace("setting UI configuration to " + configuration);
        // Compares against the mode being left, even when the new mode is the same, so re-entering
        // RECORDING still stops the running recording. This runs before the background check, so a
        // deferred change stops recording or playback too.
        if (_currentConfig == UIConfiguration.RECORDING) {
            _owner.stopRecording();
        } else if (_currentConfig == UIConfiguration.PLAYBACK) {
            _owner.getPlayer().stop();
        }
        // _currentConfig keeps the old mode here, so isInMode and getCurrent still report it; a
        // second deferred call overwrites the first pending mode.
        if (_activityInBackground) {
            _pendingConfig = configuration;
            Log.debug("activity is in background, saving pending config of " + _pendingConfig);
            return;
        }

        // Assigned before dispatch, so the menu rebuild requested next and everything the setters
        // call see the new mode.
        _currentConfig = configuration;
        _owner.invalidateOptionsMenu();
        // Resets the title to the app title on every change; the recipient-picker, filter-picker
        // and GIF setters then set their own titles.
        showAppTitle();
        switch (configuration) {
            case SELECT_CONVERSATION:
                setSelectConversation();
                break;
            case RECORDING:
                setRecording();
                break;
            case PLAYBACK:
                setPlayback();
                break;
            case PLAYBACK_GIF:
                setPlaybackGif();
                break;
            case PICK_RECIPIENTS:
                setPickRecipients();
                break;
            case PICK_FILTER:
                setPickingFilter();
                break;
            case VIEW_CONVERSATION:
                // VIEW_CONVERSATION needs a selected conversation. Without one the call falls back
                // to the flow's home mode, and the early return leaves the voice-effect refresh
                // and the transaction flush to that nested call. The nested call sees
                // VIEW_CONVERSATION as the mode being left, so it stops nothing.
                if (_owner.getSelectedConversation() == null) {
                    Log.error("Switched to view conversation without _selectedConversation set",
                            new Throwable("Switched to view conversation without _selectedConversation set"));
                    setConfiguration(_owner.getFlow().getHomeUIConfiguration());
                    return;
                }
                setViewConversation();
                break;
            case RECORD_AND_SEND:
                setRecordAndSend();
                break;
        }
        // Runs after every setter, including the playback setters that already fell back to the
        // home mode through a nested setConfiguration.
        _owner.refreshVoiceEffects();

        // The helpers only commit transactions, which run asynchronously; flushing here applies
        // every fragment show and hide before setConfiguration returns.
        _owner.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Requires a selected conversation, because its messages and users are read below. It clears
     * the preview flag so that playback and recording entered from here show the conversation's
     * messages instead of the record-and-send controls.
     */
    public void setViewConversation() {
        _previewBeforeSend = false;
        _owner.getRecordAndSendControls().reset();
        ActivityUtils.setKeepScreenOn(false);
        ActivityUtils.setActionBarVisible(_owner, false);
        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(false);
        hideFragment(_owner.getRecipientPicker());
        hideFragment(_owner.getRecordingTimer());
        setStatusBarVisible(true);
        showCollapsedConversationBar();
        hidePlayer();
        showRecorder();
        setBackVisible(true);
        _owner.getConversationRecordButton().setChecked(false);
        _owner.getConversationRecordButton().setVisibility(View.VISIBLE);
        _homePrompts.setVisibility(View.GONE);
        _owner.getConversationRecordButton().setEnabled(true);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);
        showMessages();
        showEffects();
        hideFragment(_owner.getRecordAndSendControls());

        // Onboarding appears only for a conversation with no messages yet: with no users it shows
        // the header alone, with every recipient registered the header and body, and otherwise an
        // invite naming the unregistered recipients.
        if (_owner.getSelectedConversation().getMessages().size() == 0) {
            if (_owner.getSelectedConversation().getUsers().size() == 0) {
                _owner.getOnboarding().show(OnboardingManager.Location.BELOW_RECORD, R.string.fragment_recorder_onboarding_header_b);
            } else {
                List unregistered = _owner.getSelectedConversation().unregisteredRecipients();
                if (unregistered.size() == 0) {
                    _owner.getOnboarding().show(
                            OnboardingManager.Location.BELOW_RECORD,
                            R.string.fragment_recorder_onboarding_header_b,
                            R.string.fragment_recorder_onboarding_body_b
                    );
                } else {
                    // The names come from StringUtils.buildNameList; " aren't" is appended when
                    // more than one recipient is unregistered and " isn't" for exactly one, and
                    // the result fills the invite string's placeholder.
                    String recips = StringUtils.buildNameList(unregistered);
                    if (unregistered.size() > 1) {
                        recips += " aren't";
                    } else {
                        recips += " isn't";
                    }

                    _owner.getOnboarding().show(
                            OnboardingManager.Location.BELOW_RECORD,
                            _owner.getString(R.string.fragment_messages_record_invite, recips)
                    );
                }
            }
        }

        setViewVisible(R.id.fragment_conversations_list_rating_prompt, false);

        // The Cleo flow hides the action bar again, undoing showCollapsedConversationBar; other
        // flows get the up indicator and the gradient background.
        if (_owner.getFlow().isCleo()) {
            ActivityUtils.setActionBarVisible(_owner, false);
        } else {
            _owner.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
            _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_gradient));
        }
    }

    /**
     * Enters review-before-send recording: it sets the preview flag and clears the owner's
     * selected conversation, so this mode has no conversation from here on, unlike the
     * view-conversation mode.
     */
    public void setRecordAndSend() {
        _previewBeforeSend = true;
        _owner.setConversation(null, false);
        ActivityUtils.setKeepScreenOn(false);
        ActivityUtils.setActionBarVisible(_owner, false);
        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(false);
        hideFragment(_owner.getRecipientPicker());
        hideFragment(_owner.getRecordingTimer());
        setStatusBarVisible(true);
        showCollapsedConversationBar();
        hidePlayer();
        showRecorder();
        showEffects();
        // Fliplip hides the back button and, below, also leaves the home prompts and rating prompt
        // as they were, while other flows hide both.
        if (_owner.getFlow().isFliplip()) {
            setBackVisible(false);
        } else {
            setBackVisible(true);
        }

        _owner.getSupportActionBar().setDisplayShowCustomEnabled(false);
        _owner.getConversationRecordButton().setChecked(false);
        _owner.getConversationRecordButton().setVisibility(View.VISIBLE);
        _owner.getConversationRecordButton().setEnabled(true);
        hideFragment(_owner.getRecordAndSendControls());

        if (_owner.getFlow().isCleo()) {
            ActivityUtils.setActionBarVisible(_owner, false);
        } else {
            _owner.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
            _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_gradient));
        }

        if (!_owner.getFlow().isFliplip()) {
            _homePrompts.setVisibility(View.GONE);
            setViewVisible(R.id.fragment_conversations_list_rating_prompt, false);
        }

        if (_owner.getFlow().isVideoKik()) {
            _owner.getOnboarding().show(
                    OnboardingManager.Location.BELOW_RECORD,
                    R.string.fragment_onboarding_send_after_record_prompt
            );
        }

        setViewVisible(_owner.getGifPlayerId(), false);
        setViewVisible(_owner.getGifSwitchId(), true);
        setViewVisible(_owner.getCLBack(), true);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);
        // The black bars follow the owner's GIF mode, so switching modes restores the framing that
        // matches it.
        if (_owner.isGifMode()) {
           _owner.showBlackBars();
        } else {
           _owner.hideBlackBars();
        }
        // For flows with flash, the flash control is reported as available when the camera has a
        // flash or the front camera is open, and passed the recorder's current flash state.
        if (_owner.getFlow().supportsFlash()) {
            CameraManager cameraManager = CameraManager.getInstance();
            _owner.onRecorderUpdateFlash((cameraManager.isFlashAvailable() || cameraManager.isFrontCameraOpen()), _owner.getRecorder().isFlashOn());
        }

    }

    /**
     * The list mode: the conversations list is added or shown, the recorder, player and messages
     * are hidden, and the startup-alert and rate-prompt checks run on each entry into this mode.
     */
    public void setSelectConversation() {
        _owner.getRecordAndSendControls().reset();
        ActivityUtils.setKeepScreenOn(false);

        ActivityUtils.setActionBarVisible(_owner, true);

        showFragment(R.id.activity_home_stub_conversations_list, _owner.getConversationsList());
        setFilterPickerViewVisible(false);
        hideFragment(_owner.getRecipientPicker());
        hideFragment(_owner.getRecordingTimer());
        hideFragment(_owner.getRecordAndSendControls());
        setStatusBarVisible(true);
        hidePlayer();
        hideRecorder();

        _owner.getSupportActionBar().setDisplayShowCustomEnabled(false);
        _owner.getSupportActionBar().setDisplayShowTitleEnabled(true);
        showAppTitle();
        ActivityUtils.setActionBarVisible(_owner, true);

        hideMessages();
        hideEffects();
        _owner.getConversationRecordButton().setVisibility(View.GONE);
        // Only VideoKik shows the home prompts here; other flows keep whatever visibility the
        // previous mode left.
        if (_owner.getFlow().isVideoKik()) {
            _homePrompts.setVisibility(View.VISIBLE);
        }
        setBackVisible(false);
        showAppTitle();
        _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_solid));

        _owner.checkForStartupAlerts();
        _owner.checkPromptToRate();
    }

    /**
     * Shows the recipient picker for a new message with recorder, player, messages and effects
     * hidden, and counts the opening in analytics on each entry.
     */
    public void setPickRecipients() {
        ActivityUtils.setKeepScreenOn(false);
        ActivityUtils.setActionBarVisible(_owner, true);

        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(false);
        showFragment(R.id.activity_home_stub_recipient_picker, _owner.getRecipientPicker());
        hideFragment(_owner.getRecordingTimer());
        hideFragment(_owner.getRecordAndSendControls());
        // Flushes the queued fragment commits right away, before the end-of-change flush in
        // setConfiguration.
        _owner.getSupportFragmentManager().executePendingTransactions();
        setStatusBarVisible(true);
        hidePlayer();
        hideRecorder();
        hideMessages();
        hideEffects();

        // Manipulating the action bar here
        _owner.getSupportActionBar().setTitle(R.string.activity_video_recorder_new_message);
        _owner.getSupportActionBar().setDisplayShowTitleEnabled(true);
        _owner.getConversationRecordButton().setVisibility(View.GONE);
        _homePrompts.setVisibility(View.GONE);
        // Back is offered only when at least one stored conversation exists, read through
        // Conversation.getAll on every entry.
        setBackVisible( Conversation.getAll().size() != 0 );
        Analytics.newChatOpen();

        setViewVisible(R.id.fragment_conversations_list_rating_prompt, false);

        _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_solid));
    }

    /**
     * Shows the filter picker over the live recorder; the picker is resumed as it becomes visible,
     * and the GIF, switch and back views are hidden.
     */
    public void setPickingFilter() {
        ActivityUtils.setKeepScreenOn(false);
        ActivityUtils.setActionBarVisible(_owner, true);

        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(true);
        hideFragment(_owner.getRecipientPicker());
        hideFragment(_owner.getRecordingTimer());
        hideFragment(_owner.getRecordAndSendControls());
        _owner.getSupportFragmentManager().executePendingTransactions();
        setStatusBarVisible(true);
        hidePlayer();
        showRecorder();
        hideMessages();
        hideEffects();

        // Manipulating the action bar here
        _owner.getSupportActionBar().setTitle( MainApplication.getInstance().getAppTitle() );
        _owner.getSupportActionBar().setDisplayShowTitleEnabled(true);
        _owner.getSupportActionBar().setDisplayShowCustomEnabled(false);
        _owner.getConversationRecordButton().setVisibility(View.GONE);
        _homePrompts.setVisibility(View.VISIBLE);
        setBackVisible(false);

        setViewVisible(_owner.getGifPlayerId(), false);
        setViewVisible(_owner.getGifSwitchId(), false);
        setViewVisible(_owner.getCLBack(), false);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);

        _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_solid));
    }

    /**
     * Needs a playing message that has a video id; otherwise it logs, falls back to the flow's
     * home mode and returns, after which the outer setConfiguration still refreshes voice effects
     * and flushes.
     */
    public void setPlayback() {
        String error = null;
        if (_owner.getPlayingVideoMessage() == null) {
            error = "Switched to player without _playingVideoMessage set";
        } else if (_owner.getPlayingVideoMessage().getVideoID() == null) {
            error = "Switched to player with message that doesn't have a video";
        }
        if (error != null) {
            Log.error(error, new Throwable(error));
            setConfiguration(_owner.getFlow().getHomeUIConfiguration());
            return;
        }
        ActivityUtils.setKeepScreenOn(true);
        ActivityUtils.setActionBarVisible(_owner, false);

        // In preview the record-and-send controls replace the messages list; otherwise the
        // conversation's messages stay visible and those controls are hidden.
        if (_previewBeforeSend) {
            hideMessages();
            showFragment(R.id.activity_home_stub_record_and_send_controls, _owner.getRecordAndSendControls());
        } else {
            showMessages();
            hideFragment(_owner.getRecordAndSendControls());
        }
        _owner.getConversationRecordButton().setVisibility(View.GONE);
        _homePrompts.setVisibility(View.GONE);

        hideEffects();
        hideFragment(_owner.getRecordingTimer());
        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(false);
        hideFragment(_owner.getRecipientPicker());
        setStatusBarVisible(true);
        // Puts a playback timer view into the action bar as its custom view; the back button is
        // shown only in the VideoKik flow.
        showPlaybackScrubber();
        setBackVisible(MainApplication.getInstance().getFlow().isVideoKik());
        _owner.getPlayer().play(_owner.getPlayingVideoMessage());
        hideRecorder();
        showPlayer();

        setViewVisible(_owner.getGifPlayerId(), false);
        setViewVisible(_owner.getGifSwitchId(), false);
        setViewVisible(_owner.getCLBack(), false);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);
        _owner.hideBlackBars();

        // Playback is logged only with a selected conversation that is not the test bot; the
        // second argument is true when the message had not yet been viewed.
        if (_owner.getSelectedConversation() != null && !_owner.getSelectedConversation().isTestBot()) {
            Analytics.videoPlay(_owner.getPlayingVideoMessage().getVideo(ModelGet.QUERY), !_owner.getPlayingVideoMessage().isViewed(), _owner.getSelectedConversation().isGroup());
        }

        // For Cleo this hides the action bar that showPlaybackScrubber just made visible, so the
        // scrubber is not shown in that flow.
        if (_owner.getFlow().isCleo()) {
            ActivityUtils.setActionBarVisible(_owner, false);
        } else {
            _owner.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
            _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_gradient));
        }
    }

    /**
     * Plays the message as a GIF in the GIF image view rather than the player fragment; it applies
     * the same message checks and home-mode fallback as setPlayback and uses "GIF" as the title.
     */
    public void setPlaybackGif() {
        String error = null;
        if (_owner.getPlayingVideoMessage() == null) {
            error = "Switched to player without _playingVideoMessage set";
        } else if (_owner.getPlayingVideoMessage().getVideoID() == null) {
            error = "Switched to player with message that doesn't have a video";
        }
        if (error != null) {
            Log.error(error, new Throwable(error));
            setConfiguration(_owner.getFlow().getHomeUIConfiguration());
            return;
        }
        ActivityUtils.setKeepScreenOn(true);

        if (_previewBeforeSend) {
            hideMessages();
            showFragment(R.id.activity_home_stub_record_and_send_controls, _owner.getRecordAndSendControls());
        } else {
            showMessages();
            hideFragment(_owner.getRecordAndSendControls());
        }

        _owner.getConversationRecordButton().setVisibility(View.GONE);
        _homePrompts.setVisibility(View.GONE);

        hideEffects();
        hideFragment(_owner.getRecordingTimer());
        hideFragment(_owner.getConversationsList());
        setFilterPickerViewVisible(false);
        hideFragment(_owner.getRecipientPicker());
        setStatusBarVisible(true);
        ActivityUtils.setActionBarVisible(_owner, true);
        _owner.getSupportActionBar().setTitle("GIF");
        setBackVisible(MainApplication.getInstance().getFlow().isVideoKik());
        hideRecorder();
        hidePlayer();
        setViewVisible(_owner.getGifPlayerId(), true);
        setViewVisible(_owner.getGifSwitchId(), false);
        setViewVisible(_owner.getCLBack(), false);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);
        _owner.showBlackBars();

        if (_owner.getSelectedConversation() != null && !_owner.getSelectedConversation().isTestBot()) {
            Analytics.videoPlay(_owner.getPlayingVideoMessage().getVideo(ModelGet.QUERY), !_owner.getPlayingVideoMessage().isViewed(), _owner.getSelectedConversation().isGroup());
        }

        if (_owner.getFlow().isCleo()) {
            ActivityUtils.setActionBarVisible(_owner, false);
        } else {
            _owner.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
            _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_gradient));
        }

        // Load the exported GIF into the GIF player view
        String filename = FileUtils.getFilenameFromKey(_owner.getPlayingVideoMessage().getVideo(ModelGet.CACHED).getKey() + MessageType.GIF._fileExtension);
        // The file sits in the public external storage directory for GIF exports, named by
        // FileUtils.getFilenameFromKey from the cached video's key followed by the GIF extension.
        File gifDirectory = Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory);
        File gifFile = new File(gifDirectory, filename);
        // The cast assumes the owner's GIF player id refers to a GifImageView.
        GifImageView gifImage = (GifImageView) _owner.findViewById(_owner.getGifPlayerId());

        // GifDrawable throws IOException when the file cannot be opened; the failure is only
        // logged and the view keeps whatever drawable it already had.
        try {
            gifImage.setImageDrawable(new GifDrawable(gifFile));
        } catch (IOException e) {
            Log.error("Failed to load GIF", e);
        }
    }

    /**
     * Keeps the screen on, shows the recording timer and marks the record button checked; which
     * controls accompany the recorder depends on the preview flag and the flow.
     */
    public void setRecording() {
        ActivityUtils.setKeepScreenOn(true);
        ActivityUtils.setActionBarVisible(_owner, false);
        hideFragment(_owner.getConversationsList());
        hideFragment(_owner.getRecipientPicker());
        setFilterPickerViewVisible(false);

        showFragment(R.id.activity_home_stub_timer, _owner.getRecordingTimer());
        // Flushed here, ahead of the later updateAvatar and reset calls on the timer fragment.
        _owner.getSupportFragmentManager().executePendingTransactions();
        hidePlayer();
        showRecorder();
        _owner.getConversationRecordButton().setChecked(true);

        // In preview, VideoKik shows the record-and-send controls with their recording prompt
        // while other flows hide them; outside preview the messages list stays visible.
        if (_previewBeforeSend) {
            hideMessages();
            if (_owner.getFlow().isVideoKik()) {
                showFragment(R.id.activity_home_stub_record_and_send_controls, _owner.getRecordAndSendControls());
                _owner.getRecordAndSendControls().showRecordingPrompt();
            } else {
                hideFragment(_owner.getRecordAndSendControls());
            }
        } else {
            showMessages();
            hideFragment(_owner.getRecordAndSendControls());
        }

        // The messages fragment may not exist, for example when no conversation was opened, so its
        // invite prompt is hidden only when it does.
        if (_owner.getMessages() != null) {
            _owner.getMessages().setInvitePromptVisible(false);
        }

        setViewVisible(_owner.getGifPlayerId(), false);
        setViewVisible(_owner.getGifSwitchId(), false);
        setViewVisible(_owner.getCLBack(), false);
        setViewVisible(_owner.getExpandedExportControls(), false);
        setViewVisible(_owner.getExportButton(), true);
        // Receives the selected conversation, which is null after setRecordAndSend cleared it.
        _owner.getRecordingTimer().updateAvatar(_owner.getSelectedConversation());
        _owner.getRecordingTimer().reset();
        showEffects();

        if (_owner.getFlow().isCleo()) {
            ActivityUtils.setActionBarVisible(_owner, false);
        } else {
            _owner.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up);
            _owner.getSupportActionBar().setBackgroundDrawable(_owner.getResources().getDrawable(R.drawable.bg_action_bar_gradient));
        }
    }

    private void setStatusBarVisible(boolean visible) {
        View decorView = _owner.getWindow().getDecorView();
        if (visible) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void showAppTitle() {
        _owner.getSupportActionBar().setTitle(MainApplication.getInstance().getAppTitle());
    }
    /**
     * Null fragments are ignored. The transaction is committed even when the fragment is already
     * hidden, and it applies only when the queue is flushed.
     */
    private void hideFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = _owner.getSupportFragmentManager().beginTransaction();
            if (!fragment.isHidden()) {
                ft.hide(fragment);
            }
            ft.commit();
        }
    }
    /**
     * Adds the fragment to the given container the first time it is needed and shows it if hidden;
     * once added, the container argument has no effect.
     */
    private void showFragment(int container, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = _owner.getSupportFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                ft.add(container, fragment);
            }
            if (fragment.isHidden()) {
                ft.show(fragment);
            }
            ft.commit();
        }
    }
    private void hidePlayer() {
        hideFragment(_owner.getPlayer());
    }
    private void showPlayer() {
        showFragment(R.id.activity_home_stub_player, _owner.getPlayer());
    }
    /**
     * Shows the effects panel. Doodle and caption toggles appear only when the preview renderer
     * supports video effects and the flow enables each; the flip button is updated only while the
     * recorder fragment is attached.
     */
    private void showEffects() {
        setViewVisible(R.id.activity_home_effects, true);

        if (CameraPreviewRenderer.isVideoEffectsSupported()) {
            if (_owner.getFlow().supportsDoodle()) {
                setViewVisible(R.id.activity_home_doodle_toggle_btn, true);
            } else {
                setViewVisible(R.id.activity_home_doodle_toggle_btn, false);
            }
            if (_owner.getFlow().supportsCaptions()) {
                setViewVisible(R.id.activity_home_caption_toggle_btn, true);
            } else {
                setViewVisible(R.id.activity_home_caption_toggle_btn, false);
            }
        } else {
            setViewVisible(R.id.activity_home_doodle_toggle_btn, false);
            setViewVisible(R.id.activity_home_caption_toggle_btn, false);
        }

        if(_owner.getRecorder().isAdded()){
            boolean supportsFlip = _owner.getRecorder().isFlipSupported();
            setViewVisible(R.id.fragment_recorder_controls_flip_button, supportsFlip);
        }

        // Outside preview the voice filter panel is reset on each call: expanded and checked for a
        // test-bot conversation with no messages, collapsed and unchecked otherwise, then the
        // voice effects are refreshed to match.
        if (_owner.getFlow().supportsAudioEffects() && !_owner.getFlow().isFliplip()) {
            setViewVisible(R.id.activity_home_voice_filter_toggle_btn, true);
            if ( ! isPreviewBeforeSend() ) {
                if (_owner.getSelectedConversation() != null && _owner.getSelectedConversation().isTestBot() && _owner.getSelectedConversation().getMessagesCount() == 0) {
                    _owner.getVoiceFilterControls().setExpanded(true);
                    ((ToggleButton)_owner.findViewById(R.id.activity_home_voice_filter_toggle_btn) ).setChecked(true);
                    _owner.refreshVoiceEffects();
                } else {
                    _owner.getVoiceFilterControls().setExpanded(false);
                    ((ToggleButton)_owner.findViewById(R.id.activity_home_voice_filter_toggle_btn) ).setChecked(false);
                    _owner.refreshVoiceEffects();
                }
            }
        } else {
            setViewVisible(R.id.activity_home_voice_filter_toggle_btn, false);
        }
    }
    /**
     * Also hides the flip and flash buttons; showEffects shows the flip button again but not the
     * flash button.
     */
    private void hideEffects() {
        setViewVisible(R.id.fragment_recorder_controls_flip_button, false);
        setViewVisible(R.id.fragment_recorder_controls_flash_button, false);
        setViewVisible(R.id.activity_home_effects, false);
    }
    private void showMessages() {
        _owner.getSelectedConversation();

        showFragment(R.id.activity_home_stub_messages, _owner.getMessages());
    }
    private void hideMessages() {
        hideFragment(_owner.getMessages());
    }
    private void showRecorder() {
        showFragment(R.id.activity_home_stub_recorder, _owner.getRecorder());
    }
    private void hideRecorder() {
        hideFragment(_owner.getRecorder());
    }

    /**
     * Enables both the title and the custom view in the action bar and lets the owner fill them
     * for the selected conversation, including group details.
     */
    private void showCollapsedConversationBar() {
        _owner.updateTitleBarForConversation();
        _owner.getSupportActionBar().setDisplayShowTitleEnabled(true);
        _owner.getSupportActionBar().setDisplayShowCustomEnabled(true);
        _owner.updateBarForGroup();
        ActivityUtils.setActionBarVisible(_owner, true);
    }
    /**
     * The three action-bar flags are always switched together so the up arrow and home button
     * appear and disappear as one.
     */
    private void setBackVisible(boolean visible){
        _owner.getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        _owner.getSupportActionBar().setDisplayShowHomeEnabled(visible);
        _owner.getSupportActionBar().setHomeButtonEnabled(visible);
    }
    /**
     * A new timer view is built on each entry to playback and replaces the previous custom view;
     * only VideoKik makes it clickable.
     */
    private void showPlaybackScrubber() {
        PlaybackTimerView playbackTimerView = new PlaybackTimerView(_owner, _owner.getSelectedConversation(), this, _owner.getFlow());
        if (_owner.getFlow().isVideoKik()) {
            playbackTimerView.setOnClickListener(new PlaybackTimerClickListener(this));
        }
        _owner.getSupportActionBar().setCustomView(playbackTimerView);
        _owner.getSupportActionBar().setDisplayShowTitleEnabled(false);
        _owner.getSupportActionBar().setDisplayShowCustomEnabled(true);
        ActivityUtils.setActionBarVisible(_owner, true);
    }

    /**
     * Ids of zero or below are skipped, as are ids with no view in the current layout; hidden
     * views use GONE, so they give up their layout space.
     */
    private void setViewVisible(int viewId, boolean visible) {
        if (viewId > 0) {
            View view = _owner.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * The picker's visibility is paired with its onResume and onPause, so it is active only while
     * shown.
     */
    private void setFilterPickerViewVisible(boolean visible) {
        FilterPickerView filterPickerView = (FilterPickerView)_owner.findViewById(R.id.activity_home_filter_picker);
        if (filterPickerView != null) {
            if (visible) {
                filterPickerView.setVisibility(View.VISIBLE);
                filterPickerView.onResume();
            } else {
                filterPickerView.setVisibility(View.GONE);
                filterPickerView.onPause();
            }
        }
    }
}
