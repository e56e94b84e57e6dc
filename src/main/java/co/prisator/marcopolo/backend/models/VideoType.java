/*
 * Models one encoding type of a Video as an ORMLite row, holding upload and playback flags and an
 * in-memory download stream. Static lookups, getOrCreate and createOrUpdate find or insert rows
 * keyed by video and type. update(JSONObject) merges server fields into the row before saving it.
 * put() tells the server through a signed PUT that the upload finished, and records this locally
 * so it runs once. downloadVideo() and getOrCreateDownloadStream() start an Hbmx download into the
 * app files directory, and _downloadLock guards the single active stream whose completion callback
 * wakes threads blocked in downloadVideo().
 */
package co.prisator.marcopolo.backend.models;

import android.os.Bundle;

import co.prisator.hbmx.DownloadStreamIntf;
import co.prisator.hbmx.DownloadStreamProgressIntf;
import co.prisator.hbmx.Hbmx;
import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.FileUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoType
        extends BaseDaoEnabled<VideoType, Integer> {
    static final Logger Log = LoggerFactory.getLogger(VideoType.class);
    public static final String COLUMN_ID = "_id";
    /**
     * ORMLite names a foreign column after its field plus "_id", so the _video field is stored in
     * this column, which get(Video, String) filters on.
     */
    public static final String COLUMN_VIDEO_ID = "_video_id";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_READY_TO_PLAY = "_ready_to_play";
    public static final String COLUMN_UPLOAD_COMPLETE = "_upload_complete";
    public static final String COLUMN_VIDEO_UPLOAD_URL = "_videoUploadURL";
    public static final String COLUMN_PUT = "_put";

    /**
     * Serializes put() on this object, so concurrent callers send at most one successful PUT; a
     * later caller sees _put already true and returns SUCCESS.
     */
    private final Object _putLock = new Object();
    /**
     * Guards _downloadStream and is the monitor that downloadVideo() waits on and the completion
     * callback notifies.
     */
    final Object _downloadLock = new Object();

    @DatabaseField(generatedId = true)
    private int _id;

    /**
     * ORMLite fills a foreign field with only the referenced id, so getVideo() reloads the full
     * Video before it is used.
     */
    @DatabaseField(foreign = true)
    private volatile Video _video;

    /**
     * Not persisted; becomes true once getVideo() has loaded the full Video, so later non-QUERY
     * reads skip the reload.
     */
    private boolean _videoCached;

    @DatabaseField
    private final String _type;

    @DatabaseField
    private volatile boolean _ready_to_play;

    @DatabaseField
    private volatile boolean _upload_complete;

    @DatabaseField
    private volatile String _videoUploadURL;

    /**
     * Persisted marker that the upload-complete PUT already succeeded or that the row was created
     * with put set; put() returns early while it is true.
     */
    @DatabaseField
    private volatile boolean _put;

    /**
     * Not persisted; non-null only while a download started here is running, and cleared by the
     * completion callback under _downloadLock.
     */
    volatile DownloadStreamIntf _downloadStream;


    /**
     * No-argument constructor that ORMLite uses to build objects for the rows it reads.
     */
    @SuppressWarnings("UnusedDeclaration")
    private VideoType() {
        super();
        _video = null;
        _type = null;
    }

    private VideoType(Video video, String type, boolean put) {
        super();
        _video = video;
        _type = type;
        if (put) {
            _put = true;
        }
    }

    public int getID() {
        return _id;
    }

    /**
     * Returns null if no Video is linked. QUERY always reloads from the database; any other value
     * reloads only on the first call and then returns the object loaded then.
     */
    public synchronized Video getVideo(ModelGet getType) {
        if (_video != null) {
            if (getType == ModelGet.QUERY || !_videoCached) {
                _video = Video.get(_video.getID());
                _videoCached = true;
            }
        }
        return _video;
    }

    public String getType() {
        return _type;
    }

    public boolean isReadyToPlay() {
        return _ready_to_play;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        _ready_to_play = readyToPlay;
    }

    public boolean isUploadComplete() {
        return _upload_complete;
    }

    public void setUploadComplete(boolean uploadComplete) {
        _upload_complete = uploadComplete;
    }

    public String getVideoUploadURL() {
        return _videoUploadURL;
    }

    public void setVideoUploadURL(String videoUploadURL) {
        _videoUploadURL = videoUploadURL;
    }

    public boolean isPut() {
        return _put;
    }

    /**
     * Starts a download only when none is running and either delete is requested or the Video is
     * not yet COMPLETE. Otherwise it returns the running stream, or null when the file is already
     * complete. Takes _downloadLock and then this object's monitor inside getVideo().
     */
    public DownloadStreamIntf getOrCreateDownloadStream(boolean delete) {
        synchronized (_downloadLock) {
            Video video = getVideo(ModelGet.QUERY);
            if (_downloadStream == null && (delete || video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE)) {
                _downloadStream = createDownloadStream(delete);
            }
            return _downloadStream;
        }
    }

    public DownloadStreamIntf getOrCreateDownloadStream() {
        return getOrCreateDownloadStream(false);
    }

    /**
     * Copies only the keys present in data, so {"ready_to_play": true} changes that flag and
     * leaves upload_complete and the URL as they were, then writes the row. A value of the wrong
     * type is logged and rethrown as a RuntimeException, after any earlier fields were already set
     * in memory but not saved.
     */
    public synchronized void update(JSONObject data) {
        try {
            if (data.has("ready_to_play")) {
                setReadyToPlay(data.getBoolean("ready_to_play"));
            }
            if (data.has("upload_complete")) {
                setUploadComplete(data.getBoolean("upload_complete"));
            }
            if (data.has("video_upload_url")) {
                setVideoUploadURL(data.getString("video_upload_url"));
            }
            update();
        }
        catch (JSONException e) {
            Log.error("Failed to update video type", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int update() {
        int rowsAffected = 0;
        try {
            rowsAffected = super.update();
        }
        catch (SQLException e) {
            Log.error("Failed to update video type", e);
        }
        return rowsAffected;
    }

    /**
     * The queued task holds this object, so it writes the field values present when it runs, not
     * those present when it was queued.
     */
    public void updateAsynchronous() {
        Runnable task = new UpdateVideoTypeRunnable(this);
        CommonDaoManager.getInstance().queue(task);
    }

    /**
     * Returns CLIENT_ERROR when the request gave null because every retry failed, and SERVER_ERROR
     * for any status but 200. In both cases _put stays false, so a later call tries again.
     */
    public ErrorCode put() {
        synchronized (_putLock) {
            if (_put) {
                return ErrorCode.SUCCESS;
            }
            JSONObject videoTypes = new JSONObject();
            try {
                JSONObject typeJSON = new JSONObject();
                typeJSON.put("upload_complete", true);
                videoTypes.put(_type, typeJSON);
            }
            catch (JSONException e) {
                Log.error("Failed creating video type object", e);
            }

            Video video = getVideo(ModelGet.QUERY);
            SignedRESTRequest request = new SignedRESTRequest(video.getBaseURL(), RESTRequest.Method.PUT);
            // RESTRequest nests the JSONObject, so the PUT body is {"video_types": {<type>:
            // {"upload_complete": true}}}.
            request.addParam("video_types", videoTypes);
            Bundle result = request.executeSynchronous();

            if (result == null) {
                Log.debug("video " + video.getID() + " put failed");
                return ErrorCode.CLIENT_ERROR;
            }
            if (result.getInt("CODE") != 200) {
                Log.debug("video " + video.getID() + " put response code: ", result.getInt("CODE"));
                return ErrorCode.SERVER_ERROR;
            }

            // The flags are set only after a 200, so a failed request leaves the row eligible for
            // another put().
            _upload_complete = true;
            _put = true;
            update();

            // Log upload_done unless the video belongs to a test bot conversation.
            Conversation conversation;
            Message message = Message.getByVideoID(video.getID());
            // A message whose cached conversation is missing also takes this branch, so only a
            // found test-bot conversation suppresses the event.
            if (message != null  &&  ( (conversation = message.getConversation(ModelGet.CACHED)) == null  ||  !conversation.isTestBot()) ) {
                Analytics.uploadDone(video);
            }
            else if (message == null) {
                // The Message model object isn't ready yet, so go ahead and log upload_done.
                Analytics.uploadDone(video);
            }
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Blocks until this object's download finishes, starting one if needed; it returns at once
     * when the Video is already COMPLETE and nothing is running.
     */
    public void downloadVideo() {
        synchronized (_downloadLock) {
            Video video = getVideo(ModelGet.QUERY);
            if (_downloadStream == null && video.getVideoDownloadState() != Video.VideoDownloadState.COMPLETE) {
                _downloadStream = createDownloadStream(false);
            }

            // wait() releases _downloadLock, so the completion callback can clear _downloadStream
            // and call notifyAll; the loop rechecks after each wakeup. On interrupt it restores
            // the flag and returns while the download keeps running.
            while (_downloadStream != null) {
                    try {
                        _downloadLock.wait();
                    }
                    catch (InterruptedException e) {
                        Log.warn(video.getID() + " download: wait for stream complete interrupted.", e);
                        Thread.currentThread().interrupt();
                        return;
                    }
            }
        }
    }

    /**
     * Only the MP4 type maps to an extension; every other type yields null.
     */
    private String getExtension() {
        if (_type.equals(Video.MP4_TYPE)) {
            return ".mp4";
        }
        return null;
    }

    /**
     * Both callers already hold _downloadLock and assign the returned stream under it, so a
     * callback on another thread cannot clear _downloadStream until that assignment is done.
     */
    private DownloadStreamIntf createDownloadStream(boolean delete) {
        synchronized (_downloadLock) {
            Video video = getVideo(ModelGet.QUERY);

            Log.trace("createDownloadStream called for video download: " + video.getID());

            String mp4URL = video.getMP4VideoURL();
            // The target path is the app files directory plus a file name that FileUtils derives
            // from the video key with the extension appended.
            String destFile = ModelLibrary.getInstance().getFilesDir() + File.separator + FileUtils.getFilenameFromKey(
                    video.getKey() + getExtension());
            // With delete set, any existing file is removed so the download starts from nothing.
            if (delete) {
                File file = new File(destFile);
                file.delete();
            }

            // Only completion matters here; incremental data notifications are ignored.
            DownloadStreamProgressIntf progress = new DownloadStreamProgressIntf() {
                @Override
                public void newDataAvailable() {
                }

                @Override
                public void downloadComplete(co.prisator.hbmx.Error error) {
                    synchronized (_downloadLock) {
                        Log.trace("onDownloadStreamComplete called for video: " + video.getID() + " error: " + error);

                        // A null error means success: the Video is marked COMPLETE and saved, so
                        // later getOrCreateDownloadStream(false) calls return null instead of
                        // downloading again.
                        if (error == null) {
                            video.setVideoDownloadState(Video.VideoDownloadState.COMPLETE);
                            video.update();

                                Analytics.downloadDone(video.getID(), video.isFromRecorder());
                        }
                        else {
                            Analytics.downloadError(video.getID(), video.isFromRecorder());
                        }

                        // The stream is cleared on success and failure alike, then every thread
                        // waiting in downloadVideo() is woken.
                        _downloadStream = null;
                        _downloadLock.notifyAll();
                    }


                }
            };

            // The stream is started here, so callers receive one that is already downloading.
            DownloadStreamIntf downloadStream = Hbmx.downloadStream(progress, mp4URL, destFile, video.isContentStatic());
            downloadStream.download();
            Analytics.downloadStart(video.getID(), video.isFromRecorder());
            return downloadStream;
        }
    }

    /**
     * Returns null when no row has that id or when the query fails.
     */
    public static VideoType get(int videoTypeID) {
        VideoType videoType = null;
        try {
            videoType = CommonDaoManager.getInstance().getVideoTypeDao().queryForId(videoTypeID);
        }
        catch (SQLException e) {
            Log.error("Failed to get video type", e);
        }
        return videoType;
    }

    /**
     * Matches rows where _video_id equals the video's id and _type equals key, and returns the
     * first match or null.
     */
    public static VideoType get(Video video, String key) {
        VideoType videoType = null;
        try {
            QueryBuilder<VideoType, Integer> queryBuilder = CommonDaoManager.getInstance().getVideoTypeDao()
                    .queryBuilder();
            Where<VideoType, Integer> where = queryBuilder.where();
            where.and(where.eq(COLUMN_VIDEO_ID, video.getID()), where.eq(COLUMN_TYPE, key));
            videoType = queryBuilder.queryForFirst();
        }
        catch (SQLException e) {
            Log.error("Failed to get video type", e);
        }
        return videoType;
    }

    /**
     * Synchronized on the class, so two callers here cannot both miss the lookup and insert
     * duplicate rows for the same video and type. put takes effect only when a new row is
     * inserted.
     */
    public static synchronized VideoType getOrCreate(Video video, String key, boolean put) {
        VideoType videoType = VideoType.get(video, key);
        if (videoType == null) {
            videoType = VideoType.create(video, key, put);
        }
        return videoType;
    }

    public static synchronized VideoType getOrCreate(Video video, String key) {
        return getOrCreate(video, key, false);
    }

    public static VideoType create(Video video, String key, boolean put) {
        return create(new VideoType(video, key, put));
    }

    public static VideoType create(Video video, String key) {
        return create(new VideoType(video, key, false));
    }

    /**
     * New rows are created with _put true, so put() will not send a PUT for them, while existing
     * rows keep their flag; data is then merged and saved.
     */
    public static VideoType createOrUpdate(Video video, String key, JSONObject data) {
        VideoType videoType = getOrCreate(video, key, true);
        videoType.update(data);
        return videoType;
    }

    /**
     * Sets the DAO the insert needs and inserts so that ORMLite fills the generated _id. It then
     * rereads the row by that id and returns the stored copy, or null if the insert fails.
     */
    private static VideoType create(VideoType videoType) {
        try {
            videoType.setDao(CommonDaoManager.getInstance().getVideoTypeDao());
            videoType.create();
            return VideoType.get(videoType.getID());
        }
        catch (SQLException e) {
            Log.error("Failed to create video type", e);
            return null;
        }
    }
}
