/*
 * A playback bar that shows who a conversation is with and counts down the remaining play time.
 * The view is built only in code with injected managers, so it has no XML constructor.
 * updateConversation chooses the name text, and update formats the remaining milliseconds as
 * "-m:ss".
 */
package co.prisator.marcopolo.frontend.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.frontend.activities.FlowManager;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.UIConfigurationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("ViewConstructor")
public class PlaybackTimerView extends LinearLayout {

    public PlaybackTimerView(final Context pContext, final Conversation pConversation, final UIConfigurationManager pUiManager, final FlowManager pFlow) {
        super(pContext);

        _uiManager = pUiManager;
        _flow = pFlow;
        _timeDate = new Date();
        _timeFormat = new SimpleDateFormat("m:ss", Locale.getDefault());
        // Formatting in UTC makes a Date holding a duration in milliseconds print as elapsed time,
        // unshifted by the local offset. For example, 75000 gives "1:15".
        _timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        final LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_playback_scrubber, this, true);
        updateConversation(pConversation);
    }

    public void updateConversation(final Conversation pConversation) {
        final TextView textView = (TextView)findViewById(R.id.view_playback_scrubber_name);
        if (pConversation != null) {
            textView.setVisibility(VISIBLE);
            textView.setText(pConversation.buildUserNames(getContext()));
        }
        else {
            // With no conversation, a label shows only when preview-before-send is on and the
            // application's flow is not Cleo. The injected _flow then picks the Kik string or the
            // app title.
            if (_uiManager.isPreviewBeforeSend() && !MainApplication.getInstance().getFlow().isCleo()) {
                textView.setVisibility(VISIBLE);

                final Messenger messenger = _flow.getDefaultSendToMessenger();

                if (messenger == Messenger.KIK) {
                    textView.setText(getContext().getString(R.string.record_preview_send_title_kik));
                }
                else {
                    textView.setText(MainApplication.getInstance().getAppTitle());
                }
            }
            else {
                textView.setVisibility(GONE);
            }
        }
    }
    
    public void update(final int pCurrentPosition, final int pTotal) {
        // The time view is looked up on each call; if it is absent, the update does nothing.
        final TextView timeView = (TextView) findViewById(R.id.view_playback_scrubber_time);

        if (timeView != null) {
            final int remaining = pTotal - pCurrentPosition;
            final String textToDisplay;

            // The text is blank at the start, at the end, and in the last second. With a total of
            // 10000 and a position of 8500, remaining is 1500 and shows "-0:01"; at a position of
            // 9200, remaining is 800 and the text is blank.
            if (pCurrentPosition == 0 || pTotal == pCurrentPosition || remaining < 1000) {
                textToDisplay = "";
            }
            else {
                // One Date is reused for every update. Because "m" is minute-of-hour, a remaining
                // time of 3700000 ms shows as "-1:40".
                _timeDate.setTime(remaining);
                textToDisplay = "-" + _timeFormat.format(_timeDate);
            }

            timeView.setText(textToDisplay);
        }
    }

    private final UIConfigurationManager _uiManager;
    private final FlowManager _flow;
    private final Date _timeDate;
    private final SimpleDateFormat _timeFormat;
}
