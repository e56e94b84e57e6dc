/*
 * Plays one video at a time inside a fragment, drawing frames onto a GL texture view through a
 * renderer and reporting progress to a host listener and to model broadcasts. A play request
 * records its message or file and waits until the renderer reports a surface; it then restores any
 * saved position and either streams the mp4 or opens a local file. A message request made while a
 * player exists is queued and started when the current playback completes. Player callbacks drop
 * events from a non-current video, then clear the player so the next request can run. A timer
 * polls position and duration every 250 ms and broadcasts changes, and the position is saved in
 * preferences on stop.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.hbmx.DownloadStreamIntf;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.errors.VideoPlayError;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.tasks.TaskManager;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.video.VideoPlayer;
import co.prisator.marcopolo.backend.video.VideoPlayerRenderer;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;
import co.prisator.marcopolo.frontend.utils.EmailUtils;
import co.prisator.marcopolo.frontend.views.GLTextureView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A non-null _videoPlayer is the only "playing" flag: isPlaying reads it, play(Message) queues
 * against it, and cleanupPlayer clears it.
 */
public class VideoPlayerFragment  extends BaseFragmentWithListener<VideoPlayerFragment.VideoPlayerInteractionListener> implements VideoPlayer.VideoPlayerListener
{
    static final Logger Log = LoggerFactory.getLogger(VideoPlayerFragment.class);

	/**
	 * The host hears when buffering ends, when playback starts (with the current _message, which
	 * may be null), when it stops after completion or error, and when a failure dialog has been
	 * shown.
	 */
	public interface VideoPlayerInteractionListener {
		public void onBufferingComplete(Video video);
		public void onPlaybackStarted(Message message, Video video);
		public void onPlaybackStopped(Video video);
		public void onPlaybackFailed(Video video);
	}

	/**
	 * These flags gate the three model broadcasts and the marking of messages as viewed in
	 * playbackStarted.
	 */
	private boolean _broadcastEnabled = true;
	private boolean _markAsWatched = true;
	
	private ImageView _thumbView;
	private GLTextureView _textureView;
    private LinearLayout _progressLayout;
    private TextView _progressTextView;

    VideoPlayer _videoPlayer;
    private VideoPlayerRenderer _renderer;
    /**
     * Set on the first onSurfaceChanged; until then a play call only records its target for that
     * callback to start.
     */
    boolean _surfaceReady;

    /**
     * Makes the next timer tick broadcast even when position and duration are unchanged, so a
     * fresh playback always sends one update.
     */
    boolean _forcePlaybackUpdate;
    int _currentPosition;
    int _lastDuration;

    // xxx should cleanup to make play objects one unit
    Message _message;
    /**
     * The most recently requested targets; the surface callback starts _message first and falls
     * back to _file.
     */
    File _file;
    private String _path;
    private String _url;
    /**
     * Source details for error logs and support emails: playFromFile sets _path and clears _url,
     * playRemote does the reverse.
     */
    private boolean _playingLocal;
    /**
     * Whether the message was unviewed before this play, captured in markMessageViewed and passed
     * to start analytics on buffering complete.
     */
    private boolean _wasFirstPlay = false;
    private Timer _updateTimer;

    private boolean _muted;

    /**
     * A single queue slot, so a second request made during playback replaces the first queued one.
     */
    private Message _pendingMessage;

    /**
     * _lastMessagePlayed outlives cleanupPlayer so replay and pause can reuse it; _messageToResume
     * holds it across a pause so onResume can show its thumbnail.
     */
    private Message _lastMessagePlayed;
    private Message _messageToResume;

    /**
     * Zero means no stall in progress; it holds the start time in ms while a stall lasts.
     */
    private long _stallStartTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragment = inflater.inflate(R.layout.fragment_video_player, container, false);

        _thumbView = (ImageView)fragment.findViewById(R.id.fragment_video_player_thumb_view);
        _textureView = (GLTextureView)fragment.findViewById(R.id.fragment_video_player_texture_view);
        
        // Renderer callbacks hop onto the UI thread before touching fragment fields, since play
        // and release must run there.
        _renderer = new VideoPlayerRenderer(_textureView) {
			@Override
			public void onSurfaceCreated() {}

			@Override
			public void onSurfaceChanged() {
                ActivityUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						// Only the first surface change starts deferred playback; later size
						// changes find _surfaceReady already true and do nothing.
						if (!_surfaceReady) {
							_surfaceReady = true;

							if (_message != null) {
								play(_message);
							}
							else if (_file != null) {
								play(_file);
							}
						}
					}
				});
			}

			@Override
			public void onSurfaceDestroyed() {
                // Releases the player when the surface goes away, but leaves _videoPlayer set, so
                // isPlaying still reports true.
                ActivityUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						if (_videoPlayer != null) {
							_videoPlayer.release();
						}
					}
				});
			}
		};
        
        _progressLayout = (LinearLayout)fragment.findViewById(R.id.fragment_video_player_progress);
		_progressTextView = (TextView)fragment.findViewById(R.id.fragment_video_player_progress_text_view);

        // Starting the renderer here lets the surface callbacks arrive, which is what finally
        // triggers any play requested earlier.
        _renderer.start();
        
        return fragment;
	}
	
	@Override
	public void onResume()
    {
        if (_textureView != null) {
            _textureView.onResume();
        }

		// A deleted message is skipped; otherwise its thumbnail stands in for the last frame, and
		// clearing the field shows it only once.
		if (_messageToResume != null && !_messageToResume.isDeleted()) {
			showThumb(_messageToResume);
			_messageToResume = null;
		}

        super.onResume();
	}
	
	@Override
	public void onPause()
    {
		// Reports any stall in progress as abandoned; this must happen before release while
		// _videoPlayer is still non-null, as logBufferingClose requires it.
		logBufferingClose();

        // Remember which message was playing, so it can be resumed on return.
        if (_lastMessagePlayed != null) {
            // File playback leaves _lastMessagePlayed null, so nothing is resumed after pausing
            // during a file.
            _messageToResume = _lastMessagePlayed;
        }
        if (_videoPlayer != null) {
            _videoPlayer.release();
        }
		if (_textureView != null) {
	        _textureView.onPause();
		}
        super.onPause();
	}


	// =========================================================================
	// VideoPlayerListener Implementation
	// =========================================================================

	@Override
	public void onBufferingComplete(Video video)
    {
        ActivityUtils.isMainThread();

        if (_videoPlayer == null) {
            Log.warn("onBufferingComplete called with null player");
            return;
        }

        String videoID = video != null ? video.getID() : null;
        Log.trace("onBufferingComplete " + videoID);

		// Conversations with a test bot log a bot event with whether the creator is the current
		// user; other conversations log a start with the first-play flag. File playback has no
		// _message and logs nothing.
		if (_message != null) {
			Conversation conversation = _message.getConversation(ModelGet.CACHED);
	        if (conversation != null) {
		        if (conversation.isTestBot()) {
					User me = _message.getCreator(ModelGet.CACHED);
					boolean fromMe = me != null && me.isCurrentUser();
					Analytics.botVideoPlay(fromMe, videoID);
		        } else {		        	
		        	Analytics.videoPlayStart(video, _wasFirstPlay);
		        }
	        }
		}

        // The spinner and thumbnail are hidden before the current-video check, so even a stale
        // callback clears them.
        _progressLayout.setVisibility(View.GONE);
        _thumbView.setVisibility(View.GONE);

        // isVideoCurrent returns true when either video is null, so only a video whose ID differs
        // from the player's is dropped.
        if (!isVideoCurrent(video)) {
            Log.warn("Ignoring onBufferingComplete from non-current video");
            return;
        }

        Log.trace("prepared dimensions: " + _videoPlayer.getWidth() + " " +  _videoPlayer.getHeight());

        // Make sure Video Downloads are not paused.
        TaskManager.getInstance().resumeVideoDownloads();


        // Schedule this video for a full download if it isn't already.
        if (video != null &&  video.isReadyForVideoDownload()==false) {
            Log.trace("Downloads: scheduling " + video.getID() + " for video download");
            // The flag is saved asynchronously and a sync service run is requested so the full
            // file downloads in the background.
            video.setReadyForVideoDownload(true);
            video.updateAsynchronous();
            MainApplication.getInstance().runSyncService(false);
        }

        if (_listener != null) {
        	_listener.onBufferingComplete(video);
        }
	}

    @Override
    public void onStallStateChanged(Video video, boolean stalled)
    {
        ActivityUtils.isMainThread();

        if (_videoPlayer == null) {
            Log.warn("onStallStateChanged called with null player");
            return;
        }

        String videoID = video != null ? video.getID() : null;
        // Decides which text the stall overlay shows, and is sent with both stall analytics
        // events.
        boolean waitingOnUpload = _videoPlayer.waitingOnUpload();
        Log.trace("onStallStateChanged " + stalled + " " + videoID + " waitingOnUpload " + waitingOnUpload);

        if (stalled) {
            Analytics.videoStall(video, waitingOnUpload);
            _stallStartTime = System.currentTimeMillis();

            if (waitingOnUpload) {
                _progressTextView.setText(R.string.activity_video_player_still_uploading);
            }
            else {
                _progressTextView.setText(R.string.activity_video_player_buffering);
            }
            _progressLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Example: a stall that began at 10000 ms and ends at 12500 ms reports 2.5 seconds;
            // resetting to 0 stops a second end event from reporting again.
            if (_stallStartTime > 0) {
                long elapsedMillis = System.currentTimeMillis() - _stallStartTime;
                float seconds = elapsedMillis / 1000.0f;
                Analytics.videoBufferingDone(video, seconds, waitingOnUpload);
                _stallStartTime = 0;
            }

            _progressLayout.setVisibility(View.GONE);
        }
    }

	@Override
	public void onPlaybackComplete(Video video, boolean stopped) {
		ActivityUtils.isMainThread();

		String videoID = video != null ? video.getID() : null;
        Log.trace("onPlaybackComplete " + videoID);

		if (_message != null) {
			Conversation conversation = _message.getConversation(ModelGet.CACHED);
	        if (conversation != null) {		
		        // (Do not log playback events for TestBots).
		        if (!conversation.isTestBot()) {    
	            	Analytics.videoPlayEnd(video.getID(), video.isFromRecorder());
		        }
	        }
		}
		
		// Runs before the current-video check, so the update timer stops and a stop broadcast goes
		// out even for a stale video.
		playbackFinished(video);

        if (!isVideoCurrent(video)) {
            Log.warn("Ignoring onPlaybackComplete from non-current video");
            return;
        }

        // The player's stopped flag decides whether the saved position is zeroed and stored again
        // or left as it was.
        cleanupPlayer(stopped);
        
        // The pending message starts only after cleanupPlayer has cleared _videoPlayer; otherwise
        // play would queue it again. The listener hears onPlaybackStopped only when nothing is
        // queued.
        if (_pendingMessage != null) {
            play(_pendingMessage);
            _pendingMessage = null;
        } else if (_listener != null) {
            _listener.onPlaybackStopped(video);
        }
    }

	@Override
	public void onPlaybackError(Video video, Exception exception) {
		ActivityUtils.isMainThread();

		String videoID = video != null ? video.getID() : null;
        Log.trace("onPlaybackError " + videoID + " " + exception);

		playbackFinished(video);

        if (!isVideoCurrent(video)) {
            Log.warn("Ignoring onPlaybackError from non-current video");
            return;
        }

        // An error always zeroes the saved position, so the next play of this video starts at the
        // beginning.
        cleanupPlayer(true);
        
        if (_listener != null) {
        	_listener.onPlaybackStopped(video);
        }

        _progressLayout.setVisibility(View.GONE);
        handlePlaybackError(video, exception);
	}


	// =========================================================================
    // Logic
    // =========================================================================

    public String getPlayingVideoID() {
        // Null when idle, or when the player holds no video, as in file playback, which passes a
        // null video.
        String videoID = null;

        if (_videoPlayer != null) {
            Video video = _videoPlayer.getVideo();
            if (video != null) {
                videoID = video.getID();
            }
        }

        return videoID;
    }

    public boolean isPlaying() {
        return _videoPlayer != null;
    }

    public void play(Message message, boolean mute) {
    	Log.trace("play " + getVideoID(message));
    	ActivityUtils.isMainThread();

		// A new request ends any stall timing still open from the previous playback.
		logBufferingClose();

        if (message == null) {
            Log.error("Playback for null message", new Throwable("null message"));
            return;
        }
        
        // Request additional playback, played after playback of the current video is complete.
        if (_videoPlayer != null) {
            // Returns before _message changes, so the running playback's state is untouched until
            // its completion callback starts this one.
            _pendingMessage = message;
            return;
        }

        // Recorded before the surface check so onSurfaceChanged can start this message later.
        _message = message;
        _lastMessagePlayed = _message;
        _messageToResume = null;

        if (!_surfaceReady) {
            Log.trace("Surface not yet ready");
            return;
        }

        // Forces the first timer tick to broadcast.
        _forcePlaybackUpdate = true;

        Preferences sharedInstance = Preferences.getInstance();
        Video video = message.getVideo(ModelGet.QUERY);

        // Try to restore the playback position if this message is the same as
        // that of the previously played message.
        String playbackVideoID = sharedInstance.getString("PLAYBACK_VIDEO_ID");
        // Example: if the stored ID equals this video's ID, the stored position in ms is restored;
        // any other ID, or none, starts at 0. createPlayer then seeks to this value.
        if (playbackVideoID != null && playbackVideoID.equals(video.getID())) {
            _currentPosition = sharedInstance.getInteger("PLAYBACK_POSITION");
        }
        else {
            _currentPosition = 0;
        }
        Log.trace("found videoID: " + playbackVideoID + " position: " + _currentPosition);

        // Stream if able.
        DownloadStreamIntf stream = video.getVideoType("mp4").getOrCreateDownloadStream(MainApplication.getInstance().getFlow().forceStreamingPlayback());
        
        try {
            if (stream != null)
            {
                playRemote(video, stream, mute);
            }

            else {
                // The directory depends on the default messenger: the public movies directory for
                // FBM, otherwise the app-private files directory. The file name is derived from
                // the video key plus ".mp4".
                File baseStorageDirectory = MainApplication
                        .getInstance()
                        .getFlow()
                        .getDefaultSendToMessenger() == Messenger.FBM ?
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) : getActivity().getFilesDir();

                Log.debug("Player directory: " + baseStorageDirectory);
                String key = video.getKey() + ".mp4";
                File playerFile = new File(baseStorageDirectory, FileUtils.getFilenameFromKey(key));
                if (playerFile.exists()) playFromFile(video, playerFile, mute);
                else throw new Exception("No stream or file available.");

            }
        } catch (Exception exception) {
            handlePlaybackError(video, exception);
            return;
        }

        playbackStarted(video);
    }

    public void play(Message message) {
        this.play(message, true);
    }

	/**
	 * Clearing _lastMessagePlayed means replay and pause-resume do not apply to file playback.
	 */
	public void play(File file, boolean mute) {
		Log.trace("play " + file.getAbsolutePath());
		ActivityUtils.isMainThread();

		_file = file;
		_lastMessagePlayed = null;
		_messageToResume = null;

		if (!_surfaceReady) {
            Log.trace("Surface not yet ready");
			return;
		}

		// Files never restore a saved position.
		_currentPosition = 0;
		_forcePlaybackUpdate = true;

		try {
			playFromFile(null, file, mute);
		} catch (Exception exception) {
			handlePlaybackError(null, exception);
			return;
		}
		playbackStarted(null);
	}

	public void play(File file) {
		this.play(file, true);
	}

	public void replay(boolean fromBeginning) {
		// Acts only when a message has been played, the fragment is visible and no player exists;
		// playback is unmuted.
		if (_lastMessagePlayed != null && !isHidden() && !isPlaying()) {
			if (fromBeginning) {
				// Removing both keys makes play find no stored ID, so position falls to 0.
				Preferences.getInstance().remove("PLAYBACK_VIDEO_ID");
				Preferences.getInstance().remove("PLAYBACK_POSITION");
			}
			this.play(_lastMessagePlayed, false);
		}
	}
	
	public void stop() {
        Log.trace("stop " + getVideoID(_message));
        ActivityUtils.isMainThread();

        logBufferingClose();

        if (_videoPlayer != null) {
            // Saves the position before stopping; the completion callback that follows may zero it
            // if it reports stopped.
            storeCurrentPosition();
            _videoPlayer.stop();
		}
	}

    
	// =========================================================================
	// Private Methods
	// =========================================================================
	
	private boolean isVideoCurrent(Video video) {
		ActivityUtils.isMainThread();

		// With a null video on either side the event is treated as current.
		if (video != null && _videoPlayer != null) {
            Video playerVideo = _videoPlayer.getVideo();
            if (playerVideo != null) {
                return video.getID().equals(playerVideo.getID());
            }
		}

        return true;
	}

	
	// ===========================================================================
	// Private Methods
	// ===========================================================================
	
	private void playFromFile(Video video, File file, boolean mute) throws Exception {
		ActivityUtils.isMainThread();

		_progressLayout.setVisibility(View.GONE);

		// Paired with playRemote, these fields describe the source for diagnostics.
		_playingLocal = true;
		_url = null;
		
		_path = file.getAbsolutePath();
		if (_path == null) {
			throw new Exception("path is null");
		}

		// Mark this video as currently playing from an existing file.
		if (video != null) {
			// Cleared again in playbackFinished when playback ends or fails.
			video.setPlayingFromFile(true);
		}

		createPlayer(mute);
		// createPlayer must come first, since it sets the listener, mute state and starting seek
		// on the new player.
		_videoPlayer.play(video, _path);

        String videoID = video != null ? video.getID() : null;
        Log.debug("playing local (mp4): " + videoID + " " + _path + " " + _currentPosition);
	}

	private void playRemote(Video video, DownloadStreamIntf stream, boolean mute) throws Exception {
		ActivityUtils.isMainThread();

		// The spinner stays up until onBufferingComplete or a stall end hides it.
		_progressTextView.setText(R.string.activity_video_player_buffering);
		_progressLayout.setVisibility(View.VISIBLE);

		_playingLocal = false;
		_path = null;

		_url = video.getMP4VideoURL();
		if (_url == null) {
			throw new Exception("url is null");
		}

		// Pause other video downloads while streaming.
		TaskManager.getInstance().pauseVideoDownloads();

		// Created only after other downloads are paused, so the stream does not compete with them.
		createPlayer(mute);
		_videoPlayer.play(video, stream);

        Log.debug("playing remote (mp4): " + video.getID() + " " + _url + " " + _currentPosition);
	}

	private void createPlayer(boolean mute) {
		// A new player for each playback, with this fragment as its listener for the callbacks
		// above.
		_videoPlayer = new VideoPlayer(_renderer, mute);
		_videoPlayer.setVideoPlayerListener(this);

		// The fragment-level flag mutes the player even when the mute argument is false.
		if (_muted) {
			_videoPlayer.mute();
		}
		// The seek is issued before play, so the video starts at the restored position.
		if (_currentPosition != 0) {
			_videoPlayer.seekToPosition(_currentPosition);
		}
	}

	private void startPlaybackUpdates(final Video video) {
		ActivityUtils.isMainThread();

		// Cancels any earlier timer so only one poller runs at a time.
		stopPlaybackUpdates();

		_updateTimer = new Timer();
		// Runs on the timer's background thread every 250 ms after a 250 ms delay. The identity
		// check against the starting video stops ticks from broadcasting once a different player
		// or video takes over.
		_updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
                if (getActivity() != null) {
                    if (_videoPlayer != null && _videoPlayer.getVideo() == video) {
                        int position = _videoPlayer.getPosition();
                        int duration = _videoPlayer.getDuration();

                        // Example: the first tick broadcasts because of the force flag; later
                        // ticks broadcast only if position or duration moved.
                        if (_forcePlaybackUpdate || position != _currentPosition || duration != _lastDuration) {
                            _forcePlaybackUpdate = false;
                            _currentPosition = position;
                            _lastDuration = duration;
                            sendPlaybackUpdateBroadcast(video);
                        }
                    }
                }
			}
		}, 250, 250);
	}
	
	private void stopPlaybackUpdates() {
		// Unlike the other main-thread checks, this one throws when called off the main thread.
		if (!ActivityUtils.isMainThread()) {
			throw new AssertionError("stopPlaybackUpdates not on main thread.");
		}

        if (_updateTimer != null) {
        	_updateTimer.cancel();
        	_updateTimer = null;
        }
	}
	
	private void markMessageViewed(Message message) {
		ActivityUtils.isMainThread();

		if (message == null) {
			return;
		}

		// Captured before the viewed flag is set below, so it reflects the state before this play.
		_wasFirstPlay = !message.isViewed();
		
        if (!message.isViewed()) {
            message.setViewed(true);
            message.update();
        }

        Conversation conversation = message.getConversation(ModelGet.QUERY);
        Video video = message.getVideo(ModelGet.QUERY);
        // The watched task runs on every play, including replays of already viewed messages.
        new MarkVideoWatchedTask(this, conversation, video, message).execute();
	}
	
	private void storeCurrentPosition() {
		if (_videoPlayer != null) {
	        Preferences sharedInstance = Preferences.getInstance();

	        String playingVideoID = null;
	        
	        Video video = _videoPlayer.getVideo();
			if (video != null) {
				playingVideoID = video.getID();
			}
	        
	        // File playback stores a null ID, which never matches a later message's video, so no
	        // position is restored from it.
	        sharedInstance.setString("PLAYBACK_VIDEO_ID", playingVideoID);
	        sharedInstance.setInteger("PLAYBACK_POSITION", _currentPosition);

            Log.trace("storing videoID: " + playingVideoID + " position: " + _currentPosition);
        }
	}

	private void playbackStarted(Video video) {
		// Order: start broadcast, viewed marking, listener, then the update timer.
		sendPlaybackStartBroadcast(video);
	
		if (_markAsWatched) {
			markMessageViewed(_message);
		}

		if (_listener != null) {
			_listener.onPlaybackStarted(_message, video);
		}

		startPlaybackUpdates(video);
	}

	private void playbackFinished(Video video) {
		if (video != null) {
			// Undoes the flag set in playFromFile.
			video.setPlayingFromFile(false);
		}
		
		stopPlaybackUpdates();
		sendPlaybackStopBroadcast(video);
	}

	private void cleanupPlayer(boolean resetPosition) {
		ActivityUtils.isMainThread();

        // Make sure Video Downloads are not paused.
        TaskManager.getInstance().resumeVideoDownloads();

		// Zeroing the position and storing it means the next play of this video starts at 0.
		if (resetPosition) {
			_currentPosition = 0;
			storeCurrentPosition();
		}
		
		// Clearing the player makes isPlaying false so queued or new requests can start;
		// _lastMessagePlayed is kept for replay.
		_videoPlayer = null;
		_message = null;
		_file = null;
	}

	private void showThumb(Message message)
    {
		if (_thumbView != null) {
			Video video = message.getVideo(ModelGet.QUERY);
			// The thumbnail is shown only if its file exists on disk; otherwise the view is left
			// as it is.
			File thumbFile = new File(video.getThumbPath());
			if (thumbFile.exists()) {
				_thumbView.setImageURI(Uri.fromFile(thumbFile));
				_thumbView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void handlePlaybackError(Video video, Throwable throwable) {
		ActivityUtils.isMainThread();

		StringBuilder errorBuilder = new StringBuilder();
		// The connection state, source and running apps are gathered only for the error log.
		errorBuilder.append("\ninternet " + NetworkUtils.hasInternetConnection(MainApplication.getInstance()));
		errorBuilder.append("\nlocal: " + _playingLocal);
		errorBuilder.append("\nhasInternet: " + NetworkUtils.hasInternetConnection(MainApplication.getInstance()));
		errorBuilder.append("\nrunning: " + ActivityUtils.listRunningApps());
		errorBuilder.append("\npath: " + _path);
		errorBuilder.append("\nurl: " + _url);

		String extraInfo = errorBuilder.toString();
		
		String videoID = video != null ? video.getID() : null;
        Log.error(videoID + ": failed to play " + extraInfo, throwable);

		// The dialog is shown only while attached and visible; otherwise the error is just logged.
		if (getActivity() != null && !isHidden()) {
			String errorMessage = getString(R.string.activity_video_notification_play_error);
			showPlaybackErrorDialog(video, throwable, errorMessage);
		}
	}

	private void showPlaybackErrorDialog(Video video, Throwable throwable, String errorMessage) {
		ActivityUtils.isMainThread();

		// Analytics are recorded before the attach check, so they are logged even if no dialog is
		// shown.
		Analytics.videoPlayError(video, throwable.getMessage());
		
		FlurryAnalytics.playbackError();
		
		if (getActivity() != null) {
			String videoID = video != null ? video.getID() : null;
			// The report listener gets the video and message so a support email can be built from
			// them.
			DialogBuilder.showReportErrorAlert(
					new VideoPlayError(videoID + " - " + errorMessage, throwable),
                    getString(R.string.activity_player_playback_error),
					errorMessage,
					new PlayErrorReportListener(this, video, errorMessage),
					null, null);

			if (_listener != null) {
				_listener.onPlaybackFailed(video);
			}
		}
	}

	/**
	 * Builds the support email body from the last source details. Example: with a path set, the
	 * file size in bytes is added, which File.length gives as 0 for a missing file.
	 */
	final void sendSupportEmail(Video video, String subject, String extraInfo) {
		StringBuffer buffer = new StringBuffer();

		MainApplication application = MainApplication.getInstance();
		if (extraInfo != null) {
			buffer.append(extraInfo + "\n");
		}
		if (_url != null) {
			buffer.append("url: " + _url + "\n");
		}
		if (_path != null) {
			buffer.append("path: " + _path + "\n");
			buffer.append("size: " + new File(_path).length() + "\n");
		}
		buffer.append("playingLocal: " + _playingLocal + "\n");
		buffer.append("hasConnectivity: " + NetworkUtils.hasInternetConnection(application) + "\n");

		buffer.append("\n");

		String videoID = video != null ? video.getID() : null;
		EmailUtils.sendSupportEmailWithVideoDetails(getActivity(), subject, videoID, buffer.toString());
	}

	private void sendPlaybackStartBroadcast(Video video) {
		if (_broadcastEnabled) {
			// Each of the three broadcasts carries the video ID under "ID", null for file
			// playback, sent through the model broadcast manager.
			Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_PLAYBACK_START");
			intent.putExtra("ID", video != null ? video.getID() : null);
			ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
		}
	}
	
	private void sendPlaybackStopBroadcast(Video video) {
		if (_broadcastEnabled) {
			Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_PLAYBACK_STOP");
			intent.putExtra("ID", video != null ? video.getID() : null);
			ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
		}
	}

	final void sendPlaybackUpdateBroadcast(Video video) {
		if (_broadcastEnabled) {
			Intent intent = new Intent("co.prisator.marcopolo.models.VIDEO_PLAYBACK_UPDATE");
			intent.putExtra("ID", video != null ? video.getID() : null);
			// Position and duration are the values last read by the update timer.
			intent.putExtra("VIDEO_PLAYBACK_POSITION", _currentPosition);
			intent.putExtra("VIDEO_PLAYBACK_DURATION", _lastDuration);
			ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
		}
	}

    private void logBufferingClose() {
        // Reports only while a stall is open; resetting _stallStartTime prevents
        // onStallStateChanged from reporting the same stall again.
        if (_videoPlayer != null && _stallStartTime > 0) {
            long elapsedMillis = System.currentTimeMillis() - _stallStartTime;
            float seconds = elapsedMillis / 1000.0f;
            Analytics.videoBufferingClose(_videoPlayer.getVideo(), seconds);
            _stallStartTime = 0;
        }
    }

    private static String getVideoID(Message message) {
        // Null-safe, for use in trace logging.
        return message == null ? null : message.getVideoID();
    }

}
