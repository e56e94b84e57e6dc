/*
 * Application singleton that holds build and service configuration and tracks which activity is
 * visible. It drives foreground and background handling from that. onCreate publishes the instance
 * and sets up Preferences before anything else runs. setCurrentActivity and onTrimMemory flip
 * _inBackground. Entering the foreground starts ANR monitoring and a version check; entering the
 * background stops monitoring and starts cleanup. initialize() copies the public configuration
 * fields into library settings, so they must be filled first. It then runs the one-time setup of
 * the model library, push, connectivity and contacts listeners. checkVersion fetches version rules
 * on a worker thread and may open VersionCheckActivity over the current activity.
 */
package co.prisator.marcopolo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.ContactsContract;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.net.NetworkMonitor;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.services.CleanupService;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.LocalVideo;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.backend.video.codec.CodecFactory;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.activities.VersionCheckActivity;
import co.prisator.marcopolo.frontend.activities.WalkthroughActivity;
import co.prisator.marcopolo.frontend.activities.asyncTasks.CopyWelcomeVideosAsyncTask;
import co.prisator.marcopolo.frontend.services.GCMManager;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import com.facebook.messenger.sdk.MessengerThreadParams;
import com.facebook.messenger.sdk.MessengerUtils;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoCaches;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainApplication extends MultiDexApplication {

    static final Logger Log = LoggerFactory.getLogger(MainApplication.class);
    public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";

    public String _appName;
    public boolean _isDebuggable;
    public String _appType;
    public String _buildNumber;
    public String _apiURL;
    public String _fbAppID;
    public String _gcmID;
    public String _supportEmailSubject;
    public String _supportEmailAddress;
    public String _newFeatureEmailAddress;
    public String _newFeatureEmailSubject;
    public String _mixpanelToken;
    public String _mixpanelWebToken;
    public String _mixpanelVideosToken;
    public String _logentriesToken;
    public String _logentriesLink;
    public String _userMixpanelLink;
    public String _flurryToken;
    public String _parseID;
    public String _parseKey;
    public String _installUrl;
    protected String _kikCardURL;
    public String _videoDiagnosticApi;
    public long _videoCacheLimitBytes;
    public VideoQualityProfile _videoProfile;
    public Pair<Integer, Integer> _targetPreviewDimensions;

    /**
     * Starts false, so checkVersion does nothing until setVersionCheckNeeded(true) is called. The
     * version-check thread sets it back to true after any failure so a later trigger retries.
     */
    boolean _versionCheckNeeded;

    /**
     * Volatile because the ANR callback and the version-check thread read it off the main thread.
     * Null means no activity is showing, which isInForeground treats as background.
     */
    private volatile Activity _currentActivity;

    GCMManager _gcm;

    public FlowManager _flowManager;

    private Intent _fbmReplyIntent;

    /**
     * Starts true, so the first non-null activity passed to setCurrentActivity counts as entering
     * the foreground.
     */
    private boolean _inBackground = true;
    /**
     * Filled lazily by getMasks.
     */
    private Bitmap[] _masks;

    /**
     * Guarded by the synchronized isInitialized and initialize(settings), so setup runs once even
     * if called from several threads.
     */
    private boolean _initialized;

    private ANRWatchDog _watchdog;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    protected static volatile MainApplication _instance = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Published first so that code reached from Preferences.init or later callbacks can use
        // getInstance.
        _instance = this;

        Preferences.init(this);

        disableHardwareMenuKey();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has been hidden. The
        // _inBackground check keeps background handling from running twice without a foreground
        // entry in between.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (!_inBackground) {
                _inBackground = true;
                handleAppEnteredBackground();
            }
        }
    }

    public static MainApplication getInstance()
    {
        return _instance;
    }

    public FlowManager getFlow() {
        return _flowManager;
    }


    public Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public String getAppTitle()
    {
        String title = getAppName();
        // In debuggable or beta builds the title gets a build label, for example app name "Polo"
        // with build number "512" gives "Polo 512". Without a build number the library's version
        // name is used.
        if (ModelLibrary.getInstance().isDebuggable() || ModelLibrary.getInstance().isBetaBuild()) {
            String buildNumber = getBuildNumber();
            if (buildNumber == null) {
                buildNumber = ModelLibrary.getInstance().getVersionName();
            }
            title += " " + buildNumber;
        }

        return title;
    }

    public void setCurrentActivity(Activity activity)
    {
        _currentActivity = activity;

        // Passing null only clears the activity; the background transition itself comes from
        // onTrimMemory.
        if (_currentActivity != null) {
            if (_inBackground) {
                _inBackground = false;
                handleAppEnteredForeground();
            }
        }
    }

    public void setVersionCheckNeeded(boolean versionCheckNeeded) {
        _versionCheckNeeded = versionCheckNeeded;
    }

    public abstract String getVersionsObjectName();

    public String getDiagLinkForConversation(String conversationId) {
        // Both diagnostic links append a query to _videoDiagnosticApi, so that value must have no
        // trailing slash or query string.
        return _videoDiagnosticApi + "/conversation?conversation_id=" + conversationId;
    }

    public String getDiagLinkForVideo(String videoId) {
        return _videoDiagnosticApi + "/video?video_id=" + videoId;
    }

    private void initializeAnrReporting() {
        // A new monitor is created only when none exists or the old one reports it is not alive,
        // so repeated foreground entries never run two at once.
        if (_watchdog == null || !_watchdog.isAlive()) {
            _watchdog = new ANRWatchDog(10000);
            _watchdog.setANRListener(new ANRWatchDog.ANRListener() {
                @Override
                public void onAppNotResponding(ANRError error) {
                    // Hangs are reported only when no debugger is attached and an activity is
                    // showing. Pauses at breakpoints and background stalls are therefore not
                    // reported.
                    if (!Debug.isDebuggerConnected() && isInForeground()) {
                        StackTraceElement[] elements =  error.fillInStackTrace().getStackTrace();
                        boolean inApp = false;
                        ArrayList<StackTraceElement> newElements = new ArrayList<>();
                        // drop the frames above the first one from the app
                        for (StackTraceElement element : elements) {
                            // An app frame is any frame whose class name contains "marco"; that
                            // frame and every frame after it are kept.
                            if (inApp == false && element.getClassName().contains("marco")) {
                                inApp = true;
                            }
                            if (inApp == true) {
                                newElements.add(element);
                            }
                        }
                        // If no frame matched, the full original trace is kept rather than an
                        // empty one.
                        if (inApp) {
                            error.setStackTrace(newElements.toArray(new StackTraceElement[0]));
                        } else {
                            error.setStackTrace(elements);
                        }

                        // For example, a hang while HomeActivity is showing produces "ANR -
                        // Application Not Responding - Activity: HomeActivity UIConfig: " followed
                        // by its current config name.
                        String err = "ANR - Application Not Responding";
                        Activity activity = getInstance().getCurrentActivity();
                        if (activity != null) {
                            err += " - Activity: " + activity.getClass().getSimpleName();
                            if (activity instanceof HomeActivity) {
                                err += " UIConfig: " + ((HomeActivity)activity).getCurrentConfigName();
                            }
                        }
                        Log.error(err, error);
                        Analytics.crashDetected(true);
                        FlurryAnalytics.crashDetected(true);
                    }
                }
            });
            _watchdog.start();
        }
    }

    private void stopAnrReporting() {
        if (_watchdog != null) {
            _watchdog.interrupt();
        }
    }

    public String getSupportEmailSubject()
    {
        return _supportEmailSubject;
    }

    /**
     * _supportEmailAddress holds a comma-separated list; "a@x,b@x" gives two entries. No spaces
     * are trimmed.
     */
    public String[] getSupportEmailAddresses()
    {
        return _supportEmailAddress.split(",");
    }

    public String getNewFeatureEmailSubject() {
        return _newFeatureEmailSubject;
    }

    public String getNewFeatureEmailAddress() {
        return _newFeatureEmailAddress;
    }

    public String getVersionName()
    {
        String versionName = null;
        try {
            PackageManager manager = getPackageManager();
            String packageName = getPackageName();
            // Each package lookup guards against a null manager or info. A missing package is
            // logged and the default is returned: null here, 0 for the version code, null for the
            // build date.
            PackageInfo info = manager != null ? manager.getPackageInfo(packageName, 0) : null;
            versionName = info != null ? info.versionName : null;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve version name");
        }
        return versionName;
    }

    public Integer getVersionCode() {
        Integer versionCode = 0;
        try {
            PackageManager manager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo info = manager != null ? manager.getPackageInfo(packageName, 0) : null;
            versionCode = info != null ? info.versionCode : 0;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve version code");
        }
        return versionCode;
    }

    public abstract String getProductionPackage();

    public abstract String getMaskName(int maskIndex);

    public String getBuildDate()
    {
        String buildDate = null;
        try {
            PackageManager manager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo info = manager != null ? manager.getPackageInfo(packageName, 0) : null;
            if (info != null) {
                // Uses the install or last-update time as the build date, formatted in the
                // device's default locale and time zone.
                long timedate = info.lastUpdateTime;
                buildDate = DateFormat.getDateTimeInstance().format(new Date(timedate));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve build date");
        }
        return buildDate;
    }

    public String getBuildNumber()
    {
        return _buildNumber;
    }

    public String getAppName()
    {
        return _appName;
    }

    public String getKikCardURL()
    {
        return _kikCardURL;
    }

    public abstract String getPushToken();

    public String getLogentriesSessionLink()
    {
        String sessionId = ModelLibrary.getInstance().getSessionID();
        long now = System.currentTimeMillis();
        // 24*7*60*60*1000 = 604,800,000 ms, which is seven days and still fits in an int.
        // _logentriesLink must already contain a query string, because the parameters start with
        // "&".
        long from = now - (24 * 7 * 60 * 60 * 1000); // last week
        return _logentriesLink + "&r=d&s=log&log_q=" + sessionId + "&f=" + from + "&t=" + now;
    }

    public String getUserMixpanelLink(String mixId)
    {
        return _userMixpanelLink + mixId;
    }

    public Point getDisplaySize() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public Point getDisplayInches() {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        // Pixels divided by dots per inch gives physical inches. For example 1080 px at 420 dpi is
        // about 2.57, and the int cast below truncates it to 2.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;

        return new Point((int)x, (int)y);
    }

    public boolean isInBackground() {
        return _inBackground;
    }

    synchronized public boolean isInitialized() {
        return _initialized;
    }

    /**
     * The steps run in order and _initialized is set only after all of them finish. An exception
     * therefore leaves the flag false, and the next call starts again from the first step.
     */
    synchronized public void initialize(ModelLibrary.LibrarySettings settings) {
        if (_initialized == false) {

            Log.trace("INIT: Initting ModelLibrary");

            // Runs first because later steps, including checkVersion in the connectivity receiver,
            // read ModelLibrary.getInstance().
            ModelLibrary.initialize(this, settings);

            Log.trace("INIT: Caching codecs");
            CodecFactory.cachePlatformCodecs();

            // _gcm is created only when the flow receives push. Every later _gcm.init() call is
            // guarded by the same receivesPush check.
            if (getFlow().receivesPush()) {
                Log.trace("INIT: Creating GCM manager");
                _gcm = new GCMManager(this, _gcmID);
                _gcm.init();
            }

            Log.trace("INIT: Creating connectivity receiver");
            // The receiver is registered on every connectivity change and never unregistered. Each
            // change refreshes the network monitor, retries a pending version check and
            // re-registers push.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkMonitor.getInstance().handleConnectivityChange();
                    // Passes false, so a connectivity change can only lead to a hard upgrade
                    // screen, never a soft one.
                    checkVersion(false);
                    if (getFlow().receivesPush()) {
                        _gcm.init();
                    }
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // The welcome videos are copied in the background only when the walkthrough will be
            // shown.
            if (getFlow().shouldShowWalkthrough()) {
                CopyWelcomeVideosAsyncTask task = new CopyWelcomeVideosAsyncTask(this);
                task.execute();
            }

            Log.trace("INIT: Creating contacts observer");
            ContentObserver contactsObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // something changed with contacts - lets run the service
                    runContactsService();
                }
            };
            // With false, only changes to the contacts URI itself trigger the observer, not
            // changes to its descendant URIs.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);

            Log.trace("INIT: Running contacts service");
            // Runs once now so contacts are processed even if no change notification ever arrives.
            runContactsService();

            Context context = this.getApplicationContext();
            Picasso picasso = Picasso.with(context);
            File cacheDir = context.getCacheDir();
            PicassoCaches.clearMemoryCache(picasso);
            PicassoCaches.clearDiskCache(new File(cacheDir, "picasso-cache"));

            _initialized = true;
        }
    }

    public abstract LocalVideo[] getTestBotVideos();

    protected abstract void runContactsService();

    protected abstract Bitmap[] loadMasks();

    public Bitmap[] getMasks() {
        // If loadMasks returns null, nothing is cached and it is called again on the next request.
        if (_masks == null) {
            _masks = loadMasks();
        }
        return _masks;
    }

    public abstract WalkthroughActivity.Walkthrough[] getWalkthroughs();

    public void initialize()
    {
        ModelLibrary.LibrarySettings settings = new ModelLibrary.LibrarySettings();

        settings.appType = _appType;
        settings.versionName = getVersionName();
        settings.versionCode = getVersionCode();
        settings.apiUrl = _apiURL;
        settings.displaySize = getDisplaySize();
        settings.isDebuggable = _isDebuggable;
        settings.isUnitTest = false;
        settings.productionPackage = getProductionPackage();
        settings.buildNumber = _buildNumber;
        settings.mixpanelToken = _mixpanelToken;
        settings.mixpanelWebToken = _mixpanelWebToken;
        settings.mixpanelVideosToken = _mixpanelVideosToken;
        settings.logentriesToken = _logentriesToken;
        settings.flurryToken = _flurryToken;
        settings.installUrl = _installUrl;
        settings.videoCacheLimitBytes = _videoCacheLimitBytes;
        settings.videoProfile = _videoProfile;
        settings.targetPreviewDimensions = _targetPreviewDimensions;

        // Delegates to the synchronized overload, which ignores these settings if setup already
        // ran.
        initialize(settings);
    }

    public void updateFbmReply(Intent intent) {
        if (intent != null) {
            MessengerThreadParams params = MessengerUtils.getMessengerThreadParamsForIntent(intent);
            // An intent counts as a reply only when it carries thread parameters with a non-null
            // thread token. Any other intent, or null, clears the stored reply.
            if (params != null && params.threadToken != null) {
                MainApplication.getInstance().setFbmReplyIntent(intent);

                return;
            }
        }

        MainApplication.getInstance().clearFbmReply();
    }

    public boolean isFbmReply()
    {
        return _fbmReplyIntent != null;
    }

    public Intent getFbmReplyIntent()
    {
        return _fbmReplyIntent;
    }

    public void clearFbmReply()
    {
        _fbmReplyIntent = null;
    }

    public void setFbmReplyIntent(Intent intent)
    {
        _fbmReplyIntent = intent;
    }

    public void runSyncService(boolean deltaSync) {

        // Push registration is refreshed before every sync.
        if (getFlow().receivesPush()) {
            _gcm.init();
        }
        ModelLibrary.getInstance().runSyncService(deltaSync);
    }

    // make the framework treat the device as having no permanent menu key
    private void disableHardwareMenuKey() {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The private field is reached through reflection. Any failure, such as the field
            // being absent, is logged and ignored, so startup continues with the default menu key
            // behavior.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e)
        {
            Log.warn("Failed to disable hardware button", e);
        }
    }

    public void checkVersion(final boolean isSoft)
    {
        ActivityUtils.isMainThread();

        // Returns early when no check is pending or there is no connection, so the flag stays set
        // and the next trigger retries.
        if (!_versionCheckNeeded || !NetworkUtils.hasInternetConnection(this)) {
            return;
        }
        // Cleared before the thread starts, so triggers that arrive while a request is in flight
        // do not start a second one.
        _versionCheckNeeded = false;

        // The request runs synchronously, so it is kept off the calling thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                RESTRequest request = new RESTRequest(
                        ModelLibrary.getInstance().getAPIURL() + "meta/" + getVersionsObjectName(),
                        RESTRequest.Method.GET);
                Bundle responseBundle = request.executeSynchronous();

                if (responseBundle != null) {
                    int response = responseBundle.getInt("CODE");
                    // Any non-200 code sets the flag again so a later foreground entry or
                    // connectivity change retries.
                    if (response != 200) {
                        Log.warn("failed to get version data, response ", response);
                        _versionCheckNeeded = true;
                    } else {
                        try {
                            JSONArray results = new JSONArray(responseBundle.getString("RESULT"));
                            // Only the first object is used. An empty array ends the check with
                            // the flag left false, so it does not retry.
                            if (results.length() > 0) {
                                JSONObject result = results.getJSONObject(0);
                                String softMessage = result.getString("softMessage");
                                String hardMessage = result.getString("hardMessage");
                                String upgradeURL;
                                // Without an upgradeURL in the response, the link falls back to
                                // the store page for the production package.
                                if (result.has("upgradeURL")) {
                                    upgradeURL = result.getString("upgradeURL");
                                } else {
                                    upgradeURL = "market://details?id=" + MainApplication.getInstance().getProductionPackage();
                                }

                                String versionName = ModelLibrary.getInstance().getVersionName();
                                JSONArray supportedVersions = result.getJSONArray("supportedVersions");
                                boolean isSupported = false;
                                // Entries are matched with Object.equals against the version name
                                // string, so only string entries can match; a numeric entry never
                                // does.
                                for (int i = 0; i < supportedVersions.length(); i++) {
                                    Object value = supportedVersions.get(i);
                                    if (value.equals(versionName)) {
                                        isSupported = true;
                                        break;
                                    }
                                }
                                JSONArray currentVersions = result.getJSONArray("currentVersions");
                                boolean isCurrent = false;
                                for (int i = 0; i < currentVersions.length(); i++) {
                                    Object value = currentVersions.get(i);
                                    if (value.equals(versionName)) {
                                        isCurrent = true;
                                        break;
                                    }
                                }
                                boolean isHardUpgrade = false;
                                boolean isSoftUpgrade = false;
                                // An unknown or unsupported version always forces a hard upgrade.
                                // Otherwise a soft prompt is shown only if the caller asked for
                                // it. For example, version "2.1" with supported ["2.0","2.1"] and
                                // current ["2.2"] gives a soft upgrade when isSoft is true, and
                                // nothing when it is false.
                                if (versionName == null || !isSupported) {
                                    isHardUpgrade = true;
                                } else if (!isCurrent && isSoft) {
                                    isSoftUpgrade = true;
                                }

                                if (isSoftUpgrade || isHardUpgrade) {
                                    Intent intent = new Intent(MainApplication.this, VersionCheckActivity.class);
                                    intent.putExtra("UPGRADE_URL", upgradeURL);

                                    if (isSoftUpgrade) {
                                        intent.putExtra("SOFT_UPGRADE_MESSAGE", softMessage);
                                    } else {
                                        intent.putExtra("HARD_UPGRADE_MESSAGE", hardMessage);
                                    }

                                    // If no activity is showing, nothing is started and the flag
                                    // is set again so the screen can appear on the next trigger.
                                    Activity activity = MainApplication.this.getCurrentActivity();
                                    if (activity != null) {
                                        activity.startActivity(intent);
                                    } else {
                                        _versionCheckNeeded = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.debug("failed to get version data, failed parse of json", e);
                            // Also reached when softMessage, hardMessage or either version array
                            // is missing, since those getters throw; the check is then retried
                            // later.
                            _versionCheckNeeded = true;
                        }
                    }
                } else {
                    Log.warn("check version: auth Bundle is null");
                    // A null bundle means the request produced no result; the check is retried
                    // later.
                    _versionCheckNeeded = true;
                }
            }
        }, "Version-check");

        thread.start();
    }

    /**
     * Called only from setCurrentActivity on the background-to-foreground transition.
     */
    private void handleAppEnteredForeground()
    {
        Log.trace("handleAppEnteredForeground");
        initializeAnrReporting();

        checkVersion(false);
    }

    /**
     * Called only from onTrimMemory on the foreground-to-background transition.
     */
    private void handleAppEnteredBackground()
    {
        Log.trace("handleAppEnteredBackground");
        stopAnrReporting();
        Analytics.appClose();

        ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast("APP_DID_ENTER_BACKGROUND");

        // Cleanup runs as a service each time the app goes to the background.
        Intent intent = new Intent(this, CleanupService.class);
        this.startService(intent);
    }

    static public boolean isInActivity(Class clazz) {
        Activity activity = getInstance().getCurrentActivity();
        if (activity == null) {
            return false;
        }

        Class step = activity.getClass();
        // Walks outward through enclosing classes, so an activity nested inside clazz counts as
        // being in it. Superclasses are not checked.
        while (step != null) {
            if (step == clazz) {
                return true;
            }
            step = step.getEnclosingClass();
        }
        return false;
    }

    static public boolean isInForeground() {
        return getInstance().getCurrentActivity() != null;
    }

    static public boolean isRecording() {
        // The short-circuit means the cast and the isRecording call happen only after isInActivity
        // has matched HomeActivity.
        return isInActivity(HomeActivity.class) && ((HomeActivity)getInstance().getCurrentActivity()).isRecording();
    }

    public List<String> getStartupAlerts() {
        // The stored list is read fresh each call. A missing entry gives a new empty list, so
        // callers never get null.
        List<String> messages = (List<String>) Preferences.getInstance().getObject("STARTUP_ALERTS");
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public void clearStartupAlerts() {
        Preferences.getInstance().remove("STARTUP_ALERTS");
    }

    public void addStartupAlert(String alert) {
        List<String> alerts = getStartupAlerts();
        // Reads, appends and writes back the whole list. Duplicates are kept, and the alerts
        // remain until clearStartupAlerts removes the key.
        alerts.add(alert);
        Preferences.getInstance().setObject("STARTUP_ALERTS", alerts);
    }
}
