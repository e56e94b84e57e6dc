/*
 * Creates and upgrades the SQLite database "marcopolo.db" for the app's ORMLite models. The schema
 * version comes from the "dbVersionCode" manifest meta-data. On first creation it makes each model
 * table and, if an old "joya.db" file exists, copies two credentials from it into Preferences. On
 * upgrade it applies every column addition above the old version, clears the stored sync token and
 * starts background tasks that reset videos whose uploads or downloads were left unfinished.
 * onUpgrade calls CommonDaoManager.getInstance, which throws unless that manager has been
 * initialized.
 */
package co.prisator.marcopolo.backend.ormlite;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.ConversationUser;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Request;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.models.VideoType;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.utils.Preferences;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper {
    final static Logger Log = LoggerFactory.getLogger(DatabaseOpenHelper.class);

    private Context _context;

    /**
     * getVersionNumber is static because it must run inside the super call, before the object
     * exists. The ormlite_config resource gives ORMLite its table configuration.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, "marcopolo.db", null, getVersionNumber(), R.raw.ormlite_config);
        _context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
        String build = ModelLibrary.getInstance().getBuildNumber();
        Log.debug("DB create - build number: " + build);
        try {
            // If creating any table fails, creation aborts with a RuntimeException and the
            // credential copy below never runs.
            TableUtils.createTable(connection, Conversation.class);
            TableUtils.createTable(connection, ConversationUser.class);
            TableUtils.createTable(connection, Message.class);
            TableUtils.createTable(connection, Request.class);
            TableUtils.createTable(connection, User.class);
            TableUtils.createTable(connection, Video.class);
            TableUtils.createTable(connection, VideoType.class);
        } catch (SQLException e) {
            Log.error("Failed to create database open helper", e);
            throw new RuntimeException(e);
        }

        // migrate AVK credentials from joya.db
        File avkDBFile = _context.getDatabasePath("joya.db");
        // Opens the old database read-only, reads only the first row of CurrentUser and stores its
        // _id and _sharedSecret as AVK_USER_ID and AVK_SHARED_SECRET.
        if (avkDBFile.exists()) {
            try {
                SQLiteDatabase avkDB = SQLiteDatabase.openDatabase(avkDBFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = avkDB.rawQuery("SELECT _id, _sharedSecret FROM CurrentUser", new String[]{});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String userID = cursor.getString(cursor.getColumnIndex("_id"));
                        String sharedSecret = cursor.getString(cursor.getColumnIndex("_sharedSecret"));

                        Log.debug("Got AVK credentials from AVK DB - userID: " + userID);

                        Preferences preferences = Preferences.getInstance();
                        preferences.setString("AVK_USER_ID", userID);
                        preferences.setString("AVK_SHARED_SECRET", sharedSecret);
                    }

                    cursor.close();
                }

                avkDB.close();
            } catch (SQLiteException e) {
                Log.warn("Error migrating from old DB", e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion) {
        Log.debug("DB upgrade old: ", oldVersion, " new: ", newVersion);
        // Records the range, both here and in Crashlytics, before any step runs, so it is known
        // even if a step below throws.
        CommonDaoManager.getInstance().setUpgradedDb(oldVersion, newVersion);

        try {
            // The steps add up rather than exclude each other. An old version of 5 skips the first
            // four blocks and runs the < 6, < 7 and < 8 ones, adding _iconDownloadState,
            // _iconUploadState and _hidden. A new step goes at the end with the next number,
            // matching a raised dbVersionCode.
            if (oldVersion < 2) {
                Log.debug("< 2: adding _deleted to Message");
                CommonDaoManager.getInstance().getMessageDao().executeRaw("ALTER TABLE 'Message' ADD COLUMN _deleted BOOLEAN");
            }

            if (oldVersion < 3) {
                Log.debug("< 3: adding _serverNotificationAt, _videoBufferedAt, _userPlayStartAt to Video");
                Dao<Video, String> videoDao = CommonDaoManager.getInstance().getVideoDao();
                videoDao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _serverNotificationAt INTEGER");
                videoDao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _videoBufferedAt INTEGER");
                videoDao.executeRaw("ALTER TABLE 'Video' ADD COLUMN _userPlayStartAt INTEGER");
            }

            if (oldVersion < 4) {
                Log.debug("< 4: adding _mostRecentInviteMessage to Conversation");
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _inviteMessage STRING");
            }

            if (oldVersion < 5) {
                Log.debug("< 5: adding _iconID, _title, _group to Conversation");
                Dao<Conversation, Integer> conversationDao = CommonDaoManager.getInstance().getConversationDao();
                conversationDao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconID STRING");
                conversationDao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _title STRING");
                conversationDao.executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _group BOOLEAN");
            }

            if (oldVersion < 6) {
                Log.debug("< 6: adding _iconDownloadState to Conversation");
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconDownloadState STRING");
            }

            if (oldVersion < 7) {
                Log.debug("< 7: adding _iconUploadState to Conversation");
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _iconUploadState STRING");
            }

            if (oldVersion < 8) {
                Log.debug("< 8: adding _hidden to Conversation");
                CommonDaoManager.getInstance().getConversationDao().executeRaw("ALTER TABLE 'Conversation' ADD COLUMN _hidden BOOLEAN");
            }

            // clear the sync token
            Preferences.getInstance().setString("SYNC_TOKEN", "");

            // on upgrade, reset all pending uploads and downloads
            Log.debug("Resetting upload status");
            final Dao<Video, String> videoDao = CommonDaoManager.getInstance().getVideoDao();
            QueryBuilder<Video, String> queryBuilder = videoDao.queryBuilder();
            // Matches videos marked _readyForUpload whose thumbnail upload, video prep or video
            // upload is not COMPLETE. For example, a ready video with only its thumbnail uploaded
            // still matches.
            Where where = queryBuilder.where();
            where.and(where.or(where.ne("_thumbUploadState", Video.ThumbUploadState.COMPLETE),
                            where.ne("_videoPrepState", Video.VideoPrepState.COMPLETE),
                            where.ne("_videoUploadState", Video.VideoUploadState.COMPLETE)),
                    where.eq("_readyForUpload", true));
            // The list is queried now, on the upgrading thread, and captured by the task, which
            // resets the videos later.
            final List<Video> clearUploadVideos = queryBuilder.query();

            (new BackgroundTask("Batch clearing upload videos") {
                @Override
                protected void doInBackground() {
                    try {
                        // All updates go through one callBatchTasks call. An exception from one
                        // video ends the loop, so the remaining videos are not reset, and the
                        // error is only logged.
                        videoDao.callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (Video video : clearUploadVideos) {
                                    video.resetUpload();
                                    video.update();
                                }

                                return null;
                            }
                        });
                    } catch (Exception e) {
                        Log.error("Failed up reset upload for videos", e);
                    }
                }
            }).execute();

            Log.debug("Resetting download status");
            queryBuilder = videoDao.queryBuilder();
            where = queryBuilder.where();
            where.or(where.and(where.ne("_thumbDownloadState", Video.ThumbDownloadState.COMPLETE),
                            where.eq("_readyForThumbDownload", true)),
                    where.and(where.ne("_videoDownloadState", Video.VideoDownloadState.COMPLETE),
                            where.eq("_readyForVideoDownload", true)));
            final List<Video> clearDownloadVideos = queryBuilder.query();

            (new BackgroundTask("Batch clearing download videos") {
                @Override
                protected void doInBackground() {
                    try {
                        videoDao.callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (Video video : clearDownloadVideos) {
                                    video.resetDownload();
                                    video.update();
                                }

                                return null;
                            }
                        });
                    } catch (Exception e) {
                        Log.error("Failed up reset download for videos", e);
                    }
                }
            }).execute();

        } catch (SQLException e) {
            Log.error("Failed to update tables!", e);
            // A SQLException from any step or query aborts the upgrade with a RuntimeException. A
            // reset task that was already started is not cancelled.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads "dbVersionCode" from the application's manifest meta-data and parses its string form,
     * so a value stored as a number or as a string both work. A missing key throws a
     * RuntimeException with no message, and a non-numeric value throws NumberFormatException. It
     * uses ModelLibrary's context, so ModelLibrary must be set up first.
     */
    private static int getVersionNumber() {
        Context context = ModelLibrary.getInstance().getContext();

        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            Bundle metaData = null;
            ApplicationInfo appInfo = packageManager != null
                    ? packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    : null;

            if (appInfo != null) {
                metaData = appInfo.metaData;
            }

            Object versionNumber = null;
            if (metaData != null) {
                versionNumber = metaData.get("dbVersionCode");
            }

            if (versionNumber == null) {
                throw new RuntimeException();
            }

            return Integer.parseInt(versionNumber.toString());
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("Failed to get version number", e);
            throw new RuntimeException(e);
        }
    }
}
