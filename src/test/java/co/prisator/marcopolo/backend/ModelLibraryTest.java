/*
 * Tests ModelLibrary once MainApplication.initialize has run: build flavour detection, XID and
 * block ID encoding, an upload cut off by the network, a signed request answered without a body,
 * error classes, the broadcast bus, starting the sync service and badge queries. The library is
 * the process-wide instance from getInstance, and Preferences is shared too. Any test that changes
 * the library's settings or initialization must therefore put them back before it ends.
 */
package co.prisator.marcopolo.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import co.prisator.cleo.CLFlowManager;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.errors.AccountError;
import co.prisator.marcopolo.backend.errors.UserError;
import co.prisator.marcopolo.backend.errors.VideoPlayError;
import co.prisator.marcopolo.backend.services.SyncService;
import co.prisator.marcopolo.backend.tasks.UploadTask;
import co.prisator.marcopolo.backend.utils.AzureUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.XIDUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelLibraryTest {
    /**
     * Set again before each test by setUp; the library object is the shared instance, so changes
     * made through it are seen by later tests unless they are undone.
     */
    private MainApplication _app;
    private ModelLibrary _library;

    @Before
    public void setUp() {
        // The cast holds only while the Robolectric test application is a MainApplication.
        _app = (MainApplication) RuntimeEnvironment.getApplication();
        // Initializing before getInstance is what lets the first test find isInitialized true and
        // a stored DEVICE_ID.
        _app.initialize();
        _library = ModelLibrary.getInstance();
    }

    @Test
    public void initializeJoinsTheProgramAsAReleaseBuild() {
        assertTrue(ModelLibrary.isInitialized());
        // 22 characters is the length of the XIDs checked below: 16 UUID bytes are 128 bits, and
        // 128 / 6 rounds up to 22 Base64 characters without padding.
        assertEquals(22, Preferences.getInstance().getString("DEVICE_ID").length());
        assertTrue(_library.isReleaseBuild());
        assertFalse(_library.isDebugBuild() || _library.isBetaBuild() || _library.isNightlyBuild());

        // isDebuggable is read live from the settings object, so flipping it changes the build
        // type at once; it is reset to false before the flavour checks, or isReleaseBuild would
        // stay false afterwards.
        _library.getLibrarySettings().isDebuggable = true;
        assertTrue(_library.isDebugBuild());
        assertFalse(_library.isReleaseBuild());
        _library.getLibrarySettings().isDebuggable = false;

        ModelLibrary.LibrarySettings settings = _library.getLibrarySettings();
        // Re-initializing with a context whose package name is co.prisator.cleo.beta must make the
        // flavour beta; the same settings object is passed, so only the context differs.
        ModelLibrary.initialize(new ContextWrapper(_app) {
            @Override
            public String getPackageName() {
                return "co.prisator.cleo.beta";
            }
        }, settings);
        try {
            assertEquals("beta", _library.getBuildFlavor());
            assertTrue(_library.isBetaBuild());
            assertFalse(_library.isReleaseBuild());
        } finally {
            // Re-initializing with the real application in finally returns the shared library to a
            // release build for later tests, even if an assertion above failed.
            ModelLibrary.initialize(_app, settings);
        }
    }

    @Test
    public void xidsRoundTripAsUrlSafeBase64() {
        UUID uuid = UUID.randomUUID();
        String xid = XIDUtils.toXID(uuid);
        // The XID is passed as the failure message so a mismatch shows the value: exactly 22
        // characters from the URL-safe alphabet, with no padding.
        assertTrue(xid, xid.matches("[A-Za-z0-9_-]{22}"));
        assertEquals(uuid, XIDUtils.fromXID(xid));
        // A fixed XID must survive decoding and encoding unchanged, which checks the two
        // directions against each other beyond the random sample.
        assertEquals("XiXuPBi-SlmyKOysTYNeZg", XIDUtils.toXID(XIDUtils.fromXID("XiXuPBi-SlmyKOysTYNeZg")));
    }

    @Test
    public void blockIdsAreOneLineUrlSafeBase64() {
        // The whole encoded ID is compared, so a trailing line break or a different alphabet from
        // the encoder would fail the test.
        assertEquals("MDAwMDAwMDAwMDAwLTAwMDAwMDAwMTAyMw==", AzureUtils.createBlockID(0, 1024));
    }

    @Test
    public void anUploadCutOffByTheNetworkKeepsItsFileForTheRetry() throws Exception {
        File file = new File(_app.getFilesDir(), "icon.gif");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Binding a loopback socket to port 0 and closing it at once yields a port that most
        // likely has no listener, so the upload's connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        UploadTask upload = new UploadTask("icon.gif", "http://127.0.0.1:" + closedPort + "/icon", "image/gif");
        // A refused connection is reported as CLIENT_ERROR, and the three-byte icon.gif written
        // above must still exist for a retry.
        assertEquals(ErrorCode.CLIENT_ERROR, upload.runSynchronous());
        assertTrue(file.exists());
    }

    @Test
    public void aSignedRequestAnsweredWithoutBodyHandsBackItsCode() throws Exception {
        // A JDK HttpServer on a free loopback port answers every path with 304 and a length of -1,
        // which sends no body at all.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        });
        server.start();
        try {
            // The expiry is in seconds since the epoch: currentTimeMillis / 1000 + 3600 lies one
            // hour ahead.
            Preferences.getInstance().setString("API_TOKEN", "token");
            Preferences.getInstance().setLong("API_TOKEN_EXPIRATION", System.currentTimeMillis() / 1000 + 3600);
            Bundle result = new SignedRESTRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/me", RESTRequest.Method.GET).executeSynchronous();
            // The status must come back in the Bundle's CODE entry even though the response had no
            // body.
            assertEquals(304, result.getInt("CODE"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachErrorKeepsItsOwnClass() {
        // Both objects are typed as UserError, so the checks go through the base type and show
        // that each subclass supplies its own error class string.
        UserError account = new AccountError(new Exception("sign-in"));
        UserError play = new VideoPlayError("clip", new Exception("decode"));
        assertEquals("account_error", account.getErrorClass());
        assertEquals("video_play", play.getErrorClass());
    }

    @Test
    public void busDeliversOnTheMainThreadToMatchingReceiversAndSurvivesSelfUnregistering() throws Exception {
        final ModelLibrary.ModelBroadcastManager bus = _library.getModelBroadcastManager();
        final List<String> received = new ArrayList<>();
        BroadcastReceiver both = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs inside the receiver, so delivery must happen on the main looper and not on
                // the sender thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                received.add("both:" + intent.getAction());
            }
        };
        BroadcastReceiver once = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering inside its own onReceive must not disturb delivery of the same
                // broadcast to the other receiver.
                bus.unregisterReceiver(this);
                received.add("once:" + intent.getAction());
            }
        };
        // once is registered first and takes only B; both takes A and B; no receiver takes C.
        bus.registerReceiver(once, "B");
        bus.registerReceiver(both, "A", "B");

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends once by action string and once by Intent; C has no receiver and must be
                // dropped without error.
                bus.sendBroadcast("B");
                bus.sendBroadcast(new Intent("B"));
                bus.sendBroadcast("C");
            }
        });
        sender.start();
        sender.join();
        // Nothing has arrived yet, because deliveries are queued on the main looper, which
        // Robolectric runs only when it is idled.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        bus.unregisterReceiver(both);

        // The first B reaches once, then both; once has already unregistered itself, so the second
        // B reaches only both; A is never sent, and C has no receiver.
        assertEquals("[once:B, both:B, both:B]", received.toString());
    }

    @Test
    public void runSyncServiceObeysTheFlow() {
        // Before the flow manager is replaced, runSyncService starts nothing, even when passed
        // true.
        _library.runSyncService(true);
        assertNull(shadowOf(_app).getNextStartedService());

        // A flow manager whose shouldSync returns true lets the next call start SyncService.
        _app._flowManager = new CLFlowManager() {
            @Override
            public boolean shouldSync() {
                return true;
            }
        };
        _library.runSyncService(false);
        Intent started = shadowOf(_app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // The argument false must arrive as the SYNC_CONVERSATION extra; the default of true makes
        // a missing extra fail the check.
        assertFalse(started.getBooleanExtra("SYNC_CONVERSATION", true));
    }

    @Test
    public void badgeUpdateClosesItsQuery() {
        // Registers the provider under the com.sec.badge authority so that updateAllRemoteBadges
        // queries it and gets the empty cursor back.
        BadgeProvider badges = Robolectric.buildContentProvider(BadgeProvider.class).create("com.sec.badge").get();
        _library.updateAllRemoteBadges();
        // The update must close the cursor it got, even when the query returned no rows.
        assertTrue(badges.cursor.isClosed());
    }

    /** A launcher's badge provider holding no rows. */
    public static class BadgeProvider extends ContentProvider {
        /**
         * A single cursor returned by every query, kept in a field so the test can check
         * afterwards whether it was closed.
         */
        final MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return cursor; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
