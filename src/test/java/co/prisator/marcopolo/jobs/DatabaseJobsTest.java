/*
 * Tests, under Robolectric, how the app's SQLite database is built on first use and upgraded from
 * version 1. The first test plants a "joya.db" file with a CurrentUser row before initialize, then
 * checks the created tables and that the row's credentials reach Preferences. The second makes a
 * version-1 file from a live database by dropping the columns in ADDED and resetting the schema
 * version, then reopens it and checks kept rows, restored columns, the cleared sync token and the
 * pending transfers. The third checks which one-on-one conversations createForAllRegisteredUsers
 * makes before and after a current user exists.
 */
package co.prisator.marcopolo.jobs;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import co.prisator.cleo.CLMainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.Preferences;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34 the database: created on first use, upgraded from an older version. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {
    /**
     * Fresh unbinds the Preferences, CameraManager and database singletons before and after each
     * test, so every test binds them to its own Robolectric application rather than one left from
     * an earlier test.
     */
    @Rule
    public final Fresh fresh = new Fresh();

    /** Columns that onUpgrade adds, by table. */
    private static final String[][] ADDED = {{"message", "_deleted"}, {"video", "_serverNotificationAt"}, {"video", "_videoBufferedAt"},
            {"video", "_userPlayStartAt"}, {"conversation", "_inviteMessage"}, {"conversation", "_iconID"}, {"conversation", "_title"},
            {"conversation", "_group"}, {"conversation", "_iconDownloadState"}, {"conversation", "_iconUploadState"}, {"conversation", "_hidden"}};

    @Test
    public void firstUseCreatesTheTablesAndTakesOverTheLegacyCredentials() throws Exception {
        CLMainApplication app = Fresh.app();
        File legacy = app.getDatabasePath("joya.db");
        // The database folder may not exist yet in a new Robolectric application, and SQLite does
        // not create missing directories.
        legacy.getParentFile().mkdirs();
        SQLiteDatabase joya = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        joya.execSQL("CREATE TABLE CurrentUser (_id TEXT, _sharedSecret TEXT)");
        joya.execSQL("INSERT INTO CurrentUser VALUES (?, ?)", new Object[] {"avk-user", "avk-secret"});
        joya.close();
        app.initialize();

        // A count of 0, rather than an exception, shows the video table was created and is empty.
        assertEquals(0, Video.getCount());
        // tables() lists user tables alphabetically without SQLite's internal tables or
        // android_metadata, so exactly these seven names are expected.
        assertEquals("[conversation, conversationuser, message, request, user, video, videotype]", tables(app).toString());
        // The CurrentUser row planted in joya.db must reach Preferences under the AVK_USER_ID and
        // AVK_SHARED_SECRET keys.
        assertEquals("avk-user", Preferences.getInstance().getString("AVK_USER_ID"));
        assertEquals("avk-secret", Preferences.getInstance().getString("AVK_SHARED_SECRET"));
    }

    @Test
    public void upgradeAddsTheColumnsKeepsTheRowsAndResetsPendingTransfers() throws Exception {
        CLMainApplication app = Fresh.app();
        app.initialize();
        // Three videos: one marked ready for upload and mid-upload, one mid-upload but not marked
        // ready, and one whose thumb download is in CREATE_THUMB.
        Video uploading = Video.createEmpty(false), waiting = Video.createEmpty(false), downloading = Video.createEmpty(true);
        uploading.setReadyForUpload(true);
        uploading.setVideoUploadState(Video.VideoUploadState.READY_TO_CONTINUE);
        uploading.update();
        waiting.setVideoUploadState(Video.VideoUploadState.READY_TO_CONTINUE);
        waiting.update();
        downloading.setReadyForThumbDownload(true);
        downloading.setThumbDownloadState(Video.ThumbDownloadState.CREATE_THUMB);
        downloading.update();
        // Set now so the upgrade can be seen clearing it.
        Preferences.getInstance().setString("SYNC_TOKEN", "token");
        // the same file as version 1 of the app left it
        Fresh.unbind();
        Preferences.init(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("marcopolo.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String[] column : ADDED) {
            // Removing these columns makes the tables look as they did at version 1; it needs an
            // SQLite that supports DROP COLUMN.
            db.execSQL("ALTER TABLE " + column[0] + " DROP COLUMN " + column[1]);
        }
        // Writes the file's user_version, which the open helper compares with the app's database
        // version, so the next open runs the upgrade from 1.
        db.setVersion(1);
        db.close();

        // Only the DAO manager is initialized here, which reopens the file and runs the upgrade.
        CommonDaoManager.initialize(app);
        assertEquals(3, Video.getCount());
        // The upgrade reports its from and to versions through Crashlytics.setInt, which the stub
        // keeps in its static map.
        assertEquals(Integer.valueOf(1), Crashlytics.ints.get("UpgradedDbFrom"));
        assertEquals(Integer.valueOf(8), Crashlytics.ints.get("UpgradedDbTo"));
        // The token is left as an empty string rather than the value set before the upgrade.
        assertEquals("", Preferences.getInstance().getString("SYNC_TOKEN"));
        db = SQLiteDatabase.openDatabase(app.getDatabasePath("marcopolo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String[] column : ADDED) {
            // Each query throws if its column was not added back, so no assertion is needed.
            db.rawQuery("SELECT " + column[1] + " FROM " + column[0], null).close();
        }
        db.close();
        // The states change after initialize returns, so each loop polls up to 100 times at 50 ms,
        // about 5 seconds, before the asserts below.
        for (int i = 0; i < 100 && Video.get(uploading.getID()).getVideoUploadState() != Video.VideoUploadState.READY; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 100 && Video.get(downloading.getID()).getThumbDownloadState() != Video.ThumbDownloadState.READY; i++) {
            Thread.sleep(50);
        }
        assertEquals(Video.VideoUploadState.READY, Video.get(uploading.getID()).getVideoUploadState());
        assertEquals(Video.ThumbDownloadState.READY, Video.get(downloading.getID()).getThumbDownloadState());
        // The video not marked ready for upload keeps READY_TO_CONTINUE, so the reset depends on
        // that flag as well as the state.
        assertEquals(Video.VideoUploadState.READY_TO_CONTINUE, Video.get(waiting.getID()).getVideoUploadState());
    }

    @Test
    public void registeredUsersGetOneOnOneConversationsWithoutTheCurrentUser() throws Exception {
        CLMainApplication app = Fresh.app();
        app.initialize();
        // The friend is registered but SERVER_USER_ID is not set yet, so there is no current user.
        User friend = User.createOrUpdateByPhone("+15550100002", new JSONObject("{\"user_id\": \"friend\", \"is_registered\": true}"));
        // no current user yet (no sign-in), then a signed-in one
        List<Conversation> created = Conversation.createForAllRegisteredUsers();
        // With no current user, the first call gives a conversation whose only member is the
        // friend.
        assertEquals(List.of(friend), created.get(0).getUsers());
        User.createOrUpdateByPhone("+15550100001", new JSONObject("{\"user_id\": \"me\", \"is_registered\": true}"));
        Preferences.getInstance().setString("SERVER_USER_ID", "me");
        User.createOrUpdateByPhone("+15550100003", new JSONObject("{\"user_id\": \"other\", \"is_registered\": true}"));
        // The second call gives just one conversation, for "other": the friend already has one and
        // "me" is the current user.
        assertEquals(1, Conversation.createForAllRegisteredUsers().size());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("marcopolo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // One row per conversation, the friend's and the other user's; the current user is in
        // neither.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "conversationuser"));
        db.close();
    }

    private static List<String> tables(CLMainApplication app) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("marcopolo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // sqlite% drops SQLite's own tables and android_metadata is Android's locale table, so
        // only the app's tables remain.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata' ORDER BY name", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }
}
