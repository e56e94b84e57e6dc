/*
 * Collects app events and user traits and forwards them to up to three Mixpanel instances: a main
 * one, a web one and a videos one. The static event methods reach the lazily created singleton
 * through getInstance, build a property map and pass it to private track, trackOnce or
 * identifyAndTrack helpers, and these silently drop work while the matching Mixpanel field is
 * still null. initialize must therefore run before anything is recorded. Preferences hold the
 * once-only flags and a LAST_OPEN_SESSION marker, which appOpen, appClose, crashDetected and
 * checkForCleanShutdown read and write in turn. Most people-profile updates, and the whole videos
 * instance, are limited to non-release builds.
 */
package co.prisator.marcopolo.backend.logging;

import android.app.Activity;
import android.content.Context;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.AnalyticsUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.backend.video.codec.CodecOption;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;

import com.crashlytics.android.CrashlyticsListener;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class Analytics implements CrashlyticsListener {

    @SuppressWarnings("UnusedDeclaration")
    private final static Logger Log = LoggerFactory.getLogger(Analytics.class);

    /**
     * Created on first use by the synchronized getInstance and never cleared, so every static
     * event method shares this one object and its Mixpanel fields.
     */
    private static Analytics _instance;

    /**
     * Hold off on referencing these until initialiaze is called.
     */
    private MixpanelAPI _mixpanel;

    /**
     * Only web-scoped calls use this instance. identifyAndTrackWeb locks on it so that the
     * distinct ID one thread sets cannot be swapped by another thread before that thread's event
     * is sent.
     */
    private MixpanelAPI _mixpanelWeb;

    /**
     * Stays null in release builds because initialize never sets it there, so in those builds
     * identifyAndTrackVideos and the super-property registration skip it.
     */
    private MixpanelAPI _mixpanelVideos;

    /**
     * Each token gets its own MixpanelAPI.getInstance. Calling this again replaces the main and
     * web fields, and replaces the videos field only in non-release builds.
     */
    public void initialize(Context context,
                           String mixpanelToken,
                           String mixpanelWebToken,
                           String mixpanelVideosToken) {

        _mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
        _mixpanelWeb = MixpanelAPI.getInstance(context, mixpanelWebToken);

        // The videos instance is created only when the build is not a release build, and this is
        // the only place the field is assigned.
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            _mixpanelVideos = MixpanelAPI.getInstance(context, mixpanelVideosToken);
        }
    }

    public void showMixpanelSurveyIfAvailable(Activity activity) {
        // Surveys are shown only in non-release builds, and only after initialize has set the main
        // instance.
        if (!ModelLibrary.getInstance().isReleaseBuild() && _mixpanel != null)  {
            _mixpanel.getPeople().showSurveyIfAvailable(activity);
        }
    }

    /**
     * Crashlytics calls this on the launch after a crash. Passing false means crashDetected also
     * reports the previous session as a SHUTDOWN ERROR and moves LAST_OPEN_SESSION to the current
     * session ID.
     */
    @Override
    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
        crashDetected(false);
        FlurryAnalytics.crashDetected(false);
    }

    /**
     * Identify the current Mixpanel user
     *
     * @param userId the unique identifier of the curret user
     */
    public void identify(String userId) {

        // Only the main instance gets this ID. The web and videos instances are given their own
        // distinct IDs on each call to identifyAndTrackWeb or identifyAndTrackVideos.
        if (_mixpanel != null) {
            identify(_mixpanel, userId);

            Log.info("Set Mixpanel and Mixpanel people distinctID to {}", userId);
        }
    }

    /**
     * Set a trait for the current Mixpanel user
     *
     * @param traitName the name of the trait
     * @param traitValue the value of the trait
     */
    public void identifyTrait(String traitName, Object traitValue) {
        // People properties are never sent from release builds. Outside them, each call flushes
        // right away, so one trait update means one flush.
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            if (_mixpanel != null) {
                _mixpanel.getPeople().set(AnalyticsUtils.toJson(traitName, traitValue));
                _mixpanel.flush();

                Log.info("Set mixpanel people properties {} {}", traitName, traitValue);
            }
        }
    }

    /**
     * Set a date trait for the current Mixpanel user
     *
     * @param traitName the name of the trait
     * @param traitValue the date value of the trait
     */
    public void identifyTrait(String traitName, Date traitValue) {
        // The date is first turned into a string by AnalyticsUtils.dateString and then goes
        // through the Object overload, with the same release-build gate.
        identifyTrait(traitName, AnalyticsUtils.dateString(traitValue));
    }

    /**
     * Set multiple traits for the current Mixpanel user
     *
     * @param traits the traits to set
     */
    public void identifyTraits(Map traits) {
        // Sends the whole map as one people set, and only in non-release builds.
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            if (_mixpanel != null) {
                _mixpanel.getPeople().set(AnalyticsUtils.mapToJson(traits));
                _mixpanel.flush();

                Log.info("Set mixpanel people properties {}", traits);
            }
        }
    }

    /**
     * Set a trait for the current Mixpanel user, only if it is not already set
     *
     * @param traitName the name of the trait
     * @param traitValue the value of the trait
     */
    public void identifyTraitOnce(String traitName, Object traitValue) {
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            if (_mixpanel != null) {
                // setOnce leaves any value the profile already has, unlike the set in
                // identifyTrait.
                _mixpanel.getPeople().setOnce(AnalyticsUtils.toJson(traitName, traitValue));
                _mixpanel.flush();

                Log.info("Set mixpanel people properties once {} {}", traitName, traitValue);
            }

            identifyTraitsOnce(new HashMap<String, Object>() {{
                put(traitName, traitValue);
            }});
        }
    }

    /**
     * Set a date trait for the current Mixpanel user, only if it is not already set
     *
     * @param traitName the name of the trait
     * @param traitValue the date value of the trait
     */
    public void identifyTraitOnce(String traitName, Date traitValue) {
        // The date is turned into a string as in the Date overload of identifyTrait, then goes to
        // the Object overload of identifyTraitOnce.
        identifyTraitOnce(traitName, AnalyticsUtils.dateString(traitValue));
    }

    /**
     * Set multiple traits for the current Mixpanel user, only if one is not already set
     *
     * @param traits the traits to set
     */
    public void identifyTraitsOnce(Map traits) {
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            if (_mixpanel != null) {
                _mixpanel.getPeople().setOnce(AnalyticsUtils.mapToJson(traits));
                _mixpanel.flush();

                Log.info("Set mixpanel people properties once {}", traits);
            }
        }
    }

    public void registerSuperProperty(String key, Object value) {
        // One JSON object is built once and shared by all three instances. The call is not gated
        // by build type and does not flush, so the property simply attaches to later events on
        // each instance that is set up.
        JSONObject superProperty = AnalyticsUtils.toJson(key, value);
        if (_mixpanel != null) {
            _mixpanel.registerSuperProperties(superProperty);
            Log.info("Registering Mixpanel superproperties {}", superProperty);
        }

        if (_mixpanelWeb != null) {
            _mixpanelWeb.registerSuperProperties(superProperty);
            Log.info("Registering Mixpanel Web superproperties {}", superProperty);
        }

        if (_mixpanelVideos != null) {
            _mixpanelVideos.registerSuperProperties(superProperty);
            Log.info("Registering Mixpanel Videos superproperties {}", superProperty);
        }
    }

    /**
     * Same fan-out as registerSuperProperty, but an instance that already holds the key keeps its
     * old value.
     */
    public void registerSuperPropertyOnce(String key, Object value) {
        JSONObject superProperty = AnalyticsUtils.toJson(key, value);

        if (_mixpanel != null) {
            _mixpanel.registerSuperPropertiesOnce(superProperty);
            Log.info("Registering Mixpanel superproperties once {}", superProperty);
        }

        if (_mixpanelWeb != null) {
            _mixpanelWeb.registerSuperPropertiesOnce(superProperty);
            Log.info("Registering Mixpanel Web superproperties once {}", superProperty);
        }

        if (_mixpanelVideos != null) {
            _mixpanelVideos.registerSuperPropertiesOnce(superProperty);
            Log.info("Registering Mixpanel Videos superproperties once {}", superProperty);
        }
    }

    public void collectUsageProperties() {
        // The loop-closed flag is read once and used both for the traits and for the event, so the
        // two always agree.
        final boolean loopClosed = AnalyticsUtils.isLoopClosed();

        // identifyTraits does nothing in release builds, but the trackOnce below is not gated by
        // build type.
        identifyTraits(new UsageTraits(this, loopClosed));
        if (loopClosed) {
            getInstance().trackOnce("1ST LOOP CLOSED");
        }
    }

    /**
     * Overloaded private methods to abstract away testing vs release analytics
     */

    private void identify(MixpanelAPI mixpanel, String userId) {

        // The distinct ID for events is set in every build, while the people profile is linked
        // only in non-release builds.
        mixpanel.identify(userId);

        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            mixpanel.getPeople().identify(userId);
        }
    }

    /**
     * Has no null check. The only caller already holds the lock on a non-null videos instance.
     */
    private void registerSuperProperty(MixpanelAPI mixpanel, String key, Object value) {

        mixpanel.registerSuperProperties(AnalyticsUtils.toJson(key, value));
    }

    private void track(String event) {
        // The null data map goes on to AnalyticsUtils.mapToJson like any other map.
        track(event, null);
    }

    private void track(String event, Map data) {

        // Events are dropped without a message while initialize has not run. The flush in the
        // helper sends each event as soon as it is recorded.
        if (_mixpanel != null) {
            track(_mixpanel, event, data);
            Log.info("Track event {} with properties {}", event, data);
        }
    }

    /**
     * Variant for a single property, which is sent as a one-key JSON object through
     * AnalyticsUtils.toJson.
     */
    private void track(String event, String propertyName, Object propertyValue) {

        if (_mixpanel != null) {
            track(_mixpanel, event, propertyName, propertyValue);
            Log.info("Track event {} with properties {} {}", event, propertyName, propertyValue);
        }
    }

    /**
     * Helper with no null check, shared by the main, web and videos paths. Callers check the
     * instance before calling.
     */
    private void track(MixpanelAPI mixpanel, String event, Map data) {

        mixpanel.track(event, AnalyticsUtils.mapToJson(data));
        mixpanel.flush();
    }

    private void track(MixpanelAPI mixpanel, String event, String propertyName, Object propertyValue) {

        mixpanel.track(event, AnalyticsUtils.toJson(propertyName, propertyValue));
        mixpanel.flush();
    }

    /**
     * The key holds the event name, so trackOnce("FIRST OPEN") uses the flag
     * "Analytics-trackOnce-FIRST OPEN". The flag is written before track runs, whether or not the
     * main instance exists, so the event is never tried again once the flag is set.
     */
    private void trackOnce(String event) {
        Preferences prefs = Preferences.getInstance();
        String key = "Analytics-trackOnce-" + event;

        if (!prefs.getBoolean(key)) {
            prefs.setBoolean(key, true);
            track(event);
        }
    }

    private void identifyAndTrackWebOnce(String userId, String event) {
        identifyAndTrackWebOnce(userId, event, null);
    }

    /**
     * Uses its own key prefix, "Analytics-trackWebOnce-", so an event name can fire once here and
     * once more through trackOnce without the two flags clashing.
     */
    private void identifyAndTrackWebOnce(String userId, String event, Map data) {
        Preferences prefs = Preferences.getInstance();
        String key = "Analytics-trackWebOnce-" + event;

        if (!prefs.getBoolean(key)) {
            prefs.setBoolean(key, true);
            identifyAndTrackWeb(userId, event, data);
        }
    }

    private void identifyAndTrackWeb(String userId, String event, Map data) {

        if (_mixpanelWeb != null) {
            // Setting the identity and then tracking are done as one locked step, because both
            // work on the shared distinct ID of the web instance.
            synchronized (_mixpanelWeb) {
                identify(_mixpanelWeb, userId);
                Log.info("Set Mixpanel Web and Mixpanel Web people distinctID to {}", userId);

                track(_mixpanelWeb, event, data);
                Log.info("Track Web event {} with properties {}", event, data);
            }
        }
    }

    private void identifyAndTrackVideos(String videoId, String event, boolean isRecorder) {
        identifyAndTrackVideos(videoId, event, null, isRecorder);
    }

    /**
     * A null ID is logged and ignored, which is how the video methods below handle a null Video.
     * Videos from the recorder are never reported to this instance.
     */
    private void identifyAndTrackVideos(String videoId, String event, Map data, boolean isRecorder) {
        if (videoId == null) {
            Log.warn("identifyAndTrackVideos called with null Video");
            return;
        }

        if (_mixpanelVideos != null && !isRecorder) {
            synchronized (_mixpanelVideos) {
                identify(_mixpanelVideos, videoId);
                // Registers VideoID as a super property, so it stays attached to every later event
                // on this instance until another video replaces it.
                registerSuperProperty(_mixpanelVideos, "VideoID", videoId);
                Log.info("Set Mixpanel Videos and Mixpanel Videos people distinctID to {}", videoId);

                track(_mixpanelVideos, event, data);
                Log.info("Track Videos event {} with properties {}", event, data);
            }
        }
    }

    /**
     * Public analytic events
     *
     * Track every event you want to measure within this section.
     */

    public static void appOpenPush() {
        // Sent only to the main instance, with no properties.
        getInstance().track("APP OPEN PUSH");
    }

    public static void appOpen() {
        // The open count is kept in Preferences. For example, a stored 2 becomes 3 and is saved
        // before the AppOpenCount trait is sent.
        Preferences prefs = Preferences.getInstance();
        int appOpenCount = prefs.getInteger("APP_OPEN_COUNT") + 1;
        prefs.setInteger("APP_OPEN_COUNT", appOpenCount);
        // Stores the current session ID as the open marker. appClose overwrites it with
        // "SESSION_CLOSED", and checkForCleanShutdown treats any other value as a session that
        // never closed.
        prefs.setString("LAST_OPEN_SESSION", ModelLibrary.getInstance().getSessionID());
        File databasePath = MainApplication.getInstance().getDatabasePath("joya.db");

        // An existing "joya.db" database file marks an upgraded install. Such an install gets the
        // UpgradedFromAvk super property and the "UPGRADE FIRST OPEN" event in place of "FIRST
        // OPEN". Each of the two events is sent at most once.
        if (databasePath.exists()) {
            getInstance().registerSuperProperty("UpgradedFromAvk", true);
            getInstance().trackOnce("UPGRADE FIRST OPEN");
        } else {
            getInstance().trackOnce("FIRST OPEN");
        }
        getInstance().track("APP OPEN");
        getInstance().identifyTrait("AppOpenCount", appOpenCount);
        getInstance().identifyTrait("LastOpen", new Date());
        getInstance().collectUsageProperties();
    }

    public static void appClose() {
        // The closed marker is written in every build, but the close event and the usage traits
        // are sent only in non-release builds.
        Preferences.getInstance().setString("LAST_OPEN_SESSION", "SESSION_CLOSED");

        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            getInstance().track("APP CLOSE");
            getInstance().collectUsageProperties();
        }
    }

    /**
     * Must run before appOpen in a launch. Once appOpen stores the current session ID, the marker
     * is no longer "SESSION_CLOSED" and this would report a shutdown error. A null marker means no
     * session has been recorded, so nothing is sent.
     */
    public static void checkForCleanShutdown() {
        Preferences prefs = Preferences.getInstance();
        final String lastSessionID = prefs.getString("LAST_OPEN_SESSION");

        if (lastSessionID != null &&
                !lastSessionID.equals("SESSION_CLOSED")) {
            getInstance().track("SHUTDOWN ERROR", new MissingAppCloseProperties(lastSessionID));
        }
    }

    public static void groupLeave(List<User> members) {
        // The members are sent as a list of MemberProperties objects from getMembers, in the order
        // given.
        getInstance().track("GROUP LEAVE", "GroupMembers", getMembers(members));
    }

    public static void recordStart(Video video,
            boolean kik,
            boolean gif,
            boolean group) {

        getInstance().trackOnce("1ST RECORD START");
        // getVideoProperties always returns a new HashMap, even for a null video, so the flags can
        // be added to it directly.
        Map data = getVideoProperties(video, "Orientation", "Camera", "GroupMembers", "RecipientID");
        data.put("Kik", kik);
        data.put("GIF", gif);
        data.put("group", group);
        getInstance().track("RECORD START", data);
    }

    public static void newChatOpen() {
        getInstance().track("NEW CHAT OPEN");
    }

    public static void recordDone(Video video,
            long recordingInterval,
            boolean multipleStops,
            boolean drawing,
            boolean text,
            CameraPreviewRenderer.Filter filter,
            VoiceFilterProfile voiceFilterProfile,
            boolean kik) {

        Map data = getVideoProperties(video, "Orientation", "Camera", "GroupMembers", "DurationBucket");
        // The interval is in milliseconds and becomes seconds before bucketing. For example, 2500
        // becomes 2.5f.
        data.put("TimeToStop", AnalyticsUtils.getVideoStallDurationBucket((float) recordingInterval / 1000));
        data.put("MultipleStops", multipleStops);
        data.put("Doodle", drawing);
        data.put("Text", text);
        // A null filter or voice filter is reported as the string "none", not omitted.
        data.put("Filter", filter != null ? filter.toString() : "none");
        data.put("Kik", kik);
        data.put("VoiceFilter", voiceFilterProfile != null ? voiceFilterProfile.toString() : "none");

        getInstance().track("RECORD DONE", data);
    }

    public static void recordError(Video video, String cause) {
        // With no names requested, the map holds only VideoID, or nothing when the video is null.
        Map data = getVideoProperties(video);
        data.put("Cause", cause);
        getInstance().track("RECORD ERROR", data);
    }

    public static void videoReady(Video video) {
        getInstance().track("VIDEO READY",
                getVideoProperties(video, "Orientation", "Camera", "GroupMembers"));
    }

    public static void uploadDone(Video video) {
        getInstance().trackOnce("1ST UPLOAD DONE");
        getInstance().track("UPLOAD DONE",
                getVideoProperties(
                        video,
                        "Orientation",
                        "Camera",
                        "GroupMembers",
                        "DurationBucket"));
        // The sent-video count is recomputed from the message store on every upload, not kept as a
        // running total.
        getInstance().identifyTrait("VideoSentCount",
                Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL));
        // For an invited user, firstInviteResponse sends "1ST RESPONSE" to the web instance. Its
        // Preferences flag means later uploads do not send it again.
        if (Preferences.getInstance().getBoolean("USER_INVITED")) {
            firstInviteResponse();
        }
    }

    public static void videoPlay(Video video, boolean firstPlay, boolean group) {
        // A null video leaves only the 1stplay and group keys in the map.
        Map data = getVideoProperties(video, "Own", "SenderID", "Local", "UploadComplete");
        data.put("1stplay", firstPlay);
        data.put("group", group);
        getInstance().track("VIDEO PLAY", data);
    }

    public static void videoPlayError(Video video, String cause) {
        Map data = getVideoProperties(video, "Own", "Local", "UploadComplete");
        data.put("Cause", cause);
        getInstance().track("VIDEO PLAY ERROR", data);

        // The ID and recorder flag stay null and false for a null video, so identifyAndTrackVideos
        // logs a warning and returns, while the main-instance event above is still sent.
        String videoID = null;
        boolean isRecorder = false;
        if (video != null) {
            videoID = video.getID();
            isRecorder = video.isFromRecorder();
        }

        getInstance().identifyAndTrackVideos(videoID, "VIDEO PLAY ERROR", isRecorder);
    }

    /**
     * Same two-step pattern as videoPlayError: a main-instance event with the playback properties,
     * then a videos-instance event keyed by the video ID.
     */
    public static void videoStall(Video video, boolean waitingForUpload) {
        Map data = getVideoProperties(video, "Own", "Local", "UploadComplete");
        data.put("WaitingForUpload", waitingForUpload);
        getInstance().track("VIDEO STALL", data);

        String videoID = null;
        boolean isRecorder = false;
        if (video != null) {
            videoID = video.getID();
            isRecorder = video.isFromRecorder();
        }

        getInstance().identifyAndTrackVideos(videoID, "VIDEO STALL", isRecorder);
    }

    public static void videoBufferingDone(Video video, float delay, boolean waitingForUpload) {
        Map data = getVideoProperties(video, "Own", "Local", "UploadComplete");
        // The delay is bucketed as given, with no unit conversion, unlike the milliseconds
        // division in recordDone.
        data.put("DelayFromStall", AnalyticsUtils.getVideoStallDurationBucket(delay));
        data.put("WaitingForUpload", waitingForUpload);
        getInstance().track("BUFFERING DONE", data);

        String videoID = null;
        boolean isRecorder = false;
        if (video != null) {
            videoID = video.getID();
            isRecorder = video.isFromRecorder();
        }

        getInstance().identifyAndTrackVideos(videoID, "BUFFERING DONE", isRecorder);
    }

    /**
     * Like videoBufferingDone, but without the WaitingForUpload flag.
     */
    public static void videoBufferingClose(Video video, float delay) {
        Map data = getVideoProperties(video, "Own", "Local", "UploadComplete");
        data.put("DelayFromStall", AnalyticsUtils.getVideoStallDurationBucket(delay));
        getInstance().track("BUFFERING CLOSE", data);

        String videoID = null;
        boolean isRecorder = false;
        if (video != null) {
            videoID = video.getID();
            isRecorder = video.isFromRecorder();
        }

        getInstance().identifyAndTrackVideos(videoID, "BUFFERING CLOSE", isRecorder);
    }

    public static void videoDelete(Video video) {
        getInstance().track("VIDEO DELETE",
                getVideoProperties(video, "DurationBucket", "UploadComplete"));
    }

    public static void errorAlert(
            final String title,
            final String message,
            final Map<String, String> errorJson) {

        // The title, message and error map are wrapped in an ErrorAlertProperties map.
        getInstance().track("ERROR ALERT", new ErrorAlertProperties(title, message, errorJson));
    }

    public static void crashDetected(boolean isAnr) {
        // The ANR flag is sent as the string "true" or "false", not as a boolean.
        getInstance().track("CRASH DETECTED", "ANR", Boolean.valueOf(isAnr).toString());
        // Only non-ANR crashes report the old session and move the marker to the current session
        // ID.
        if (!isAnr) {
            Preferences prefs = Preferences.getInstance();
            final String lastOpenSession = prefs.getString("LAST_OPEN_SESSION");
            getInstance().track("SHUTDOWN ERROR", new CrashShutdownProperties(lastOpenSession));
            Preferences.getInstance().setString("LAST_OPEN_SESSION",
                    ModelLibrary.getInstance().getSessionID());
        }
    }

    public static void textRcvd(Message message) {
        final long unreadCount =
            Message.getCount(false, Message.MessageKind.TEXT, Message.ViewedStatus.NOT_VIEWED);
        // The sender comes from the cache and may be null. The Sender key is then left out, and
        // the unread count is sent alone.
        final User sender = message.getCreator(ModelGet.CACHED);
        getInstance().track("TEXT RCVD", new HashMap<String, Object>() {{
            put("UnreadCount", unreadCount);
            if (sender != null) {
                put("Sender", sender.getFullName() + " " + sender.getPhone());
            }
        }});
        getInstance().identifyTrait("TextRcvdCount",
                Message.getCount(false, Message.MessageKind.TEXT, Message.ViewedStatus.ALL));
    }

    public static void videoRcvd(Message message) {
        final long unreadCount =
                Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.NOT_VIEWED);
        // The video is fetched by query and used below without a null check, so the message must
        // carry a video.
        final Video video = message.getVideo(ModelGet.QUERY);
        final User creator = message.getCreator(ModelGet.QUERY);

        getInstance().track("VIDEO RCVD", new VideoReceivedProperties(unreadCount, video, creator));
        getInstance().identifyTrait("VideoRcvdCount",
                Message.getCount(false, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL));

        // The notification time is stamped and saved in the background before the video event is
        // sent. A null creator sends a null creator string.
        video.setServerNotificationAt(System.currentTimeMillis());
        video.updateAsynchronous();

        String creatorString = null;
        if (creator != null) {
            creatorString = creator.getFullName() + ", " + creator.getPhone();
        }

        getInstance().identifyAndTrackVideos(video.getID(),
                "NEW VIDEO NOTIF",
                new NewVideoNotificationProperties(creatorString), video.isFromRecorder());
    }

    public static void encoderTestPass(boolean normalized) {
        // The normalized flag is sent as a string under the key "ConvertingI420toNV21".
        getInstance().track("ENCODER TEST PASS", "ConvertingI420toNV21", Boolean.valueOf(normalized).toString());
    }

    public static void encoderTestFail(final String cause) {

        ArrayList<CodecOption> encoderOptions =
                CodecFactory.getOptionsForType("video/avc");

        final ArrayList<String> encoderStrings = new ArrayList<String>();

        // Lists every "video/avc" codec option as its name, a space and its numeric color format,
        // so the failure report shows all encoders on the device.
        for (CodecOption codecOption : encoderOptions) {
            String colorFormat = String.valueOf(codecOption.getColorFormat());
            encoderStrings.add(codecOption.getName() + " " + colorFormat);
        }

        CodecOption encoderCodecOption = CodecFactory.getVideoEncoderCodecOption();

        // When no encoder option is chosen, the color format is reported as 0.
        final int colorFormat =
                encoderCodecOption != null ? encoderCodecOption.getColorFormat() : 0;

        getInstance().track("ENCODER TEST FAIL", new EncoderTestFailProperties(cause, encoderStrings, colorFormat));
    }

    public static void findFriendsOptInShow() {
        getInstance().track("FF OPT-IN SHOW");
    }

    public static void findFriendsOptInSkip() {
        getInstance().track("FF OPT-IN SKIP");
    }

    public static void findFriendsStart(String source) {
        getInstance().track("FF START", "Source", source);
    }

    public static void findFriendsFound(int friendsFound) {
        getInstance().track("FF FOUND", new FriendsFoundProperties(friendsFound));
    }

    public static void findFriendsNotFound() {
        getInstance().track("FF NOT FOUND");
    }

    public static void firstVoiceFxVideo() {
        getInstance().trackOnce("1ST VOICE FX VIDEO");
    }

    public static void voiceFilterEnable(
            boolean enabled,
            boolean live,
            VoiceFilterProfile voiceFilterProfile) {

        // The event name is built from the profile and the switch. A non-NORMAL profile adds its
        // upper-cased name in front of " ON" or " OFF", while NORMAL leaves only " ON" or " OFF",
        // with the leading space.
        StringBuilder eventType = new StringBuilder();

        if (voiceFilterProfile != VoiceFilterProfile.NORMAL) {
            eventType.append(voiceFilterProfile.name().toUpperCase(Locale.US));
        }

        eventType.append(" ").append(enabled ? "ON" : "OFF");

        // Live is passed as a Boolean object, unlike the string flags used in crashDetected.
        getInstance().track(eventType.toString(), "Live", Boolean.valueOf(live));
    }

    public static void botRecordStart(Video botVideo) {

        getInstance().track("BOT RECORD START",
                getVideoProperties(
                        botVideo, "Orientation", "Camera", "GroupMembers"));
    }

    public static void botRecordDone(Video botVideo) {

        getInstance().track("BOT RECORD DONE",
                getVideoProperties(
                        botVideo, "Orientation", "Camera", "GroupMembers"));
    }

    public static void botFirstReply() {
        getInstance().track("BOT 1ST REPLY");
    }

    public static void botNthtReply() {
        getInstance().track("BOT NTH REPLY");
    }

    public static void botVideoPlay(final boolean owner, final String videoId) {

        // The two stored IDs are read on every call. A missing ID simply never matches, so the
        // play is labelled "nth".
        String firstBotVideoId =
                Preferences.getInstance().getString("TEST_BOT_FIRST_VIDEO_ID");

        String secondBotVideoId =
                Preferences.getInstance().getString("TEST_BOT_SECOND_VIDEO_ID");

        String videoNth = "nth";

        // videoId must not be null. A play of the stored second video gives "second", and any
        // video not stored gives "nth".
        if (videoId.equals(firstBotVideoId)) {
            videoNth = "first";
        } else if (videoId.equals(secondBotVideoId)) {
            videoNth = "second";
        }

        getInstance().track("BOT VIDEO PLAY", new BotVideoPlayProperties(owner, videoNth));
    }

    public static void inviteButtonTap() {
        getInstance().track("INVITE BUTTON TAP");
    }

    public static void repeatInvitePush() {
        getInstance().track("REPEAT INVITE PUSH");
    }

    public static void repeatInviteOpen() {
        getInstance().track("REPEAT INVITE OPEN");
    }

    public static void firstInviteResponse() {
        // Needs a current user with a server ID. The web instance is identified by that ID, not by
        // the main distinct ID.
        String userId = ModelLibrary.getInstance().getUser().getServerUserID();
        getInstance().identifyAndTrackWebOnce(userId, "1ST RESPONSE");
    }

    public static void inviteAppSelected(final String appName, final boolean sendToSupported, final String source) {
        getInstance().track("INVITE APP PICK", new InviteAppPickProperties(appName, sendToSupported, source));
    }

    public static void kikSendDone() {
        getInstance().track("KIK SEND DONE");
    }

    /**
     * The download events carry only the video ID and go to the videos instance alone, so they do
     * nothing in release builds.
     */
    public static void downloadStart(String videoId, boolean isRecorder) {
        getInstance().identifyAndTrackVideos(videoId, "DOWNLOAD START", isRecorder);
    }

    public static void downloadDone(String videoId, boolean isRecorder) {
        getInstance().identifyAndTrackVideos(videoId, "DOWNLOAD DONE", isRecorder);
    }

    public static void downloadError(String videoId, boolean isRecorder) {
        getInstance().identifyAndTrackVideos(videoId, "DOWNLOAD ERROR", isRecorder);
    }

    public static void videoBuffered(final Video video, final String source) {
        // Stamps the buffered time on the video and saves it in the background before the event is
        // built from the video's properties.
        video.setVideoBufferedAt(System.currentTimeMillis());
        video.updateAsynchronous();
        getInstance().identifyAndTrackVideos(video.getID(), "VIDEO BUFFERED", new VideoBufferedProperties(source, video),
                video.isFromRecorder());
    }

    public static void pushNotification(Video video) {
        // videoBuffered runs first, so "VIDEO BUFFERED" with source "notif" is sent before "PUSH
        // NOTIFICATION".
        videoBuffered(video, "notif");
        getInstance().identifyAndTrackVideos(video.getID(), "PUSH NOTIFICATION", video.isFromRecorder());
    }

    public static void autoplayStart(Video video) {
        // Sends three events in this order: VIDEO BUFFERED with source autoplay, AUTOPLAY START,
        // and USER PLAY START with source autoplay, which stamps the video a second time.
        videoBuffered(video, "autoplay");
        getInstance().identifyAndTrackVideos(video.getID(), "AUTOPLAY START", video.isFromRecorder());
        userPlayStart(video, "autoplay");
    }

    public static void userPlayStart(final Video video, final String source) {
        // Stamps the play-start time and saves it in the background before sending.
        video.setUserPlayStartAt(System.currentTimeMillis());
        video.updateAsynchronous();
        getInstance().identifyAndTrackVideos(video.getID(),
                "USER PLAY START",
                new UserPlayStartProperties(source, video), video.isFromRecorder());
    }

    public static void videoPlayStart(final Video video, final boolean firstVideo) {
        // Gated by build type here as well, although identifyAndTrackVideos would already skip a
        // null videos instance in release builds.
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            getInstance().identifyAndTrackVideos(
                    video.getID(),
                    "VIDEO PLAY START",
                    new VideoPlayStartProperties(video, firstVideo), video.isFromRecorder());
        }
    }

    public static void videoPlayEnd(String videoId, boolean isRecorder) {
        if (!ModelLibrary.getInstance().isReleaseBuild()) {
            getInstance().identifyAndTrackVideos(videoId, "VIDEO PLAY END", isRecorder);
        }
    }

    /**
     * Carries only the video ID, so it has no properties map.
     */
    public static void userPlayStop(final String videoId, final boolean isRecorder) {
        getInstance().identifyAndTrackVideos(videoId, "USER PLAY STOP", isRecorder);
    }

    /**
     * Synchronized, so threads starting at the same time still share one instance.
     */
    public static synchronized Analytics getInstance() {
        if (_instance == null) {
            _instance = new Analytics();
        }
        return _instance;
    }

    /**
     * Builds a map with the requested video properties that have a value, always including the video ID.
     * Returns an empty map if the video is null.
     */
    private static Map getVideoProperties(Video video, String... properties) {
        Map result;
        if (video == null) {
            Log.warn("getVideoProperties called with null Video");
            result = new HashMap();
        } else {
            // First, a properties map with _all_ possible properties
            Map allProperties = new AllVideoProperties(video);

            // Then, cull the properties map we want
            result = new HashMap();
            // Requested names that are unknown or have a null value are skipped. For example,
            // asking for "Orientation" and "Camera" when Camera is null gives only Orientation and
            // VideoID.
            for (String property : properties) {
                if (allProperties.get(property) != null) {
                    result.put(property, allProperties.get(property));
                }
            }

            // VideoID is added even when it was not requested and even when its value is null.
            result.put("VideoID", allProperties.get("VideoID"));
        }

        return result;
    }

    /**
     * The list must not be null. Each user becomes one MemberProperties entry, kept in input
     * order.
     */
    static List getMembers(List<User> members) {
        List memberIds = new ArrayList();
        for (User member : members) {
            memberIds.add(new MemberProperties(member));
        }
        return memberIds;
    }
}
