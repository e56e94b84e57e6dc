/*
 * Holds the process-wide backend state that the rest of the app reads through getInstance().
 * initialize() must run once at startup: it stores the context and settings, then brings up
 * preferences, the database, the native Hbmx library and analytics in a fixed order. Until then
 * every getter that reads _settings or _context throws NullPointerException; only getSessionID and
 * getModelBroadcastManager work earlier. The nested ModelBroadcastManager takes events from any
 * thread, delivers them on the main looper and passes the library's context to each receiver.
 */
package co.prisator.marcopolo.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.badge.samsung.SamsungBadger;
import co.prisator.hbmx.Hbmx;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.services.SyncService;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.XIDUtils;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend facade: settings handed over by the application, build kind, the model event bus and the
 * sync service. getInstance never returns null; the session id exists before initialize (logging).
 */
public class ModelLibrary {
    private static final Logger Log = LoggerFactory.getLogger(ModelLibrary.class);

    /**
     * Created lazily by getInstance() under the class lock and never replaced afterwards.
     */
    private static ModelLibrary _instance;

    /**
     * Generated when the singleton is constructed, so it stays the same for the process even if
     * initialize() runs again.
     */
    private final String _sessionID = XIDUtils.createXID();
    /**
     * An inner-class instance: deliveries read the outer _context, so broadcasts delivered before
     * initialize() hand receivers a null context.
     */
    private final ModelBroadcastManager _broadcastManager = new ModelBroadcastManager();
    private Context _context;
    /**
     * Null until initialize(); isInitialized() reports exactly this field being set.
     */
    private LibrarySettings _settings;

    /**
     * A plain mutable holder filled by the caller. The library keeps the caller's object rather
     * than a copy, so fields changed after initialize() are seen by the getters.
     */
    public static class LibrarySettings {
        public String appType;
        public String versionName;
        public Integer versionCode;
        public String apiUrl;
        public Point displaySize;
        public boolean isDebuggable;
        public boolean isUnitTest;
        public String productionPackage;
        public String buildNumber;
        public String mixpanelToken;
        public String mixpanelWebToken;
        public String mixpanelVideosToken;
        public String logentriesToken;
        public String flurryToken;
        public String installUrl;
        public long videoCacheLimitBytes;
        public VideoQualityProfile videoProfile;
        public Pair<Integer, Integer> targetPreviewDimensions;
    }

    public static synchronized ModelLibrary getInstance() {
        if (_instance == null) {
            _instance = new ModelLibrary();
        }
        return _instance;
    }

    /**
     * Unlike getInstance(), this never creates the singleton; it is true only once initialize()
     * has stored settings.
     */
    public static synchronized boolean isInitialized() {
        return _instance != null && _instance._settings != null;
    }

    /**
     * Not synchronized and not guarded against repeat calls: a second call reruns every step, but
     * it keeps the stored DEVICE_ID.
     */
    public static void initialize(Context context, LibrarySettings settings) {
        ModelLibrary library = getInstance();
        // the context comes first: opening the database reads it
        library._context = context;
        library._settings = settings;
        // getBuildFlavor() reads both _settings and _context, so this log line must come after
        // both assignments.
        Log.info("ModelLibrary session " + library._sessionID + ", flavor " + library.getBuildFlavor());

        Preferences prefs = Preferences.getInstance();
        // The device id is generated only when none is stored, so it survives restarts for as long
        // as preferences keep it.
        if (prefs.getString("DEVICE_ID") == null) {
            prefs.setString("DEVICE_ID", XIDUtils.createXID());
        }

        CommonDaoManager.initialize(context);

        // The native libraries are loaded before the first Hbmx call.
        Hbmx.loadNativeLibraries();
        Hbmx.initialize(context);

        Analytics.getInstance().initialize(context, settings.mixpanelToken, settings.mixpanelWebToken, settings.mixpanelVideosToken);
        FlurryAnalytics.getInstance().initialize(context, settings.flurryToken);
        // This runs last, after both analytics instances have been given their context and tokens.
        Analytics.checkForCleanShutdown();
    }

    public LibrarySettings getLibrarySettings() {
        return _settings;
    }

    public Context getContext() {
        return _context;
    }

    public File getFilesDir() {
        return _context.getFilesDir();
    }

    public String getAPIURL() {
        return _settings.apiUrl;
    }

    public String getSessionID() {
        return _sessionID;
    }

    public String getVersionName() {
        return _settings.versionName;
    }

    public String getBuildNumber() {
        return _settings.buildNumber;
    }

    public String getAppType() {
        return _settings.appType;
    }

    public String getInstallURL() {
        return _settings.installUrl;
    }

    public Point getDisplaySize() {
        return _settings.displaySize;
    }

    public Pair<Integer, Integer> getTargetPreviewDimensions() {
        return _settings.targetPreviewDimensions;
    }

    public VideoQualityProfile getVideoQualityProfile() {
        return _settings.videoProfile;
    }

    /**
     * Returns null when no server user id has been stored; otherwise it returns whatever the
     * lookup by that id yields.
     */
    public User getUser() {
        String serverUserID = Preferences.getInstance().getString("SERVER_USER_ID");
        return serverUserID == null ? null : User.getByServerUserID(serverUserID);
    }

    /**
     * "debug" for debuggable builds, "release" when installed as the production package, else the last
     * part of the package name (co.prisator.cleo.beta gives "beta").
     */
    public String getBuildFlavor() {
        if (_settings.isDebuggable) {
            return "debug";
        }
        String packageName = _context.getPackageName();
        // A debuggable build reports "debug" even under the production package. A package name
        // without a dot gives lastIndexOf -1, so substring(0) returns the whole name.
        return packageName.equals(_settings.productionPackage) ? "release" : packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public boolean isDebuggable() {
        return _settings.isDebuggable;
    }

    /**
     * Compares flavor strings rather than reading isDebuggable, so a non-debuggable build whose
     * package ends in ".debug" also counts as a debug build.
     */
    public boolean isDebugBuild() {
        return "debug".equals(getBuildFlavor());
    }

    public boolean isNightlyBuild() {
        return "nightly".equals(getBuildFlavor());
    }

    public boolean isBetaBuild() {
        return "beta".equals(getBuildFlavor());
    }

    public boolean isReleaseBuild() {
        return "release".equals(getBuildFlavor());
    }

    public ModelBroadcastManager getModelBroadcastManager() {
        return _broadcastManager;
    }

    /**
     * Does nothing when the application flow says not to sync. Otherwise the flag travels to
     * SyncService as the SYNC_CONVERSATION boolean extra.
     */
    public void runSyncService(boolean syncConversations) {
        if (!MainApplication.getInstance().getFlow().shouldSync()) {
            return;
        }
        Intent intent = new Intent(_context, SyncService.class);
        intent.putExtra("SYNC_CONVERSATION", syncConversations);
        _context.startService(intent);
    }

    public void updateAllRemoteBadges() {
        try {
            // The unread count is a long, narrowed to int for the badge API.
            new SamsungBadger(_context).setBadgeCount((int) Message.getUnreadMessageCount());
        } catch (Exception e) {
            // only Samsung launchers have the badge provider
            Log.debug("Failed to update the launcher badge", e);
        }
    }

    /**
     * In-process broadcasts of model changes. Senders may be on any thread; receivers are called on the
     * main thread, and may unregister themselves while being called.
     */
    public class ModelBroadcastManager {
        /**
         * Bound to the main looper, so every delivery runs on the main thread whatever thread sent
         * it.
         */
        private final Handler _handler = new Handler(Looper.getMainLooper());
        /**
         * The LinkedHashMap keeps receivers in the order they were first registered, which is the
         * order they are called in. Each value holds the actions that receiver accepts.
         */
        private final Map<BroadcastReceiver, Set<String>> _receivers = new LinkedHashMap<>();

        /**
         * Calling this again for the same receiver merges the new actions into its set and keeps
         * its original place in the order. Duplicate actions collapse, and zero actions register a
         * receiver that matches nothing.
         */
        public synchronized void registerReceiver(BroadcastReceiver receiver, String... actions) {
            Set<String> registered = _receivers.get(receiver);
            if (registered == null) {
                registered = new HashSet<>();
                _receivers.put(receiver, registered);
            }
            registered.addAll(Arrays.asList(actions));
        }

        /**
         * Drops every action of the receiver at once; removing an unknown receiver does nothing.
         */
        public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
            _receivers.remove(receiver);
        }

        public void sendBroadcast(String action) {
            sendBroadcast(new Intent(action));
        }

        /**
         * Always posts, even when called on the main thread, so receivers run after this method
         * returns. Intents are delivered in the order they were posted.
         */
        public void sendBroadcast(final Intent intent) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(intent);
                }
            });
        }

        /**
         * Matching receivers are copied under the lock and then called outside it. A receiver can
         * therefore register or unregister during onReceive without disturbing the loop, but a
         * receiver removed by an earlier one in the same pass still gets this intent.
         */
        private void deliver(Intent intent) {
            List<BroadcastReceiver> targets = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<BroadcastReceiver, Set<String>> entry : _receivers.entrySet()) {
                    if (entry.getValue().contains(intent.getAction())) {
                        targets.add(entry.getKey());
                    }
                }
            }
            for (BroadcastReceiver receiver : targets) {
                receiver.onReceive(_context, intent);
            }
        }
    }
}
