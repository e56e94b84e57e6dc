/*
 * Shows the live state of a video recording: a progress bar of elapsed time against a limit, a
 * recording dot, a status text and a recipient name. onCreateView inflates one of three layouts
 * depending on the app flow and caches four views in fields. The other methods use those fields,
 * so they work only after the view has been created. reset hides the timer widgets,
 * updateRecordingTime is called repeatedly with the current time, and updateAvatar shows or hides
 * the conversation's names.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.frontend.ui.Messenger;

import java.util.Random;

public class VideoRecorderTimerFragment extends BaseFragment {

    private TextView _nameTextView;
    private TextView _recordingTextView;
    private ProgressBar _timerProgress;
    private View _recordingDotView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView;
        // Fliplip is checked before Cleo, so it wins if both are true; every layout must provide
        // the four ids looked up below.
        if (MainApplication.getInstance().getFlow().isFliplip()) {
            fragmentView = inflater.inflate(R.layout.fl_fragment_video_recorder_timer, container, false);
        }
        else if (MainApplication.getInstance().getFlow().isCleo()) {
            fragmentView = inflater.inflate(R.layout.cl_fragment_video_recorder_timer, container, false);
        }
        else {
            fragmentView = inflater.inflate(R.layout.fragment_video_recorder_timer, container, false);
        }
        _nameTextView = (TextView)fragmentView.findViewById(R.id.fragment_recorder_timer_name);
        _recordingTextView = (TextView)fragmentView.findViewById(R.id.fragment_recorder_recording_text_view);
        _timerProgress = (ProgressBar)fragmentView.findViewById(R.id.fragment_recorder_timer_progress);
        _recordingDotView = fragmentView.findViewById(R.id.fragment_recorder_recording_dot_view);

        return fragmentView;
    }

    public void reset() {
        _recordingTextView.setVisibility(View.GONE);
        _timerProgress.setVisibility(View.GONE);
        _timerProgress.setProgress(0);
        // Because the bar is also made GONE, the next update with a positive limit takes the setup
        // branch and sets the real maximum and progress directly, without animating.
        _timerProgress.setMax(1);
        _recordingDotView.setVisibility(View.GONE);
    }

    public void updateRecordingTime(long milliSeconds, long maxMilliSeconds, boolean isTranscoding) {
        boolean isFBMConversation = MainApplication.getInstance().getFlow().getDefaultSendToMessenger() == Messenger.FBM;

        // A zero or negative limit means no progress bar at all; only the texts and dot may change
        // then.
        if (maxMilliSeconds > 0) {
            // set progress
            if (_timerProgress.getVisibility() == View.VISIBLE && maxMilliSeconds == _timerProgress.getMax()) {
                // Animates only when the bar is already showing the same limit. For example, with
                // a 10000 ms limit, an update of 4000 followed by 4250 slides the bar over 250 ms,
                // while a new limit of 15000 sets the bar directly instead.
                ObjectAnimator animation = ObjectAnimator.ofInt(_timerProgress, "progress", (int)milliSeconds);
                animation.setDuration(250);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
            } else {
                _timerProgress.setVisibility(View.VISIBLE);
                _timerProgress.setMax((int)maxMilliSeconds);
                _timerProgress.setProgress((int)milliSeconds);
            }

            // set Recording / Transcoding
            if (isTranscoding && _recordingTextView.getVisibility() != View.VISIBLE && _nameTextView.getVisibility() != View.VISIBLE) {
                String[] msgs = getResources().getStringArray(R.array.creating_gifs);
                // The string array must not be empty, since nextInt(0) throws.
                int index = new Random().nextInt(msgs.length);

                if (MainApplication.getInstance().getFlow().isCleo()) {
                    _nameTextView.setText(msgs[index]);
                    _nameTextView.setVisibility(View.VISIBLE);
                } else {
                    _recordingTextView.setText(msgs[index]);
                    _recordingTextView.setVisibility(View.VISIBLE);
                }
            }
            // Once shown, the dot stays visible here; only reset hides it.
            if (!isTranscoding && _recordingDotView.getVisibility() != View.VISIBLE) {
                _recordingDotView.setVisibility(View.VISIBLE);
            }
        } else if (!isFBMConversation) {
            if (_recordingTextView.getVisibility() != View.VISIBLE) {
                _recordingTextView.setText(getString(R.string.activity_video_recorder_recording_txt));
                _recordingTextView.setVisibility(View.VISIBLE);
            }
            if (_recordingDotView.getVisibility() != View.VISIBLE) {
                _recordingDotView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateAvatar(Conversation conversation) {
        if (conversation == null) {
            _recordingTextView.setVisibility(View.GONE);
            _nameTextView.setVisibility(View.GONE);
        } else {
            // The recording text is made visible without being set here, so it shows whatever text
            // it last held.
            _recordingTextView.setVisibility(View.VISIBLE);
            _nameTextView.setVisibility(View.VISIBLE);
            _nameTextView.setText(conversation.buildUserNames(getActivity()));
        }
    }
}
