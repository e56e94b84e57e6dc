/*
 * Holds one video as an ORMLite row and drives its thumbnail and video uploads and downloads
 * through state fields, per-video task chains and static DAO queries. Each stage state has its own
 * lock: its setter calls notifyAll when the state reaches COMPLETE, and the matching waitFor
 * method blocks until then. The queue methods create a task chain the first time they pass
 * isQueueable and reuse it afterwards; queueTasks finds unfinished rows, for example after the app
 * restarts, and queues them again. post() registers the video with the server and stores the
 * returned upload URL and video types through update(JSONObject), while put() hands the upload of
 * one type to VideoType. The static helpers look rows up, create them, delete or export videos
 * that no undeleted message uses, and move prefixed files to plain names.
 */
package co.prisator.marcopolo.backend.models;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.tasks.ThumbDownloadTaskChain;
import co.prisator.marcopolo.backend.tasks.ThumbUploadTaskChain;
import co.prisator.marcopolo.backend.tasks.VideoDownloadTaskChain;
import co.prisator.marcopolo.backend.tasks.VideoUploadTaskChain;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.XIDUtils;
import co.prisator.marcopolo.frontend.activities.WalkthroughActivity;
import co.prisator.marcopolo.frontend.utils.MessengerUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseDaoEnabled, so create, update and delete act on the DAO that create(Video) sets
 * before the insert; rows are keyed by the String _id.
 */
public class Video extends BaseDaoEnabled<Video, String> {

    private static final Logger Log = LoggerFactory.getLogger(Video.class);
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. post() skips a new request only while the stored thumbnail
     * upload URL is younger than this.
     */
    private static final long UPLOAD_URL_EXPIRATION_TIME = 30 * 60 * 1000; // 30 minutes

    /**
     * Each COLUMN_ constant equals its field's name, which ORMLite uses as the column name by
     * default, so the query builders below refer to columns through these constants.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Final and set once per instance: the XIDUtils.toXID form of a fresh random UUID for local
     * videos, or the server ID for remote ones. The no-arg constructor sets null and ORMLite fills
     * in the stored value on load.
     */
    @DatabaseField(id = true)
    private final String _id;
    public static final String COLUMN_KEY = "_key";
    /**
     * The UUID string. The mp4, jpg and gif filenames come from it through
     * FileUtils.getFilenameFromKey, and for remote videos it is derived from the ID with
     * XIDUtils.fromXID.
     */
    @DatabaseField
    private volatile String _key;
    public static final String COLUMN_LOCAL_PATH = "_localPath";
    /**
     * Null for videos built from a server ID; local constructors generate it when none is given.
     */
    @DatabaseField
    private volatile String _localPath;
    public static final String COLUMN_THUMB_UPLOAD_STATE = "_thumbUploadState";
    @DatabaseField
    private volatile ThumbUploadState _thumbUploadState;
    public static final String COLUMN_VIDEO_PREP_STATE = "_videoPrepState";
    @DatabaseField
    private volatile VideoPrepState _videoPrepState;
    public static final String COLUMN_VIDEO_UPLOAD_STATE = "_videoUploadState";
    @DatabaseField
    private volatile VideoUploadState _videoUploadState;
    public static final String COLUMN_THUMB_DOWNLOAD_STATE = "_thumbDownloadState";
    @DatabaseField
    private volatile ThumbDownloadState _thumbDownloadState;
    public static final String COLUMN_VIDEO_DOWNLOAD_STATE = "_videoDownloadState";
    @DatabaseField
    private volatile VideoDownloadState _videoDownloadState;
    public static final String COLUMN_DURATION = "_duration";
    @DatabaseField
    private volatile long _duration;
    public static final String COLUMN_LOCAL_CREATED_AT = "_localCreatedAt";
    /**
     * Stamped when the object is built; a row loaded from the database carries its stored value
     * instead. queueTasks sorts uploads by it oldest first and downloads newest first.
     */
    @DatabaseField
    private final long _localCreatedAt;
    public static final String COLUMN_LOCAL_VIEWED_AT = "_localViewedAt";
    @DatabaseField
    private volatile long _localViewedAt;
    public static final String COLUMN_SERVER_NOTIFICATION_AT = "_serverNotificationAt";
    @DatabaseField
    private volatile long _serverNotificationAt;
    public static final String COLUMN_VIDEO_BUFFERED_AT = "_videoBufferedAt";
    @DatabaseField
    private volatile long _videoBufferedAt;
    public static final String COLUMN_PLAY_START_AT = "_userPlayStartAt";
    @DatabaseField
    private volatile long _userPlayStartAt;
    private volatile boolean _writeInProgress;
    private volatile boolean _playingFromFile;
    public static final String COLUMN_ORIENTATION = "_orientation";
    @DatabaseField
    private volatile Orientation _orientation;
    public static final String COLUMN_POSTED = "_posted";
    @DatabaseField
    private volatile boolean _posted;
    public static final String COLUMN_DELETED = "_deleted";
    @DatabaseField
    private volatile boolean _deleted;
    public static final String COLUMN_FROM_RECORDER = "_fromRecorder";
    @DatabaseField
    private volatile boolean _fromRecorder;
    public static final String COLUMN_TRANSCODE_NEEDED = "_transcodeNeeded";
    @DatabaseField
    private volatile boolean _transcodeNeeded;
    public static final String COLUMN_READY_FOR_UPLOAD = "_readyForUpload";
    @DatabaseField
    private volatile boolean _readyForUpload;
    public static final String COLUMN_READY_FOR_THUMB_DOWNLOAD = "_readyForThumbDownload";
    @DatabaseField
    private volatile boolean _readyForThumbDownload;
    public static final String COLUMN_READY_FOR_VIDEO_DOWNLOAD = "_readyForVideoDownload";
    @DatabaseField
    private volatile boolean _readyForVideoDownload;
    public static final String COLUMN_VIEWED = "_viewed";
    @DatabaseField
    private volatile boolean _viewed;
    public static final String COLUMN_FRONT_CAMERA = "_frontCamera";
    @DatabaseField
    private volatile boolean _frontCamera;
    public static final String COLUMN_THUMB_UPLOAD_URL = "_thumbUploadURL";
    @DatabaseField
    private volatile String _thumbUploadURL;
    /**
     * Set when update(JSONObject) receives a thumbnail_upload_url; post() measures the URL's age
     * from it.
     */
    @DatabaseField
    private volatile long _uploadURLCreatedAt;
    /**
     * Stored as one serialized blob. getUploadBlockIDs hands out this live list, so callers change
     * it in place, and the changes reach the database only on the next update(). resetUpload
     * empties it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private final LinkedList<String> _uploadBlockIDs = new LinkedList<String>();
    @DatabaseField
    private volatile long _bytesUploaded;
    @DatabaseField
    private volatile boolean _headerUploaded;

    /**
     * Carries no state condition of its own: waitForFileWrite returns on notifyFileWrite, on
     * timeout or on a spurious wakeup, so callers must check the file state again themselves.
     */
    private final Object _fileLock = new Object();
    /**
     * Serializes post(), so two threads cannot send the POST request for the same video at the
     * same time.
     */
    private final Object _postLock = new Object();
    /**
     * One monitor per stage state. Only that stage's setter notifies it, and its waitFor method
     * waits on it.
     */
    private final Object _thumbUploadCompleteLock = new Object();
    private final Object _videoPrepCompleteLock = new Object();
    private final Object _videoUploadCompleteLock = new Object();
    private final Object _thumbDownloadCompleteLock = new Object();
    private final Object _videoDownloadCompleteLock = new Object();

    /**
     * Created lazily by the queue methods, at most one per chain kind per instance. They are not
     * persisted, so a reloaded instance has none until queueTasks or a caller queues again.
     */
    private volatile ThumbUploadTaskChain _thumbUploadTaskChain;
    private volatile VideoUploadTaskChain _videoUploadTaskChain;
    private volatile ThumbDownloadTaskChain _thumbDownloadTaskChain;
    private volatile VideoDownloadTaskChain _videoDownloadTaskChain;

    /**
     * Cache of VideoType objects by type name. getVideoType fills it and the main constructor
     * seeds it with mp4.
     */
    private final ConcurrentHashMap<String, VideoType> _videoTypes = new ConcurrentHashMap<String, VideoType>();

    /**
     * Needed by ORMLite to build instances when loading rows. The _id placeholder is replaced by
     * the stored value.
     */
    private Video() {
        // used by database
        _id = null;
        _localCreatedAt = System.currentTimeMillis();
    }

    /**
     * An empty recorder video: with a null path the main constructor generates one under the files
     * directory, and no transcoding is flagged.
     */
    private Video(boolean localOnly) {
        this(null, true, false, localOnly);
    }

    /**
     * Wraps an existing file at localPath, marked as not from the recorder.
     */
    private Video(String localPath, boolean transcodeNeeded, boolean localOnly) {
        this(localPath, false, transcodeNeeded, localOnly);
    }

    /**
     * Lets the main constructor generate the target path, then copies the stream into that file in
     * 1024-byte chunks and builds its thumbnail.
     */
    private Video(InputStream videoStream, boolean localOnly) {
        this(null, false, false, localOnly);

        // The try-with-resources closes both the given stream and the output file. On IOException
        // the error is only logged and the object still exists, with a missing or partial file and
        // possibly no thumbnail.
        try (videoStream; OutputStream output = new FileOutputStream(_localPath)) {
            int read;
            byte[] bytes = new byte[1024];
            while ((read = videoStream.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            output.flush();
            ImageUtils.createThumbnail(this);
        } catch (IOException exception) {
            Log.error("Failed to copy from stream", exception);
        }
    }

    /**
     * A localOnly video gets all three upload stages COMPLETE, which keeps it out of the upload
     * query in queueTasks. Download stages start COMPLETE because the content is already on the
     * device.
     */
    private Video(String localPath, boolean fromRecorder, boolean transcodeNeeded, boolean localOnly) {
        _localPath = localPath;
        _fromRecorder = fromRecorder;
        _transcodeNeeded = transcodeNeeded;

        if (localOnly) {
            _thumbUploadState      = ThumbUploadState.COMPLETE;
            _videoPrepState        = VideoPrepState.COMPLETE;
            _videoUploadState      = VideoUploadState.COMPLETE;
        } else {
            _thumbUploadState      = ThumbUploadState.READY;
            _videoPrepState        = VideoPrepState.READY;
            _videoUploadState      = VideoUploadState.READY;
        }
        _thumbDownloadState    = ThumbDownloadState.COMPLETE;
        _videoDownloadState    = VideoDownloadState.COMPLETE;

        _orientation           = Orientation.UNKNOWN;
        _localCreatedAt = System.currentTimeMillis();
        // One UUID yields both the ID and the key; the String constructor goes the other way and
        // derives the key from the ID with XIDUtils.fromXID.
        UUID uuid = UUID.randomUUID();
        _id = XIDUtils.toXID(uuid);
        _key = uuid.toString();
        if (_localPath == null) {
            // For example, key k gives filesDir/k.mp4. This name is built without
            // FileUtils.getFilenameFromKey.
            _localPath = ModelLibrary.getInstance().getFilesDir() + File.separator + _key + ".mp4";
        }

        // Immediately create mp4 type for local usage.
        _videoTypes.put(Video.MP4_TYPE, VideoType.create(this, Video.MP4_TYPE));
    }

    /**
     * A video known only by its server ID: nothing to upload, so upload stages are COMPLETE; both
     * downloads start READY; and it counts as posted because the server already has it.
     */
    private Video(String id) {
        _id = id;
        _key = XIDUtils.fromXID(_id).toString();
        _localPath = null;
        _localCreatedAt = System.currentTimeMillis();
        _thumbUploadState = ThumbUploadState.COMPLETE;
        _videoPrepState = VideoPrepState.COMPLETE;
        _videoUploadState = VideoUploadState.COMPLETE;
        _thumbDownloadState = ThumbDownloadState.READY;
        _videoDownloadState = VideoDownloadState.READY;
        _orientation = Orientation.UNKNOWN;
        _posted = true;
    }

    public static final String MP4_TYPE = "mp4";

    ////////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    ////////////////////////////////////////////////////////////////////////////

    public String getID() {
        return _id;
    }

    public String getKey() {
        return _key;
    }
    public void setKey(String key) { _key = key; }

    public String getLocalPath() {
        return _localPath;
    }
    public void setLocalPath(String localPath) {
        _localPath = localPath;
    }

    public ThumbUploadState getThumbUploadState() {
        return _thumbUploadState;
    }
    /**
     * The state is written under the stage lock, so a waiter cannot test the old value and miss
     * the wakeup. Waiters are woken only when the new state is COMPLETE. This pattern repeats for
     * all five stage setters.
     */
    public void setThumbUploadState(ThumbUploadState thumbUploadState) {
        synchronized (_thumbUploadCompleteLock) {
            _thumbUploadState = thumbUploadState;
            if (thumbUploadState == ThumbUploadState.COMPLETE) {
                _thumbUploadCompleteLock.notifyAll();
            }
        }
    }

    public VideoPrepState getVideoPrepState() {
        return _videoPrepState;
    }
    public void setVideoPrepState(VideoPrepState videoPrepState) {
        synchronized (_videoPrepCompleteLock) {
            _videoPrepState = videoPrepState;
            if (videoPrepState == VideoPrepState.COMPLETE) {
                _videoPrepCompleteLock.notifyAll();
            }
        }
    }

    public VideoUploadState getVideoUploadState() {
        return _videoUploadState;
    }
    public void setVideoUploadState(VideoUploadState videoUploadState) {
        synchronized (_videoUploadCompleteLock) {
            _videoUploadState = videoUploadState;
            if (videoUploadState == VideoUploadState.COMPLETE) {
                _videoUploadCompleteLock.notifyAll();
            }
        }
    }

    public ThumbDownloadState getThumbDownloadState() {
        return _thumbDownloadState;
    }
    public void setThumbDownloadState(ThumbDownloadState thumbDownloadState) {
        synchronized (_thumbDownloadCompleteLock) {
            _thumbDownloadState = thumbDownloadState;
            if (thumbDownloadState == ThumbDownloadState.COMPLETE) {
                _thumbDownloadCompleteLock.notifyAll();
            }
        }
    }

    public VideoDownloadState getVideoDownloadState() {
        return _videoDownloadState;
    }
    public void setVideoDownloadState(VideoDownloadState videoDownloadState) {
        synchronized (_videoDownloadCompleteLock) {
            _videoDownloadState = videoDownloadState;
            if (videoDownloadState == VideoDownloadState.COMPLETE) {
                _videoDownloadCompleteLock.notifyAll();
            }
        }
    }

    /**
     * Milliseconds, as the accessor names state.
     */
    public long getDurationMs() {
        return _duration;
    }
    public void setDurationMs(long durationMs) {
        _duration = durationMs;
    }

    public long getLocalCreatedAt() {
        return _localCreatedAt;
    }

    public long getLocalViewedAt() {
        return _localViewedAt;
    }
    public void setLocalViewedAt(long localViewedAt) {
        _localViewedAt = localViewedAt;
    }

    public long getServerNotificationAt() {
        return _serverNotificationAt;
    }
    public void setServerNotificationAt(long serverNotificationAt) {
        _serverNotificationAt = serverNotificationAt;
    }

    public long getVideoBufferedAt() {
        return _videoBufferedAt;
    }
    public void setVideoBufferedAt(long videoBufferedAt) {
        _videoBufferedAt = videoBufferedAt;
    }

    public long getUserPlayStartAt() {
        return _userPlayStartAt;
    }
    public void setUserPlayStartAt(long userPlayStartAt) {
        _userPlayStartAt = userPlayStartAt;
    }

    public boolean isWriteInProgress() {
        return _writeInProgress;
    }
    public void setWriteInProgress(boolean writeInProgress) {
        _writeInProgress = writeInProgress;
    }

    public boolean isPlayingFromFile() {
        return _playingFromFile;
    }
    public void setPlayingFromFile(boolean playingFromFile) {
        _playingFromFile = playingFromFile;
    }

    public boolean isTranscodeNeeded() {
        return _transcodeNeeded;
    }

    public boolean isReadyForUpload() {
        return _readyForUpload;
    }
    public void setReadyForUpload(boolean readyForUpload) {
        _readyForUpload = readyForUpload;
    }

    public boolean isReadyForThumbDownload() {
        return _readyForThumbDownload;
    }
    public void setReadyForThumbDownload(boolean readyForThumbDownload) {
        _readyForThumbDownload = readyForThumbDownload;
    }

    public boolean isReadyForVideoDownload() {
        return _readyForVideoDownload;
    }
    public void setReadyForVideoDownload(boolean readyForVideoDownload) {
        _readyForVideoDownload = readyForVideoDownload;
    }

    public boolean isViewed() {
        return _viewed;
    }
    public boolean isPosted() { return _posted; }
    public boolean isDeleted() { return _deleted; }
    public void setViewed(boolean viewed) {
        _viewed = viewed;
    }

    public boolean isFromRecorder() {
        return _fromRecorder;
    }

    public boolean isFrontCamera() {
        return _frontCamera;
    }
    public void setFrontCamera(boolean frontCamera) {
        _frontCamera = frontCamera;
    }

    public String getThumbUploadURL() {
        return _thumbUploadURL;
    }
    public void setThumbUploadURL(String thumbUploadURL) {
        _thumbUploadURL = thumbUploadURL;
    }

    /**
     * Returns the live persisted list, not a copy.
     */
    public LinkedList<String> getUploadBlockIDs() {
        return _uploadBlockIDs;
    }

    public long getBytesUploaded() {
        return _bytesUploaded;
    }
    public void setBytesUploaded(long bytesUploaded) {
        _bytesUploaded = bytesUploaded;
    }
    /**
     * Synchronized because += on a volatile long is not atomic. Two unsynchronized threads adding
     * 100 each to 0 could leave 100 instead of 200.
     */
    public synchronized void incrementBytesUploaded(long amount) {
        _bytesUploaded += amount;
    }

    public boolean hasHeaderUploaded() { return _headerUploaded; }
    public void setHeaderUploaded(boolean headerUploaded) { _headerUploaded = headerUploaded; }

    public Orientation getOrientation() {
        return _orientation;
    }
    public void setOrientation(Orientation orientation) {
        _orientation = orientation;
    }

    /**
     * The cache is checked first; on a miss VideoType.get loads the type. Only non-null results
     * are cached, so an unknown type is looked up again on each call.
     */
    public synchronized VideoType getVideoType(String typeName) {
        VideoType videoType;
        if (_videoTypes.containsKey(typeName)) {
            videoType = _videoTypes.get(typeName);
        } else {
            videoType = VideoType.get(this, typeName);
            if (videoType != null) {
                _videoTypes.put(typeName, videoType);
            }
        }
        return videoType;
    }

    /**
     * Example: an API URL ending in a slash plus "videos/" plus the ID. The mp4, thumbnail and
     * POST URLs all build on this.
     */
    public String getBaseURL() {
        return ModelLibrary.getInstance().getAPIURL() + "videos/" + getID();
    }

    /**
     * An entry for this ID in the VIDEO_DOWNLOAD_URL_OVERRIDES preference wins. Otherwise the base
     * URL is followed by /mp4/video and the API_TOKEN preference as the api_token query parameter.
     * addVideoUrlOverride writes those entries.
     */
    public String getMP4VideoURL() {
        String videoURL = null;
        HashMap<String, String> videoUrlOverrides = (HashMap<String, String>)
                Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        if (videoUrlOverrides != null) {
            videoURL = videoUrlOverrides.get(getID());
        }
        if (videoURL == null) {
            String apiToken = Preferences.getInstance().getString("API_TOKEN");
            videoURL = getBaseURL() + "/mp4/video?api_token=" + apiToken;
        }
        return videoURL;
    }

    /**
     * True exactly when getMP4VideoURL would return an override rather than the API URL.
     */
    public boolean isContentStatic() {
        HashMap<String, String> videoUrlOverrides = (HashMap<String, String>)
                Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        return (videoUrlOverrides != null && videoUrlOverrides.get(getID()) != null);
    }

    /**
     * Base URL plus /thumbnail with the same api_token parameter as the mp4 URL.
     */
    public String getThumbURL() {
        String apiToken = Preferences.getInstance().getString("API_TOKEN");
        return getBaseURL() + "/thumbnail?api_token=" + apiToken;
    }

    /**
     * An override path from THUMB_PATH_OVERRIDES is taken relative to the files directory. Without
     * one, the name is the key plus .jpg, mapped through FileUtils.getFilenameFromKey.
     */
    public String getThumbPath() {
        String thumbPath = null;
        HashMap<String, String> thumbPathOverrides = (HashMap<String, String>)
                Preferences.getInstance().getObject("THUMB_PATH_OVERRIDES");
        if (thumbPathOverrides != null) {
            String path = thumbPathOverrides.get(getID());
            if (path != null) {
                thumbPath = ModelLibrary.getInstance().getFilesDir() + File.separator + path;
            }
        }

        if (thumbPath == null) {
            String filename = getKey() + ".jpg";
            filename = FileUtils.getFilenameFromKey(filename);
            thumbPath = ModelLibrary.getInstance().getFilesDir() + File.separator + filename;
        }

        return thumbPath;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Instance Methods
    ////////////////////////////////////////////////////////////////////////////

    public synchronized void resetUpload() {
        _thumbUploadState = ThumbUploadState.READY;
        _videoPrepState = VideoPrepState.READY;
        _videoUploadState = VideoUploadState.READY;
        _bytesUploaded = 0;
        _headerUploaded = false;
        if (_uploadBlockIDs != null) {
            _uploadBlockIDs.clear();
        }
    }

    /**
     * Writes the fields directly, bypassing the setters; no waiters are woken, which matters only
     * for a COMPLETE state. The caller must call update() to persist.
     */
    public synchronized void resetDownload() {
        _thumbDownloadState = ThumbDownloadState.READY;
        _videoDownloadState = VideoDownloadState.READY;
    }

    /**
     * The chain class decides through isQueueable whether the current state allows queueing. The
     * chain is built on the first pass and reused on later calls. The other three queue methods
     * work the same way.
     */
    public synchronized void queueThumbUploadTask() {
        if (ThumbUploadTaskChain.isQueueable(this)) {
            if (_thumbUploadTaskChain == null) {
                _thumbUploadTaskChain = new ThumbUploadTaskChain(this);
            }
            _thumbUploadTaskChain.queueTask();
        }
    }

    public synchronized void queueVideoUploadTask() {
        if (VideoUploadTaskChain.isQueueable(this)) {
            if (_videoUploadTaskChain == null) {
                _videoUploadTaskChain = new VideoUploadTaskChain(this);
            }
            _videoUploadTaskChain.queueTask();
        }
    }

    public synchronized void queueThumbDownloadTask() {
        if (ThumbDownloadTaskChain.isQueueable(this)) {
            if (_thumbDownloadTaskChain == null) {
                _thumbDownloadTaskChain = new ThumbDownloadTaskChain(this);
            }
            _thumbDownloadTaskChain.queueTask();
        }
    }

    public synchronized void queueVideoDownloadTask() {
        if (VideoDownloadTaskChain.isQueueable(this)) {
            if (_videoDownloadTaskChain == null) {
                _videoDownloadTaskChain = new VideoDownloadTaskChain(this);
            }
            _videoDownloadTaskChain.queueTask();
        }
    }

    /**
     * Does nothing if no download was ever queued on this instance.
     */
    public synchronized void cancelVideoDownloadTask() {
        if (_videoDownloadTaskChain != null) {
            _videoDownloadTaskChain.cancelTask();
        }
    }

    /**
     * Cancels only the chains this instance has created; chains never queued here are untouched.
     */
    public synchronized void cancelAllTasks() {
        if (_thumbUploadTaskChain != null) {
            _thumbUploadTaskChain.cancelTask();
        }
        if (_videoUploadTaskChain != null) {
            _videoUploadTaskChain.cancelTask();
        }
        if (_thumbDownloadTaskChain != null) {
            _thumbDownloadTaskChain.cancelTask();
        }
        if (_videoDownloadTaskChain != null) {
            _videoDownloadTaskChain.cancelTask();
        }
    }

    /**
     * Stores a new thumbnail upload URL with the time it arrived, which restarts the 30-minute
     * window in post(). The row is saved before each entry of video_types is created or updated as
     * a VideoType. A JSONException is logged and rethrown unchecked.
     */
    public synchronized void update(JSONObject videoJSON) {
        try {
            if (videoJSON.has("thumbnail_upload_url")) {
                setThumbUploadURL(videoJSON.getString("thumbnail_upload_url"));
                _uploadURLCreatedAt = System.currentTimeMillis();
            }
            update();
            if (videoJSON.has("video_types")) {
                JSONObject videoTypes = videoJSON.getJSONObject("video_types");
                JSONArray keys = videoTypes.names();
                for (int i = 0; i < keys.length(); i++) {
                    String typeName = keys.getString(i);
                    VideoType.createOrUpdate(this, typeName, videoTypes.getJSONObject(typeName));
                }
            }
        } catch (JSONException e) {
            Log.error("Failed to update video", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Routes every plain update() through update(false), so a video already marked deleted is not
     * written again.
     */
    @Override
    public int update() {
        return update(false);
    }

    /**
     * Saves on the CommonDaoManager queue through a VideoUpdateRunnable instead of on the calling
     * thread.
     */
    public void updateAsynchronous() {
        VideoUpdateRunnable updateRunnable = new VideoUpdateRunnable(this);
        CommonDaoManager.getInstance().queue(updateRunnable);
    }

    /**
     * Acts only when isOrphaned finds no undeleted message using this video; otherwise returns 0
     * and changes nothing. It marks the row deleted and saves it with includeDeleted true, so the
     * flag itself reaches the database. Then it cancels tasks, removes the mp4, gif and jpg files
     * named from the key, and finally deletes the row. Returns the number of rows deleted.
     */
    @Override
    public int delete() {
        if (isOrphaned(this)) {
            synchronized (this) {
                Log.debug("video " + getID() + " delete() called, post sent: " + _posted);
                _deleted = true;
                update(true);
                cancelAllTasks();
            }

            Context context = ModelLibrary.getInstance().getContext();
            File filesDir = context.getFilesDir();

            String filename = _key + ".mp4";
            filename = FileUtils.getFilenameFromKey(filename);
            File file = new File(filesDir, filename);
            if (file.exists() ) {
                file.delete();
            }

            filename = _key + ".gif";
            filename = FileUtils.getFilenameFromKey(filename);
            file = new File(filesDir, filename);
            if (file.exists() ) {
                file.delete();
            }

            filename = _key + ".jpg";
            filename = FileUtils.getFilenameFromKey(filename);
            file = new File(filesDir, filename);
            if (file.exists() ) {
                file.delete();
            }

            return deleteFromLocalDB();
        } else {
            return 0;
        }
    }

    /**
     * Removes only the row: no orphan check, no file cleanup and no task cancelling. Returns 0 on
     * SQL failure.
     */
    public int deleteFromLocalDB() {
        try {
            return super.delete();
        } catch (SQLException e) {
            Log.error("Failed to delete video", e);
        }
        return 0;
    }

    /**
     * A timeout of 0 waits until notified, as Object.wait defines. An interrupt is logged and ends
     * the wait early.
     */
    public void waitForFileWrite(long timeout) {
        synchronized (_fileLock) {
            try {
                _fileLock.wait(timeout);
            } catch (InterruptedException e) {
                Log.error("Interrupted waiting for file wait", e);
            }
        }
    }

    public void notifyFileWrite() {
        synchronized (_fileLock) {
            _fileLock.notifyAll();
        }
    }

    /**
     * The loop tests the state again after every wakeup, so spurious wakeups are harmless.
     * Interrupts are logged and swallowed, which also clears the thread's interrupt flag, and
     * waiting goes on. Only COMPLETE ends the wait; other states, including UNRECOVERABLE, keep
     * the thread blocked. The four waitFor methods below behave the same.
     */
    public void waitForThumbUploadComplete() {
        synchronized (_thumbUploadCompleteLock) {
            while (_thumbUploadState != ThumbUploadState.COMPLETE) {
                try {
                    _thumbUploadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_thumbUploadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    public void waitForVideoPrepComplete() {
        synchronized (_videoPrepCompleteLock) {
            while (_videoPrepState != VideoPrepState.COMPLETE) {
                try {
                    _videoPrepCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoPrepCompleteLock.wait() interrupted");
                }
            }
        }
    }

    public void waitForVideoUploadComplete() {
        synchronized (_videoUploadCompleteLock) {
            while (_videoUploadState != VideoUploadState.COMPLETE) {
                try {
                    _videoUploadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoUploadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    public void waitForThumbDownloadComplete() {
        synchronized (_thumbDownloadCompleteLock) {
            while (_thumbDownloadState != ThumbDownloadState.COMPLETE) {
                try {
                    _thumbDownloadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_thumbDownloadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    public void waitForVideoDownloadComplete() {
        synchronized (_videoDownloadCompleteLock) {
            while (_videoDownloadState != VideoDownloadState.COMPLETE) {
                try {
                    _videoDownloadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_videoDownloadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    /**
     * Returns SUCCESS without a request when already posted and the URL is under 30 minutes old.
     * For example, 600,000 ms ≤ 1,800,000 ms skips the request, while after 31 minutes it posts
     * again to get a fresh URL. On a 201 the body goes through update(JSONObject), and then the
     * row is saved as posted. A null result gives CLIENT_ERROR; any other code, or a body that
     * fails to parse, gives SERVER_ERROR.
     */
    public ErrorCode post() {
        ErrorCode errorCode;
        synchronized (_postLock) {
            // The deleted check runs under the instance lock, the same lock delete() holds while
            // it sets the flag.
            synchronized (this) {
                if (_deleted) {
                    return ErrorCode.CLIENT_ERROR;
                }
            }
            if (_posted &&
                ((System.currentTimeMillis() - _uploadURLCreatedAt) <= UPLOAD_URL_EXPIRATION_TIME)) {
                return ErrorCode.SUCCESS;
            }

            // The mp4 type is marked ready to play and saved before the request is sent.
            VideoType videoType = getVideoType(MP4_TYPE);
            videoType.setReadyToPlay(true);
            videoType.update();

            SignedRESTRequest videoAPIRequest = new SignedRESTRequest(getBaseURL(), RESTRequest.Method.POST);
            // Names the upload service and, for videos not from the recorder, flags them as coming
            // from the album.
            videoAPIRequest.addParam("upload_service", "azure");
            if (!_fromRecorder) {
                videoAPIRequest.addParam("from_album", true);
            }

            JSONArray videoTypeJSON = new JSONArray();
            videoTypeJSON.put(MP4_TYPE); // Only mp4 is requested
            videoAPIRequest.addParam("video_types", videoTypeJSON);

            Bundle result = videoAPIRequest.executeSynchronous();
            if (result == null) {
                Log.debug("video " + _id + " post failed");
                errorCode = ErrorCode.CLIENT_ERROR;
            } else {
                int code = result.getInt("CODE");
                if (code != HttpURLConnection.HTTP_CREATED) {
                    Log.debug("video " + _id + " post response code: ", code);
                    errorCode = ErrorCode.SERVER_ERROR;
                } else {
                    try {
                        update(new JSONObject(result.getString("RESULT")));
                    } catch (JSONException exception) {
                        Log.error("video " + _id + " post failed to parse results", exception);
                        return ErrorCode.SERVER_ERROR;
                    }
                    _posted = true;
                    update();
                    errorCode = ErrorCode.SUCCESS;
                }
            }
        }
        return errorCode;
    }

    /**
     * CLIENT_ERROR for a deleted video and UNRECOVERABLE_ERROR when getVideoType finds no type of
     * that name. Otherwise the result of VideoType.put is returned.
     */
    public ErrorCode put(String videoTypeName) {
        synchronized (this) {
            // A deleted video is not uploaded.
            if (_deleted) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        VideoType videoType = getVideoType(videoTypeName);

        return (videoType != null) ?
                videoType.put() :
                ErrorCode.UNRECOVERABLE_ERROR;
    }

    /**
     * Returns the DAO's updated-row count, or 0 when the row is deleted and includeDeleted is
     * false, or when SQL fails.
     */
    private synchronized int update(boolean includeDeleted) {
        if (includeDeleted || !_deleted) {
            try {
                return super.update();
            } catch (SQLException e) {
                Log.error("Failed to update video", e);
            }
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Static Methods
    ////////////////////////////////////////////////////////////////////////////

    public static Video get(String videoID) {
        try {
            return CommonDaoManager.getInstance().getVideoDao().queryForId(videoID);
        } catch (SQLException e) {
            Log.error("Failed to get video", e);
        }
        return null;
    }

    /**
     * The first row whose key matches, or null when none matches or on error.
     */
    public static Video getByKey(String videoKey) {
        try {
            QueryBuilder<Video, String> queryBuilder = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_KEY, videoKey);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get video by key", e);
        }
        return null;
    }

    /**
     * Matches the stored path string exactly; returns the first row, or null.
     */
    public static Video getByLocalPath(String path) {
        try {
            QueryBuilder<Video, String> queryBuilder = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_LOCAL_PATH, path);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get video by local path", e);
        }
        return null;
    }

    /**
     * Synchronized on the class, so two concurrent getOrCreate calls for one ID cannot both insert
     * a row.
     */
    public static synchronized Video getOrCreate(String videoID) {
        Video video = get(videoID);
        return video != null ? video : create(videoID);
    }

    /**
     * Excludes rows marked deleted; returns an empty list on SQL error.
     */
    public static List<Video> getAll() {
        try {
            QueryBuilder<Video, String> queryBuilder = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_DELETED, false);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.error("Failed to get all vidoes", e);
        }
        return new ArrayList<Video>();
    }

    /**
     * Viewed, undeleted videos sorted by local viewed time ascending, so the video viewed longest
     * ago comes first.
     */
    public static List<Video> getLeastRecentlyViewed() {
        try {
            QueryBuilder<Video, String> queryBuilder = CommonDaoManager.getInstance().getVideoDao().queryBuilder();
            Where<Video, String> where = queryBuilder.where();
            where.and(
                where.eq(Video.COLUMN_DELETED, false),
                where.eq(Video.COLUMN_VIEWED, true)
            );
            queryBuilder.orderBy(Video.COLUMN_LOCAL_VIEWED_AT, true);
            return queryBuilder.query();
        } catch (SQLException e) {
            Log.error("Failed to get LRV vidoes", e);
        }
        return new ArrayList<Video>();
    }

    /**
     * Counts every row, including those marked deleted; returns 0 on error.
     */
    public static long getCount() {
        try {
            return CommonDaoManager.getInstance().getVideoDao().queryBuilder().countOf();
        } catch (SQLException e) {
            Log.error("Failed to get count of videos", e);
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Static Create Methods
    ////////////////////////////////////////////////////////////////////////////

    public static Video create(String localPath, boolean transcodeNeeded, boolean localOnly) {
        return create(new Video(localPath, transcodeNeeded, localOnly));
    }

    public static Video create(String localPath, boolean transcodeNeeded) {
        return create(new Video(localPath, transcodeNeeded, false));
    }

    public static Video create(InputStream videoStream, boolean localOnly) {
        return create(new Video(videoStream, localOnly));
    }

    public static Video create(InputStream videoStream) {
        return create(new Video(videoStream, false));
    }

    public static Video createEmpty(boolean localOnly) {
        return create(new Video(localOnly));
    }

    public static Video createEmpty() {
        return create(new Video(false));
    }

    /**
     * The new ID goes through getOrCreate, so the video takes the remote form: posted, with
     * uploads COMPLETE and downloads READY. The thumbnail download is then marked COMPLETE, and an
     * mp4 type is saved as uploaded and ready to play. When imagePath is non-null the raw resource
     * res is copied there. The override makes getMP4VideoURL return videoUrl and getThumbPath use
     * imagePath.
     */
    public static Video createLocalFromUrl(String videoUrl, String imagePath, int res, Context context) {
        String id = XIDUtils.createXID();
        Video video = getOrCreate(id);

        video.setThumbDownloadState(ThumbDownloadState.COMPLETE);
        video.update();

        VideoType videoType = VideoType.create(video, MP4_TYPE);
        videoType.setUploadComplete(true);
        videoType.setReadyToPlay(true);
        videoType.update();

        if (imagePath != null) {
            FileUtils.copyRawResourceToFile(res, imagePath, context);
        }

        addVideoUrlOverride(id, videoUrl, imagePath);

        return video;
    }

    /**
     * Finds or inserts the row for this server ID, then applies the JSON through
     * update(JSONObject).
     */
    public static Video createOrUpdate(String videoID, JSONObject videoJSONObject) {
        Video video = getOrCreate(videoID);
        video.update(videoJSONObject);
        return video;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Static Helpers
    ////////////////////////////////////////////////////////////////////////////

    public static void queueTasks() {
        try {
            Dao<Video, String> videoDao = CommonDaoManager.getInstance().getVideoDao();

            QueryBuilder<Video, String> queryBuilder = videoDao.queryBuilder();
            Where<Video, String> where = queryBuilder.where();
            where.and(
                where.or(
                    where.ne(COLUMN_THUMB_UPLOAD_STATE, ThumbUploadState.COMPLETE),
                    where.ne(COLUMN_VIDEO_PREP_STATE, VideoPrepState.COMPLETE),
                    where.ne(COLUMN_VIDEO_UPLOAD_STATE, VideoUploadState.COMPLETE)
                ),
                where.eq(COLUMN_READY_FOR_UPLOAD, true)
            );
            queryBuilder.orderBy(Video.COLUMN_LOCAL_CREATED_AT, true);
            List<Video> videos = queryBuilder.query();
            for (Video video : videos) {
                video.queueThumbUploadTask();
                video.queueVideoUploadTask();
            }

            queryBuilder = videoDao.queryBuilder();
            where = queryBuilder.where();
            where.or(
                where.and(
                    where.ne(COLUMN_THUMB_DOWNLOAD_STATE, ThumbDownloadState.COMPLETE),
                    where.eq(COLUMN_READY_FOR_THUMB_DOWNLOAD, true)
                ),
                where.and(
                    where.ne(COLUMN_VIDEO_DOWNLOAD_STATE, VideoDownloadState.COMPLETE),
                    where.eq(COLUMN_READY_FOR_VIDEO_DOWNLOAD, true)
                )
            );
            queryBuilder.orderBy(Video.COLUMN_LOCAL_CREATED_AT, false);
            videos = queryBuilder.query();
            for (Video video : videos) {
                video.queueThumbDownloadTask();
                video.queueVideoDownloadTask();
            }
        } catch (SQLException e) {
            Log.error("Failed to queue tasks", e);
        }
    }

    /**
     * A read-modify-write of the preference maps, creating each map when absent. The thumbnail
     * override is written only when imagePath is non-null; an existing entry for the same ID is
     * replaced.
     */
    public static void addVideoUrlOverride(String id, String url, String imagePath) {
        @SuppressWarnings("unchecked")
        HashMap<String, String> videoUrlOverrides =
                (HashMap<String, String>) Preferences.getInstance().getObject("VIDEO_DOWNLOAD_URL_OVERRIDES");
        if (videoUrlOverrides == null) {
            videoUrlOverrides = new HashMap<String, String>();
        }
        videoUrlOverrides.put(id, url);
        Preferences.getInstance().setObject("VIDEO_DOWNLOAD_URL_OVERRIDES", videoUrlOverrides);

        if (imagePath != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> thumbPathOverrides =
                    (HashMap<String, String>) Preferences.getInstance().getObject("THUMB_PATH_OVERRIDES");
            if (thumbPathOverrides == null) {
                thumbPathOverrides = new HashMap<String, String>();
            }
            thumbPathOverrides.put(id, imagePath);
            Preferences.getInstance().setObject("THUMB_PATH_OVERRIDES", thumbPathOverrides);
        }
    }

    /**
     * The prefix depends on the build type; migrateAVKFiles renames matching files to the part of
     * the name after it.
     */
    private static final String AVK_PROD_FILE_PREFIX = "prod-app@storage.example+";
    private static final String AVK_DEV_FILE_PREFIX = "dev-app@storage.example+";
    /**
     * For example, a file named with the prefix followed by abc.mp4 becomes abc.mp4 in the same
     * directory. The result of renameTo is not checked.
     */
    public static synchronized void migrateAVKFiles() {
        final String prefix = ModelLibrary.getInstance().isReleaseBuild() ?
                AVK_PROD_FILE_PREFIX : AVK_DEV_FILE_PREFIX;
        FilenamePrefixFilter fileNameFilter = new FilenamePrefixFilter(prefix);
        Context context = MainApplication.getInstance();
        File filesDir = context.getFilesDir();
        File[] files = filesDir.listFiles(fileNameFilter);
        for (File file : files) {
            String newName = file.getName().substring(prefix.length());
            File newFile = new File(filesDir, newName);
            file.renameTo(newFile);
            Log.trace("Migrated AVK file: " + file.getName() + " to: " + newFile.getName());
        }
    }

    /**
     * Calls delete() on every undeleted video; delete() itself skips videos still used by a
     * message, so only orphans are removed.
     */
    public static void clearOrphanedVideos() {
        List<Video> orphans = Video.getAll();
        for (Video video : orphans) {
            video.delete();
        }
    }

    /**
     * Receives the running total after each successful export, for example 1, then 2, then 3.
     */
    public static interface VideoExportProgressCallback {
        void videoExported(int count);
    }

    /**
     * Migration runs first, so prefixed files already carry plain names. The mp4 names of all
     * undeleted videos are passed to UnsavedMp4Filter, which picks the files to list, and
     * walkthrough files are skipped. Each file is copied to the public Movies directory,
     * registered with the media store, and then removed with its jpg. Returns the number exported.
     */
    public static synchronized int exportOrphanedVideos(VideoExportProgressCallback progressCallback) {

        migrateAVKFiles();

        final HashSet<String> messageMP4Filenames = new HashSet<String>();
        List<Video> videos = Video.getAll();
        for (Video video : videos) {
            String filename = video.getKey() + ".mp4";
            filename = FileUtils.getFilenameFromKey(filename);
            messageMP4Filenames.add(filename);
        }

        UnsavedMp4Filter savedFilesFilter = new UnsavedMp4Filter(messageMP4Filenames);

        // Save mp4s to the public movies directory so the user can access them from the gallery.
        final File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        exportDir.mkdirs();
        final File fileDir = MainApplication.getInstance().getFilesDir();
        File[] files = fileDir.listFiles(savedFilesFilter);
        System.err.println("found: " + files.length);

        HashSet<String> walkthroughFiles = new HashSet<String>();
        WalkthroughActivity.Walkthrough[] walkthroughs = MainApplication.getInstance().getWalkthroughs();
        for (WalkthroughActivity.Walkthrough walkthrough : walkthroughs) {
            walkthroughFiles.add(walkthrough._filename);
        }

        int count = 0;
        for (File inFile : files) {

            // Don't export walkthrough messages
            if ( walkthroughFiles.contains(inFile.getName()) ) {
                continue;
            }

            // Give the files unique names
            String dateTimeSuffix = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss_SSS", Locale.getDefault()).format(new Date(inFile.lastModified()));
            String baseName = dateTimeSuffix;
            String fileName = baseName + ".mp4";

            int nameCollisions = 0;
            File outFile = new File(exportDir, fileName);
            // If name.mp4 exists, name~1.mp4 is tried, then name~2.mp4, until a free name is
            // found.
            while (outFile.exists()) {
                fileName = baseName + "~" + ++nameCollisions + ".mp4";
                outFile = new File(exportDir, fileName);
            }

            // Copy the file to the export directory
            if ( FileUtils.copyFile(inFile, outFile) ) {
                // Notify the media store.
                // This is how the media becomes available for viewing on the device
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, outFile.getAbsolutePath());
                MainApplication context = MainApplication.getInstance();
                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                // Tell the media library about the new file
                MessengerUtils.updateMediaLibrary(context, outFile);

                // Delete the source mp4 and its thumbnail
                String jpgFileName = inFile.getName();
                // Swaps the last four characters for .jpg, for example abc.mp4 to abc.jpg, to find
                // the thumbnail stored beside the video.
                jpgFileName = jpgFileName.substring(0, jpgFileName.length() - 4) + ".jpg";
                File jpg = new File(fileDir, jpgFileName);
                if (jpg.exists()) {
                    jpg.delete();
                }
                inFile.delete();
                count++;
                if (progressCallback != null) {
                    progressCallback.videoExported(count);
                }
                Log.debug("Exported: " + inFile + " to: " + outFile);
            }
        }
        return count;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Static Methods
    ////////////////////////////////////////////////////////////////////////////

    private static boolean isOrphaned(Video video) {
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            Where<Message, String> where = queryBuilder.where();
            where.and(
                    where.eq("_video_id", video.getID()),
                    where.eq("_deleted", false)
            );
            long count = queryBuilder.countOf();
            return count == 0;
        } catch (SQLException e) {
            Log.error("Failed to get message count for video", e);
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Static Create Methods
    ////////////////////////////////////////////////////////////////////////////

    private static Video create(String videoID) {
        return create(new Video(videoID));
    }

    /**
     * Sets the DAO, inserts, then reads the row back by ID and returns that result; null if the
     * insert or the read fails.
     */
    private static Video create(Video video) {
        try {
            video.setDao(CommonDaoManager.getInstance().getVideoDao());
            video.create();
            return get(video.getID());
        } catch (SQLException e) {
            Log.error("Failed to create video", e);
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Enumerations
    ////////////////////////////////////////////////////////////////////////////

    public static enum ThumbUploadState {
        READY,
        UPLOAD,
        COMPLETE,
        UNRECOVERABLE
    }

    /**
     * Only COMPLETE wakes waitForVideoPrepComplete.
     */
    public static enum VideoPrepState {
        READY,
        COMPLETE
    }

    /**
     * Any value other than COMPLETE, including READY_TO_CONTINUE, keeps the video in the upload
     * query of queueTasks.
     */
    public static enum VideoUploadState {
        READY,
        READY_TO_CONTINUE,
        COMPLETE,
        UNRECOVERABLE
    }

    /**
     * Any value other than COMPLETE counts as an unfinished thumbnail download in queueTasks.
     */
    public static enum ThumbDownloadState {
        READY,
        CREATE_THUMB,
        COMPLETE
    }

    /**
     * Set to READY by resetDownload and by the ID constructor; only COMPLETE ends
     * waitForVideoDownloadComplete.
     */
    public static enum VideoDownloadState {
        READY,
        COMPLETE
    }

    /**
     * Every constructor shown starts at UNKNOWN; other values arrive through setOrientation.
     */
    public static enum Orientation {
        UNKNOWN,
        LANDSCAPE,
        PORTRAIT,
        BOTH
    }
}
