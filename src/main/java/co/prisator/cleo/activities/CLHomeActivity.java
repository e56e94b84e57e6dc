/*
 * Drives the home camera screen for a variant that records either talking videos or square GIFs,
 * adding its own controls to the shared HomeActivity. A switch sets _gifMode, which animates black
 * bars to frame a square preview and changes the record button's label. Recording starts on a long
 * press and stops on release or on a tap. When a recording finishes in GIF mode, the video file is
 * converted into a GIF on a background task before GIF playback is shown; the export buttons then
 * save or share that GIF, while video mode leaves most of that work to the base class. Several
 * methods rely on the GIF and video files being named from the same video key.
 */
package co.prisator.cleo.activities;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.prisator.cleo.R;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.activities.WebViewActivity;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.OnboardingManager;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.ui.UIConfiguration;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.utils.EmailUtils;
import co.prisator.marcopolo.frontend.utils.MessageType;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;
import co.prisator.marcopolo.frontend.views.FilterPickerView;

import com.facebook.AppEventsLogger;
import com.facebook.messenger.sdk.ShareToMessengerParams;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides hooks that HomeActivity calls, such as recorder and playback callbacks, export, layout
 * and view IDs; shared fields such as _recorder, _uiManager and _playingVideoMessage are inherited
 * from the base class.
 */
public class CLHomeActivity extends HomeActivity {


    private static final Logger Log = LoggerFactory.getLogger(CLHomeActivity.class);
    /**
     * True only between the long press that starts a recording and the finger lifting; the touch
     * listener uses it so that release stops only recordings started this way.
     */
    boolean _pushToRecordMode;
    /**
     * Chooses GIF over video for recording, export and sharing; it is written by the GIF switch
     * and by a resend result, and read through isGifMode().
     */
    boolean _gifMode;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("initialize - setting up controls");

        // The picker renders with the recorder's preview renderer, so _recorder must already exist
        // once super.onCreate has returned.
        FilterPickerView fpv = (FilterPickerView) findViewById(R.id.activity_home_filter_picker);
        fpv.initRenderer(_recorder.getPreviewRenderer());

        fpv.setOnFilterSelectedListener(new FilterPickerView.OnFilterSelectedListener() {
            @Override
            public void filterSelected(CameraPreviewRenderer.Filter selected) {
                // Picking a filter applies it to the recorder and returns the screen to the
                // record-and-send configuration.
                getRecorder().setFilter(selected);
                _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
            }
        });


        final Switch gifSwitch = (Switch) findViewById(R.id.activity_cl_home_gif_switch_button);
        gifSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
                TextView photo = (TextView) findViewById(R.id.activity_home_gif_switch_photo);
                TextView video = (TextView) findViewById(R.id.activity_home_gif_switch_video);
                final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.activity_home_record);
                _gifMode = checked;
                // GIF mode pairs the photo label with square framing; video mode pairs the video
                // label with the full preview.
                if (checked) {
                    photo.setVisibility(View.VISIBLE);
                    video.setVisibility(View.GONE);
                    toggleButton.setTextOff(getString(R.string.cl_gif));
                    switchToSquareRecorder();
                }
                else {
                    photo.setVisibility(View.GONE);
                    video.setVisibility(View.VISIBLE);
                    toggleButton.setTextOff(getString(R.string.cl_talk));
                    switchToFullRecorder();
                }
                // redraws the button with its new off label
                toggleButton.setChecked(toggleButton.isChecked());
            }
        });

        // The whole switch container acts as a larger tap target; flipping the Switch fires the
        // listener above, so both paths share the same mode change.
        findViewById(R.id.activity_cl_home_gif_switch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        gifSwitch.setChecked(!gifSwitch.isChecked());
                    }
                });

        findViewById(R.id.activity_cl_home_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });

        View gifPlayer = findViewById(R.id.activity_home_gif_player);
        ViewGroup.LayoutParams lp = gifPlayer.getLayoutParams();
        // Makes the GIF player as tall as the screen is wide, giving a square area; on a 1080x1920
        // display the player becomes 1080 pixels high.
        lp.height = MainApplication.getInstance().getDisplaySize().x;
        gifPlayer.setLayoutParams(lp);


        // This anonymous subclass lets a tap stop a running recording, which the base listener
        // alone would never do.
        getConversationRecordButton().setOnClickListener(new RecordButtonOnClickListener() {
            @Override
            public boolean canClickWhenRecording() {
                return true;
            } // can click to stop if in tap mode
        });
        // The long press starts recording and the touch listener stops it on release; together
        // with the click listener they form the push-to-record gesture.
        getConversationRecordButton().setOnLongClickListener(new RecordButtonOnLongClickListener());
        getConversationRecordButton().setOnTouchListener(new RecordButtonOnTouchListener());

        // Each export button below marks the message as exported and collapses the expanded
        // options back to the single export button before acting.
        findViewById(R.id.activity_home_export_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getRecordAndSendControls().setExported();
                findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_record_and_send_export).setVisibility(View.VISIBLE);
                // GIFs go through this class's sendToMessenger with the Instagram package
                // constant; videos use the helper with the current video filter name.
                if (_gifMode)
                {
                    sendToMessenger(getRecordAndSendControls().getMessage(), MainApplication.PACKAGE_INSTAGRAM);
                }
                else
                {
                    MessengerUtils.sendToInstagram(getRecordAndSendControls().getMessage(), CLHomeActivity.this, _recorder.getVideoFilterName());
                }
            }
        });

        findViewById(R.id.activity_home_export_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getRecordAndSendControls().setExported();
                findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_record_and_send_export).setVisibility(View.VISIBLE);
                sendToMessenger(getRecordAndSendControls().getMessage(), MainApplication.PACKAGE_FACEBOOK);
            }
        });

        findViewById(R.id.activity_home_export_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getRecordAndSendControls().setExported();
                findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_record_and_send_export).setVisibility(View.VISIBLE);
                // either gif or video
                exportToGallery(getRecordAndSendControls().getMessage());
            }
        });

        // Closing only collapses the options; the message is not marked as exported.
        findViewById(R.id.activity_home_export_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.GONE);
                findViewById(R.id.fragment_record_and_send_export).setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.debug("initialize - logging FB activateApp");
        try {
            // Facebook app-event activation is wrapped so that an SDK exception is logged and does
            // not interrupt the resume.
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.error("Expection in AppEventsLogger.activateApp: ", e);
        }

        Log.debug("initialize - resuming filter picker");
        FilterPickerView fpv = (FilterPickerView) findViewById(R.id.activity_home_filter_picker);
        // The picker is resumed only when visible, matching the visibility check in onPause.
        if (fpv.getVisibility() == View.VISIBLE)
        {
            fpv.onResume();
        }

        Log.debug("initialize - resumed");
    }

    @Override
    protected void onPause() {
        // Pauses the picker and deactivates app events before super.onPause, the reverse of
        // onResume's order.
        FilterPickerView fpv = (FilterPickerView) findViewById(R.id.activity_home_filter_picker);
        if (fpv.getVisibility() == View.VISIBLE)
        {
            fpv.onPause();
        }
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            Log.error("Expection in AppEventsLogger.deactivateApp: ", e);
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each prepare, so repeated calls don't stack
        // items.
        menu.clear();
        getMenuInflater().inflate(R.menu.cl_menu_home, menu);
        getFlow().addFeatureMenuItems(menu, HomeActivity.class);
        // Camera flip is offered only while the filter picker configuration is showing.
        if (_uiManager.getCurrent() != UIConfiguration.PICK_FILTER) {
            menu.findItem(R.id.activity_cl_flip).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every branch that handles an item falls through to return true, even the home branch
        // when it does nothing; unknown items go to the base class.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // only handle it when the home display option is set
            if ((getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0) {
                onBackPressed();
            }
        } else if (itemId == R.id.activity_cl_flip) {
            handleFlipCamera(null);
        } else if (itemId == R.id.activity_cl_home_help_action) { // help
            EmailUtils.sendSupportEmailWithVideoDetails(this);
        } else if (itemId == R.id.activity_cl_home_suggest_action) { // suggestion
            EmailUtils.sendEmail(this, new String[] {MainApplication.getInstance().getNewFeatureEmailAddress() },
                    MainApplication.getInstance().getNewFeatureEmailSubject(), "");
        } else if (itemId == R.id.activity_cl_home_faq_action) { // FAQ
            Intent intent = new Intent(this, WebViewActivity.class);
            // Opens the FAQ page inside the app's web view, which receives the address through the
            // URL_PARAM extra.
            intent.putExtra("URL_PARAM", "http://vendor.example/help/tips.html");
            startActivity(intent);
        } else if (itemId == R.id.activity_cl_resend) { // resend
            resendLocalVideos(getString(R.string.cl_resend));
        } else if (itemId == R.id.activity_fl_home_cleo_promotion) {
            // Google Play store promotion item click handler
            Intent promotionIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=co.prisator.fliplip"));
            startActivity(promotionIntent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPlaybackFailed(final Video video) {
        // Reuses the stop handling, which either replays or shows the replay button, and then
        // returns to record-and-send as the final step.
        onPlaybackStopped(video);
        _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
    }

    @Override
    public void onPlaybackStopped(final Video video) {
        // Replays when a single replay was requested, or when the flow loops playback during
        // preview-before-send; clearing _replayAfterStop makes a requested replay happen only
        // once.
        if (_replayAfterStop || (getFlow().loopPlayback() && _uiManager.isPreviewBeforeSend())) {
            // Never show stopped message if a repeat is supposed to happen.
            _replayAfterStop = false;
            getPlayer().replay(true);
        } else if (_uiManager.isInMode(UIConfiguration.PLAYBACK)) {
            // Without a replay, only the playback configuration shows the replay button, and the
            // message is cleared so it no longer counts as playing.
            _playingVideoMessage = null;
            findViewById(R.id.activity_home_replay).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRecorderFailedRecording(final Video video) {
        _uiManager.setConfiguration(UIConfiguration.RECORD_AND_SEND);
    }

    @Override
    public void onRecorderStoppedRecording(final Message message, boolean success,
                                           long durationMillis, boolean isFirstVideo)
    {
        // An unsuccessful stop leaves the screen as it is; onRecorderFailedRecording handles the
        // failure callback separately.
        if (success) {
            Video recordedVideo = message.getVideo(ModelGet.QUERY);
            String videoFilterName = _recorder.getVideoFilterName();
            VoiceFilterProfile voiceFilter = VideoPlayer.getVoiceFilter();
            String voiceFilterName = voiceFilter == null ? null : voiceFilter.name();
            FlurryAnalytics.recordDone(videoFilterName, voiceFilterName, MainApplication.getInstance().isFbmReply(),
                    isGifMode(), recordedVideo.getDurationMs());
            // The message is stored in the send controls before any mode switch, so the export and
            // share handlers can read it later through getMessage().
            getRecordAndSendControls().setMessage(message, false);
            if (isGifMode()) {
                final ProgressDialog progressDialog = new ProgressDialog(CLHomeActivity.this);
                progressDialog.setMessage(getString(R.string.common_working));
                progressDialog.show();

                // Both paths are derived from the video key plus each type's extension and export
                // directory; exportToGallery and sendToMessenger rebuild the same GIF path, so the
                // names must stay in step.
                String videoFileName = FileUtils.getFilenameFromKey(recordedVideo.getKey() + MessageType.VIDEO._fileExtension);
                final File videoFile = new File(Environment.getExternalStoragePublicDirectory(MessageType.VIDEO._exportDirectory), videoFileName);

                String gifFileName = FileUtils.getFilenameFromKey(recordedVideo.getKey() + MessageType.GIF._fileExtension);
                final File gifFile = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), gifFileName);

                new SimpleAsyncTask() {
                    @Override
                    protected void doInBackground() {
                        // Runs off the main thread because it converts the recorded video file
                        // into a GIF file; the numeric arguments are passed through to the image
                        // helper unchanged.
                        ImageUtils.extractGif(videoFile, gifFile, 300, CropType.SQUARE, 30000, 1);
                    }

                    /**
                     * NOTE: THIS CODE BLOCK IS BEING EXECUTED IN THE MAIN THREAD
                     */
                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();
                        progressDialog.dismiss();
                        // GIF playback is configured only after the background conversion has
                        // returned, so the GIF file is written before the player is shown.
                        _playingVideoMessage = message;
                        _uiManager.setConfiguration(UIConfiguration.PLAYBACK_GIF);
                    }
                }.execute();

            }
            else {
                // switch to playback only while a recording is in progress
                if (_uiManager.isInMode(UIConfiguration.RECORDING)) {
                    _playingVideoMessage = message;
                    _uiManager.setConfiguration(UIConfiguration.PLAYBACK);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A resend pick returns the chosen id under SELECTED; the message's type then decides the
        // mode, so later export and sharing take the matching path.
        if (requestCode == REQUEST_RESEND_VIDEO
                && resultCode == RESULT_OK) {
            String conversationId = intent.getStringExtra("SELECTED");

            Message message = Message.get(conversationId);
            if (isGif(message)) {
                _gifMode = true;
            }
            else {
                _gifMode = false;
            }
        }
    }

    @Override
    public boolean isGifMode() {
        return _gifMode;
    }

    final void switchToSquareRecorder() {
        Point size = MainApplication.getInstance().getDisplaySize();
        // Each bar takes half of the height left over after a square as wide as the screen; on a
        // 1080x1920 display that is (1920 - 1080) / 2 = 420 pixels at the top and at the bottom,
        // leaving a 1080-pixel square between them.
        int barHeight = (size.y - size.x) / 2;
        animateBlackBars(0, barHeight);
    }

    final void switchToFullRecorder() {
        Point size = MainApplication.getInstance().getDisplaySize();
        int barHeight = (size.y - size.x) / 2;
        // Animates the same bars from that height back to 0 to reveal the full preview.
        animateBlackBars(barHeight, 0);
    }

    private void animateBlackBars(final int start, final int end) {
        final View top = findViewById(R.id.activity_home_black_bar_top);
        final View bottom = findViewById(R.id.activity_home_black_bar_bottom);

        // Animates both bars together over 250 ms, applying each frame's value as the height of
        // both so the top and bottom bars stay equal.
        ValueAnimator vAnimator = ValueAnimator.ofInt(start, end);
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = top.getLayoutParams();
                layoutParams.height = val;
                top.setLayoutParams(layoutParams);
                top.requestLayout();
                layoutParams = bottom.getLayoutParams();
                layoutParams.height = val;
                bottom.setLayoutParams(layoutParams);
                bottom.requestLayout();
            }
        });
        vAnimator.setDuration(250);
        vAnimator.start();
    }

    /**
     * Sets both bars at once without animation; showBlackBars and hideBlackBars use it.
     */
    private void setBlackBarHeight(final int height) {
        final View top = findViewById(R.id.activity_home_black_bar_top);
        final View bottom = findViewById(R.id.activity_home_black_bar_bottom);
        ViewGroup.LayoutParams layoutParams = top.getLayoutParams();
        layoutParams.height = height;
        top.setLayoutParams(layoutParams);
        top.requestLayout();
        layoutParams = bottom.getLayoutParams();
        layoutParams.height = height;
        bottom.setLayoutParams(layoutParams);
        bottom.requestLayout();
    }


    @Override
    public void onExport(final Message message) {
        // Expands the options panel and hides the export button with INVISIBLE, which keeps its
        // space in the layout; the export button handlers reverse this.
        findViewById(R.id.activity_home_export_expanded_container).setVisibility(View.VISIBLE);
        findViewById(R.id.fragment_record_and_send_export).setVisibility(View.INVISIBLE);
    }

    @Override
    public void exportToGallery(final Message message) {

        // Only GIF mode is handled here; videos use the base class export.
        if (isGifMode()) {
            final Video video = message.getVideo(ModelGet.QUERY);
            final String fileName = FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension);
            final ProgressDialog dialog = new ProgressDialog(CLHomeActivity.this);
            dialog.setMessage(getString(R.string.common_working));
            dialog.show();
            new SimpleAsyncTask() {
                // Set only when every step in doInBackground completes without an exception; read
                // on the main thread to choose between the success and failure toasts.
                private boolean _exported;

                @Override
                protected void doInBackground() {
                    try {
                        File source = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), fileName);
                        // Without a watermark, the GIF created after recording is registered with
                        // the media library as it is.
                        File destination = source;
                        if (getFlow().addsWatermarkToExport()) {
                            // The watermarked copy goes to a separate file whose key ends in
                            // _exported, which leaves the original GIF untouched for sharing.
                            destination = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), FileUtils.getFilenameFromKey(video.getKey() + "_exported" + MessageType.GIF._fileExtension));
                            VideoConverterIntf videoConverter = Hbmx.videoConverter(source.getAbsolutePath(), destination.getAbsolutePath());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // keeps the watermark at its real pixel size
                            options.inScaled = false;
                            // The watermark is decoded from getWatermarkResource and passed with a
                            // third of its width and height; the last two numbers are passed to
                            // the converter as given.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getWatermarkResource(), options);
                            videoConverter.addWatermarkToAnimatedGif(ImageUtils.toImage(bitmap), bitmap.getWidth() / 3, bitmap.getHeight() / 3, 165, 270);
                        }
                        // Registers the resulting file, watermarked or not, with the media library
                        // so gallery apps can see it.
                        MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), destination);
                        _exported = true;
                    } catch (Exception ex) {
                        Log.error("Unable to export gif: ", ex);
                    }
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    dialog.dismiss();
                    if (_exported) {
                        // On success, the toast shows the export directory and the save is
                        // recorded with the current video and voice filter names.
                        Toast.makeText(CLHomeActivity.this, getString(R.string.files_exported) + "\n" + MessageType.GIF._exportDirectory, Toast.LENGTH_LONG).show();
                        String videoFilterProfile = _recorder.getVideoFilterName();
                        final VoiceFilterProfile voiceFilter = VideoPlayer.getVoiceFilter();
                        final String audioFilterProfile = (voiceFilter != null) ? voiceFilter.name() : null;
                        FlurryAnalytics.videoSave(videoFilterProfile, audioFilterProfile, isGifMode(), video.getDurationMs());
                    } else {
                        Toast.makeText(CLHomeActivity.this, R.string.unable_to_save_file, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        } else {
            super.exportToGallery(message);
        }
    }

    @Override
    public void sendToMessenger(final Message message, final String requestedPackage) {

        // Video mode with either a forced or a default Facebook Messenger send goes to the base
        // class; the code below shares the GIF file.
        if (!isGifMode() && (getFlow().forceSendToMessenger() || getFlow().getDefaultSendToMessenger() == Messenger.FBM)) {
            super.sendToMessenger(message, requestedPackage);
            return;
        }

        String videoFilterName = _recorder.getVideoFilterName();
        VoiceFilterProfile voiceFilter = VideoPlayer.getVoiceFilter();
        String voiceFilterName = voiceFilter == null ? null : voiceFilter.name();

        // A null package means no target app was chosen yet: the flow either forces a picker or
        // uses Facebook Messenger by default.
        if (requestedPackage == null) {
            if (getFlow().forceSendToMessenger()) {
                MessengerUtils.showMessengerAppPicker(getString(R.string.send_to_messenger_title),
                        null, MessageType.GIF, null, this,
                        new MessengerUtils.MessengerActionCallback(videoFilterName, voiceFilterName, message) {
                            @Override
                            protected void onMessengerActionComplete(final Messenger messenger, final String messengerType, final List<Message> messages) {
                                // The picker's choice re-enters this method with the chosen
                                // messenger type as the package, so the call takes the
                                // direct-share branch below.
                                sendToMessenger(message, messengerType);
                            }
                        });
            }
            else if (getFlow().getDefaultSendToMessenger() == Messenger.FBM) {
                // When answering a Messenger reply, the GIF goes back to Messenger through the SDK
                // instead of a fresh share.
                if ( MainApplication.getInstance().isFbmReply()) {
                    // A CACHED lookup can return null, and in that case nothing is sent.
                    Video video = message.getVideo(ModelGet.CACHED);
                    if (video != null) {

                        File destinationDirectory = Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory);
                        File source = new File(destinationDirectory, FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension));
                        // The GIF path is inserted into the MediaStore images table and passed to
                        // the media library update before the share is finished.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, source.getPath());
                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), source);
                        Uri uri = Uri.fromFile(source);


                        if (getRecordAndSendControls().isResend()) {
                            FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
                        } else {
                            FlurryAnalytics.videoSend(videoFilterName, voiceFilterName, MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
                        }

                        // The activity's intent is swapped for the stored reply intent only for
                        // the SDK call and restored right after, so the rest of the activity keeps
                        // its own intent.
                        Intent restoreIntent = getIntent();
                        setIntent(MainApplication.getInstance().getFbmReplyIntent());
                        com.facebook.messenger.sdk.MessengerUtils.finishShareToMessenger(this, ShareToMessengerParams.newBuilder(uri, MessageType.GIF._mimeType).build());
                        setIntent(restoreIntent);
                    }
                }
                else {
                    // Outside a reply, the helper sends the GIF to Facebook Messenger; the
                    // callback only logs that the action completed.
                    MessengerUtils.sendToFBM(message, MessageType.GIF, this, VideoPlayer.getVoiceFilter(),
                            new MessengerUtils.MessengerActionCallback(videoFilterName, voiceFilterName, message) {
                                @Override
                                protected void onMessengerActionComplete(final Messenger messenger, final String messengerType, final List<Message> messages) {
                                    Log.debug("onMessengerActionComplete");
                                }
                            });
                }
            }
        } else {
            // shares the GIF to the requested app
            final Video video = message.getVideo(ModelGet.QUERY);
            video.waitForThumbUploadComplete();
            final File file = new File(Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory), FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getPath());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            final Uri fromFile = Uri.fromFile(file);
            // An ACTION_SEND intent pinned to the requested package carries the GIF file URI as
            // EXTRA_STREAM with the GIF MIME type, plus an sms_body text.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(requestedPackage);
            intent.putExtra("sms_body", "Video for you");
            intent.putExtra(Intent.EXTRA_STREAM, fromFile);
            intent.setType(MessageType.GIF._mimeType);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.warn("Failed to start messenger", e);
                MessengerUtils.openPlayStore(this, requestedPackage);
                return;
            }
            // Resends and first sends are logged through different analytics calls; only the first
            // send includes the filter names.
            if (getRecordAndSendControls().isResend()) {
                FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
            }
            else {
                FlurryAnalytics.videoSend(videoFilterName, voiceFilterName, MainApplication.getInstance().isFbmReply(), true, video.getDurationMs());
            }
        }
    }

    @Override
    public void updateTitleBarForConversation() {
        // clear the title; no conversation details are shown
        getSupportActionBar().setTitle("");
    }

    /*
     * Shows the welcome overlay when resuming from the welcome screen, otherwise the splash screen,
     * until the camera has drawn its first frame.
     */
    @Override
    protected void showInitializingCamera() {
        FrameLayout splashScreen = (FrameLayout) findViewById(R.id.home_activity_loading_camera);
        // Old content is removed on each call so repeated calls don't stack the welcome and splash
        // layouts.
        splashScreen.removeAllViews();
        if ((getIntent() != null) && getIntent().getBooleanExtra("RESUME_FROM_WELCOME", false)) {
            View root = getLayoutInflater().inflate(R.layout.cl_activity_welcome, splashScreen, true);
            root.findViewById(R.id.welcome_progress).setVisibility(View.VISIBLE);
            root.findViewById(R.id.cl_activity_welcome_get_started).setBackgroundColor(getResources().getColor(R.color.welcome_bg_disabled));
            // The flag is reset on the intent so the welcome overlay appears only once; later
            // calls show the plain splash.
            getIntent().putExtra("RESUME_FROM_WELCOME", false);
        } else {
            getLayoutInflater().inflate(R.layout.cl_activity_splash, splashScreen, true);
        }
        splashScreen.setVisibility(View.VISIBLE);
        ActivityUtils.setActionBarVisible(this, false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null || TextUtils.isEmpty(intent.getAction()) ||
                        !"FIRST_FRAME_DRAWN".equals(intent.getAction())) {
                    return;
                }
                // The receiver unregisters itself on the first matching broadcast, so onboarding
                // is recorded and the overlay hidden once for each call to showInitializingCamera.
                ModelLibrary.getInstance().getModelBroadcastManager().unregisterReceiver(this);
                recordOnboardingCompleted();
                CLHomeActivity.this.hideInitializingCamera();
            }
        };
        ModelLibrary.getInstance().getModelBroadcastManager()
                .registerReceiver(receiver, "FIRST_FRAME_DRAWN");
    }

    @Override
    protected void hideInitializingCamera() {
        // Undoes showInitializingCamera: the action bar comes back and the loading container is
        // hidden.
        ActivityUtils.setActionBarVisible(this, true);
        findViewById(R.id.home_activity_loading_camera).setVisibility(View.GONE);
    }

    @Override
    protected int getWatermarkResource() {
        // exportToGallery decodes this resource when it adds the watermark to an exported GIF.
        return R.raw.cl_watermark;
    }


    @Override
    protected int getLayout() {
        return R.layout.cl_activity_home;
    }

    @Override
    public void handleReplay(final View view) {
        // These handle methods only forward to the base class, keeping them public on this
        // activity.
        super.handleReplay(view);
    }

    @Override
    public void handleRatingPrompt(final View view) {
        super.handleRatingPrompt(view);
    }

    @Override
    public void handleHideRatingPrompt(final View view) {
        super.handleHideRatingPrompt(view);
    }

    @Override
    public void handleAddNewFriends(final View view) {
        super.handleAddNewFriends(view);
    }

    @Override
    public void handleToggleFlash(final View view) {
        super.handleToggleFlash(view);
    }

    @Override
    public void handleFlipCamera(final View view) {
        super.handleFlipCamera(view);
    }

    @Override
    public int getGifSwitchId() {
        // These getters hand this layout's view IDs to the base class, so base-class code can find
        // the GIF switch, back button, GIF player and export controls.
        return R.id.activity_cl_home_gif_switch;
    }

    @Override
    public int getCLBack() {
        return R.id.activity_cl_home_back;
    }

    @Override
    public int getGifPlayerId() {
        return R.id.activity_home_gif_player;
    }

    @Override
    public int getExpandedExportControls() {
        return R.id.activity_home_export_expanded_container;
    }

    @Override
    public int getExportButton() {
        return R.id.fragment_record_and_send_export;
    }

    @Override
    public void showBlackBars() {
        // Sets the square-framing bar height at once, using the same (height - width) / 2 as the
        // animated switch.
        Point size = MainApplication.getInstance().getDisplaySize();
        int barHeight = (size.y - size.x) / 2;
        setBlackBarHeight(barHeight);
    }

    @Override
    public void hideBlackBars() {
        setBlackBarHeight(0);
    }

    /**
     * By default a tap never starts recording: the record button is unchecked again and a hint
     * above it asks the user to hold. A subclass that returns true from canClickWhenRecording lets
     * a tap stop a running recording.
     */
    class RecordButtonOnClickListener implements View.OnClickListener {
        public boolean canClickWhenRecording() {
            return false;
        }

        @Override
        public void onClick(final View view) {
            if (canClickWhenRecording() && _uiManager.isInMode(UIConfiguration.RECORDING)) {
                stopRecording();
                return;
            }
            // recording starts from a long press: undo the tap's check and ask the user to hold
            getConversationRecordButton().setChecked(false);
            _onboardingManager.show(OnboardingManager.Location.ABOVE_RECORD, R.string.cl_hold_to_record);
        }
    }

    class RecordButtonOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(final View view) {
            // Recording starts only from record-and-send; returning false elsewhere leaves the
            // press to normal click handling.
            if (_uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
                // The button is disabled while push-to-record runs, and _pushToRecordMode marks
                // that releasing the finger should stop the recording.
                getConversationRecordButton().setEnabled(false);
                _pushToRecordMode = true;
                startRecording(isGifMode(), true, _pushToRecordMode);
                return true;
            }
            return false;
        }
    }

    class RecordButtonOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // Release stops only a push-to-record recording still in the RECORDING configuration;
            // the flag is cleared first, so a later ACTION_UP does nothing. Returning false leaves
            // the event to the button's own click and long-press handling.
            if (_pushToRecordMode && motionEvent.getAction() == MotionEvent.ACTION_UP && _uiManager.isInMode(UIConfiguration.RECORDING)) {
                _pushToRecordMode = false;
                stopRecording();
            }
            return false;
        }
    }
}
