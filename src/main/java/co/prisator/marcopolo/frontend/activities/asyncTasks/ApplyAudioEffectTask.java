package co.prisator.marcopolo.frontend.activities.asyncTasks;

import android.os.Environment;

import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyAudioEffectTask extends SimpleAsyncTask {

    private static final Logger Log = LoggerFactory.getLogger(ApplyAudioEffectTask.class);

    private final Video _video;
    private final String _exportedFilename;
    private final VoiceFilterProfile _voiceFilterProfile;

    public ApplyAudioEffectTask(Video video, VoiceFilterProfile voiceFilterProfile) {
        this(video, null, voiceFilterProfile);
    }

    public ApplyAudioEffectTask(Video video, String exportFilename, VoiceFilterProfile voiceFilterProfile) {
        _video = video;
        _exportedFilename = exportFilename;
        _voiceFilterProfile = voiceFilterProfile;
    }

    @Override
    protected void doInBackground() {
        //Apply audio effect to video. Essentially - load in the cached mp4 and do a audio conversion with the target audio profile
        if (_voiceFilterProfile == VoiceFilterProfile.NORMAL) {
            if (_exportedFilename != null) {
                //if we are going to export the video to the gallery, copy it from the cache to that location
                File cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                File src = new File(cachePath, FileUtils.getFilenameFromKey(_video.getKey() + ".mp4"));
                File dst = new File(cachePath, _exportedFilename);
                FileUtils.copyFile(src, dst);
            }
            return;
        }

        File cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        String inFilePath = new File(cachePath, FileUtils.getFilenameFromKey(_video.getKey() + ".mp4")).getAbsolutePath();
        String outFilePath;
        if (_exportedFilename != null) {
            //if we are going to export the video to the gallery, save it there instead of just the directly to cache non-gallery path
            outFilePath = new File(cachePath, _exportedFilename).getAbsolutePath();
        } else {
            //no export, so save directly to cache
            outFilePath = new File(cachePath, FileUtils.getFilenameFromKey(_video.getKey() + "~1.mp4")).getAbsolutePath();
        }

        VideoConverterIntf videoConverter = Hbmx.videoConverter(inFilePath, outFilePath);
        try {
            if (videoConverter.applyAudioEffect(_voiceFilterProfile.getEffect()) != null) {
                throw new Throwable("ERROR - NEED TO CONVERT TO THROWABLE");
            } else {
                if (_exportedFilename == null) {
                    //rename to the orig file path
                    File outFile = new File(outFilePath);
                    File inFile = new File(inFilePath);
                    inFile.delete();
                    outFile.renameTo(inFile);
                }
            }
        }
        catch (Throwable apcWarpError) {
            Log.error("failed to add audio effect", apcWarpError);
        }
    }
}
