/*
 * Uploads a video's mp4 file in blocks of 102400 bytes, resuming from the byte count and block IDs
 * stored on the Video. runTask posts the video, queues the thumbnail upload and opens the file.
 * uploadAllBlocks then sends and commits each block, following a file that may still be written,
 * and uploadHeader resends the first block and commits once more before the video is put with
 * "mp4". Progress lives in the task's byte counters, becomes a percentage in updateUploadProgress,
 * and is mapped by updateProgress onto the upper part of the task's range. An UNRECOVERABLE_ERROR
 * from either upload step marks the video UNRECOVERABLE, which isQueueable then excludes.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.models.VideoType;
import co.prisator.marcopolo.backend.utils.AzureUtils;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoUploadTask extends VideoTask {

    private static final Logger Log = LoggerFactory.getLogger(VideoUploadTask.class);

    private final VideoType _videoType;
    private final String _videoExtension;
    private final String _videoContentType;

    /**
     * Byte counters for the current run: _bytesTotal follows the file length as it grows, and
     * _bytesUploaded starts from the count stored on the Video so a resumed upload shows its
     * earlier progress.
     */
    private long _bytesTotal;
    private long _bytesUploaded;
    /**
     * Time of the last block read, used to stop waiting for more data after 60000 ms.
     */
    private long _lastSegmentTime;
    /**
     * Share of bytes sent, 0 to 100; _lastProgressPercentage holds the last value reported so an
     * unchanged percentage is not sent twice.
     */
    private int _uploadProgress;
    private int _lastProgressPercentage;

    public VideoUploadTask(Video video, final VideoType videoType, final String videoExtension, final String videoContentType) {
        super(video);

        _videoType = videoType;
        _videoExtension = videoExtension;
        _videoContentType = videoContentType;
    }

    public VideoTaskType getTaskType() {
        return VideoTaskType.VIDEO_UPLOAD;
    }

    public ScheduledFuture queue(long initialDelayMs) {
        return TaskManager.getInstance().queue(this, initialDelayMs);
    }

    protected ErrorCode runTask() {
        Log.trace(formatLogEntry("Video upload"));

        // With no VideoType there is nothing to send, so the upload is marked COMPLETE and success
        // returned.
        if (_videoType == null) {
            Log.trace(formatLogEntry("No video type"));
            Log.trace(formatLogEntry("VIDEO_UPLOAD_STATE_COMPLETE"));
            _video.setVideoUploadState(Video.VideoUploadState.COMPLETE);
            return ErrorCode.SUCCESS;
        } else {
            // Reset and report before any network work, so listeners see the task's base
            // percentage straight away.
            _uploadProgress = 0;
            updateProgress();

            ModelLibrary modelLibrary = ModelLibrary.getInstance();
            if (!NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
                Log.trace(formatLogEntry("No internet connection"));
                return ErrorCode.CLIENT_ERROR;
            }

            // READY_TO_CONTINUE marks an upload that already started; both states post the video
            // again and resume from the stored byte count, while any other state goes straight to
            // the final progress update.
            if (_video.getVideoUploadState() == Video.VideoUploadState.READY
                    || _video.getVideoUploadState() == Video.VideoUploadState.READY_TO_CONTINUE) {
                // The post must succeed before any bytes go out; its own error code is returned
                // unchanged.
                ErrorCode videoPostResult = _video.post();
                if (videoPostResult != ErrorCode.SUCCESS) {
                    Log.debug(formatLogEntry("video post failed"));
                    return videoPostResult;
                }

                _video.queueThumbUploadTask();

                RandomAccessFile videoFile = null;

                try {
                    File file = new File(_video.getLocalPath());
                    if (!file.exists()) {
                        Log.debug(formatLogEntry("File doesn't exist"));
                        return ErrorCode.CLIENT_ERROR;
                    }

                    videoFile = new RandomAccessFile(file, "r");
                    Log.trace(formatLogEntry("uploading file size: " + file.getPath() + " bytes: " + videoFile.length()));

                    // Saving READY_TO_CONTINUE before the first block means a run that stops
                    // part-way is taken up at the saved offset next time.
                    if (_video.getVideoUploadState() == Video.VideoUploadState.READY) {
                        _video.setVideoUploadState(Video.VideoUploadState.READY_TO_CONTINUE);
                        _video.update();
                    }

                    // One buffer shared by uploadAllBlocks and uploadHeader; its size matches the
                    // block size both methods use.
                    final byte[] buffer = new byte[102400];

                    ErrorCode blockUploadResult = uploadAllBlocks(videoFile, buffer);
                    if (blockUploadResult != ErrorCode.SUCCESS) {
                        // Only UNRECOVERABLE_ERROR changes the stored state; other failures keep
                        // READY_TO_CONTINUE so a later run can resume.
                        if (blockUploadResult == ErrorCode.UNRECOVERABLE_ERROR) {
                            Log.trace(formatLogEntry("VIDEO_UPLOAD_STATE_UNRECOVERABLE"));
                            _video.setVideoUploadState(Video.VideoUploadState.UNRECOVERABLE);
                            _video.update();
                        }
                        return blockUploadResult;
                    }

                    // hasHeaderUploaded lets a later run skip a header that was already sent.
                    if (!_video.hasHeaderUploaded()) {
                        ErrorCode videoHeaderUploadResult = uploadHeader(videoFile, buffer);
                        if (videoHeaderUploadResult != ErrorCode.SUCCESS) {
                            if (videoHeaderUploadResult == ErrorCode.UNRECOVERABLE_ERROR) {
                                Log.trace(formatLogEntry("VIDEO_UPLOAD_STATE_UNRECOVERABLE"));
                                _video.setVideoUploadState(Video.VideoUploadState.UNRECOVERABLE);
                                _video.update();
                            }
                            return videoHeaderUploadResult;
                        }
                        _video.setHeaderUploaded(true);
                        updateUploadProgress();
                    }

                    // With the whole file sent, the resume data is cleared and COMPLETE saved in
                    // one update.
                    _video.setBytesUploaded(0L);
                    _video.getUploadBlockIDs().clear();
                    _video.setVideoUploadState(Video.VideoUploadState.COMPLETE);
                    _video.update();
                } catch (IOException ex) {
                    if (_video.isDeleted()) {
                        Log.warn(formatLogEntry("Error reading input file for deleted video"), ex);
                    } else {
                        Log.error(formatLogEntry("Error reading input file"), ex);
                    }

                    return ErrorCode.CLIENT_ERROR;
                } finally {
                    // Closing in finally releases the file on every return path inside the try.
                    if (videoFile != null) {
                        try {
                            videoFile.close();
                        } catch (IOException ex) {
                            Log.error(formatLogEntry("Error closing input file"), ex);
                        }
                    }
                }
            }

            // After a COMPLETE upload this reports 100; in the READY states it repeats the current
            // percentage.
            updateProgress();
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Sends the file from the stored offset in blocks of up to 102400 bytes, each sent with
     * putBlock and then committed by putBlockList with the IDs sent so far plus the new one. Only
     * after both succeed are the block ID and byte count saved on the Video, so a failure leaves
     * the offset at the last committed block. Returns the first failing ErrorCode, or SUCCESS when
     * the end is reached or the video is deleted.
     */
    private ErrorCode uploadAllBlocks(RandomAccessFile videoFile, byte[] buffer) throws IOException {
        _bytesTotal = videoFile.length();
        _bytesUploaded = _video.getBytesUploaded();
        _lastProgressPercentage = 0;

        // Resume point: with 204800 bytes stored for a 250000-byte file, the loop sends a single
        // 45200-byte block.
        long position = _bytesUploaded;
        Log.trace(formatLogEntry("Start upload at: " + position + " bytes"));

        _lastSegmentTime = System.currentTimeMillis();

        // The length is read on each pass because the file can grow while writing is in progress.
        while (_video.isWriteInProgress() || (position < videoFile.length())) {
            // A deleted video ends this loop with SUCCESS, not with an error.
            if (_video.isDeleted()) {
                reportVideoDeleted();
                return ErrorCode.SUCCESS;
            }

            // While writing continues, a tail shorter than a full block is not sent; the task
            // waits, 10000 ms per call, and loops back. Example: 30000 bytes left with writing
            // active means another wait.
            if (_video.isWriteInProgress() && (videoFile.length() - position) < 102400L) {
                _video.waitForFileWrite(10000L);
                if ((System.currentTimeMillis() - _lastSegmentTime) > 60000L) {
                    // Give up waiting for more data after a minute without a new segment
                    _video.setWriteInProgress(false);
                }
                continue;
            }

            // Reset on each block read, so the minute limit counts from the latest block and not
            // from the start.
            _lastSegmentTime = System.currentTimeMillis();

            videoFile.seek(position);
            // Full blocks while writing; once writing stops, the last and shorter tail is sent as
            // it is.
            long sizeToRead = Math.min((videoFile.length() - position), 102400L);
            videoFile.readFully(buffer, 0, (int) sizeToRead);
            // The block ID is built from this block's offset and size.
            final String blockId = AzureUtils.createBlockID(position, sizeToRead);
            ErrorCode putBlockResult = AzureUtils.putBlock(buffer, position, sizeToRead, _videoType.getVideoUploadURL(), _video.getID(), blockId);

            // Logging only; an md5 failure is logged and does not stop the upload.
            try {
                Log.trace(formatLogEntry("uploaded/total: " + _bytesUploaded + "/" + _bytesTotal +
                        " last block: false write in progress: " + _video.isWriteInProgress() + " offset: " + position +
                        " count: " + sizeToRead + " file size: " + videoFile.length() + " block ID: " + blockId + " result: " +
                        putBlockResult + " file pointer after write: " + videoFile.getFilePointer() + " md5: " +
                        FileUtils.getBase64EncodedMd5(videoFile)));
            } catch (NoSuchAlgorithmException ex) {
                Log.error(formatLogEntry("Error generating md5"), ex);
            }

            ModelLibrary modelLibrary = ModelLibrary.getInstance();
            // The failure code goes back to the caller; reportUploadFailed is only called while a
            // connection is present.
            if (putBlockResult != ErrorCode.SUCCESS) {
                Log.debug(formatLogEntry("block upload failed"));
                if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
                    reportUploadFailed();
                }
                return putBlockResult;
            }

            ErrorCode putBlockListResult = AzureUtils.putBlockList(_video.getUploadBlockIDs(), blockId, _videoType.getVideoUploadURL(), _videoContentType);
            if (putBlockListResult == ErrorCode.SUCCESS) {
                if (position == 0) {
                    // Once the first block is committed, publish the message for this video
                    Message message = Message.getByVideoID(_video.getID());
                    // A missing message or conversation is only logged and the upload carries on;
                    // only a failed message put stops it.
                    if (message != null) {
                        Conversation conversation = message.getConversation(ModelGet.CACHED);
                        if (conversation != null) {
                            putBlockResult = message.put();
                            if (putBlockResult != ErrorCode.SUCCESS) {
                                Log.debug(formatLogEntry("message put failed"));
                                return putBlockResult;
                            }

                            // Analytics are not recorded for test-bot conversations.
                            if (!conversation.isTestBot()) {
                                Analytics.videoReady(_video);
                            }
                        } else {
                            Log.debug(formatLogEntry("Can't find conversation for video"));
                        }
                    } else {
                        Log.debug(formatLogEntry("Can't find message for video"));
                    }
                }

                // Saved with update before the position moves on, so a restart resumes right after
                // this block.
                _video.getUploadBlockIDs().addLast(blockId);
                _video.incrementBytesUploaded(sizeToRead);
                _video.update();
                _bytesUploaded += sizeToRead;
                // The file length is refreshed so the percentage follows a growing file.
                _bytesTotal = videoFile.length();

                updateUploadProgress();

                position += sizeToRead;
            } else {
                Log.debug(formatLogEntry("block list upload failed"));
                if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
                    reportUploadFailed();
                }
                return putBlockListResult;
            }
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Runs after all blocks: resends the first bytes, up to 102400, with the block ID for offset
     * 0, commits the stored block list with its last argument true, then puts the video with
     * "mp4". Each step's failure code is returned and stops the rest. Example: a 60000-byte file
     * gives one 60000-byte header block.
     */
    private ErrorCode uploadHeader(RandomAccessFile videoFile, byte[] buffer) throws IOException {
        long position = 0;

        videoFile.seek(position);
        long sizeToRead = Math.min(videoFile.length(), 102400L);
        videoFile.readFully(buffer, 0, (int) sizeToRead);
        final String blockId = AzureUtils.createBlockID(0L, sizeToRead);
        ErrorCode putBlockResult = AzureUtils.putBlock(buffer, 0L, sizeToRead, _videoType.getVideoUploadURL(), _video.getID(), blockId);

        try {
            Log.trace(formatLogEntry("uploaded/total: " + _bytesUploaded + "/" + _bytesTotal +
                    " last block: true write in progress: " + _video.isWriteInProgress() + " offset: " + position +
                    " count: " + sizeToRead + " file size: " + videoFile.length() + " block ID: " + blockId + " result: " +
                    putBlockResult + " file pointer after write: " + videoFile.getFilePointer() + " md5: " +
                    FileUtils.getBase64EncodedMd5(videoFile)));
        } catch (NoSuchAlgorithmException ex) {
            Log.error(formatLogEntry("Error generating md5"), ex);
        }

        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        if (putBlockResult != ErrorCode.SUCCESS) {
            Log.debug(formatLogEntry("header block upload failed"));
            if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
                reportUploadFailed();
            }
            return putBlockResult;
        }

        ErrorCode putBlockListResult = AzureUtils.putBlockList(_video.getUploadBlockIDs(), _videoType.getVideoUploadURL(), _videoContentType, true);
        if (putBlockListResult != ErrorCode.SUCCESS) {
            Log.debug(formatLogEntry("block list upload failed"));
            if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
                reportUploadFailed();
            }
            return putBlockListResult;
        }

        ErrorCode videoPutResult = _video.put("mp4");
        if (videoPutResult != ErrorCode.SUCCESS) {
            Log.debug(formatLogEntry("upload_complete video put failed"));
            return videoPutResult;
        }

        return ErrorCode.SUCCESS;
    }

    private void reportVideoDeleted() {
        Log.trace(formatLogEntry("video deleted while uploading"));
    }

    /**
     * Logs either a block failure or a deferral, depending on the connection at the moment of the
     * call.
     */
    private void reportUploadFailed() {
        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
            Log.debug(formatLogEntry("Failed to put block"));
        } else {
            Log.debug(formatLogEntry("Upload task deferred because there's no internet connection"));
        }
    }

    private String formatLogEntry(String message) {
        return "videoID=" + _video.getID() + " " + message;
    }

    /**
     * Example: 51200 of 204800 bytes gives 25; a zero total is skipped, and only a changed
     * percentage is logged and reported.
     */
    private void updateUploadProgress() {
        if (_bytesTotal > 0) {
            _uploadProgress = Math.round((_bytesUploaded * 100.0f) / _bytesTotal);
            if (_uploadProgress != _lastProgressPercentage) {
                Log.trace(formatLogEntry("upload: " + _video.getKey() + _videoExtension + " to: " + _videoType.getVideoUploadURL() + " " + _uploadProgress));
                updateProgress();
                _lastProgressPercentage = _uploadProgress;
            }
        }
    }

    /**
     * Maps upload percentage onto task progress: with transcoding needed, 25% becomes 50 +
     * round(12.5) = 63; without it, 10 + round(22.5) = 33. COMPLETE reports 100, and other states
     * report nothing.
     */
    private void updateProgress() {
        if (_video.getVideoUploadState() == Video.VideoUploadState.READY ||
                _video.getVideoUploadState() == Video.VideoUploadState.READY_TO_CONTINUE) {
            if (_video.isTranscodeNeeded()) {
                notifyTaskProgress(50 + Math.round(_uploadProgress * 0.5f));    // 50 - 100%
            } else {
                notifyTaskProgress(10 + Math.round(_uploadProgress * 0.9f));    // 10 - 100%
            }
        } else if (_video.getVideoUploadState() == Video.VideoUploadState.COMPLETE) {
            notifyTaskProgress(100);
        }
    }

    /**
     * COMPLETE and UNRECOVERABLE both exclude the video, so the chain does not build another
     * upload task for a video marked unrecoverable.
     */
    public static boolean isQueueable(Video video) {
        return video.isReadyForUpload() &&
                video.getVideoUploadState() != Video.VideoUploadState.COMPLETE &&
                video.getVideoUploadState() != Video.VideoUploadState.UNRECOVERABLE;
    }
}
