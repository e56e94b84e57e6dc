/*
 * Frees storage by deleting the local .mp4 of each video that is fully uploaded and downloaded and
 * whose user playback started more than 14 days ago. It walks Video.getLeastRecentlyViewed() and
 * checks each video in turn. After deleting a file it clears the video's download readiness and
 * download state and calls update(), so the model no longer counts the file as present.
 */
package co.prisator.marcopolo.backend.services;

import android.app.IntentService;
import android.content.Intent;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CleanupService.class);

    public CleanupService() {
        super(CleanupService.class.getCanonicalName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ModelLibrary library = ModelLibrary.getInstance();
        File filesDir = library.getFilesDir();

        for (Video video : Video.getLeastRecentlyViewed()) {
            // A video is skipped while it is playing from file, or while either transfer is
            // unfinished.
            if (!video.isPlayingFromFile() &&
                video.getVideoUploadState()   == Video.VideoUploadState.COMPLETE &&
                video.getVideoDownloadState() == Video.VideoDownloadState.COMPLETE) {
                long playStartAt = video.getUserPlayStartAt();

                // 1000*60*60*24*14 = 1,209,600,000 ms. This still fits in an int before it is
                // widened to long.
                long DELETE_INTERVAL = 1000*60*60*24*14;  // 14 days

                if (System.currentTimeMillis() - playStartAt > DELETE_INTERVAL) {
                    String filename = FileUtils.getFilenameFromKey(video.getKey() + ".mp4");
                    File file = new File(filesDir, filename);
                    long fileSize = file.length();
                    Log.trace("deleting: " + filename + " size: " + fileSize);
                    file.delete();

                    video.setReadyForVideoDownload(false);
                    video.resetDownload();
                    video.update();
                }
            }
        }
    }
}
