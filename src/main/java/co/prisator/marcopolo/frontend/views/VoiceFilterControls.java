/*
 * A LinearLayout panel for voice filters that shows or hides itself through setExpanded, and that
 * declares the callback type for voice filter profile changes.
 */
package co.prisator.marcopolo.frontend.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import co.prisator.marcopolo.backend.video.VoiceFilterProfile;

/** The voice filter panel: expanded (shown) or collapsed. */
public class VoiceFilterControls extends LinearLayout {

    public interface OnVoiceFiltersListener {
        void onVoiceFilterChanged(VoiceFilterProfile profile);
    }

    public VoiceFilterControls(Context context) {
        super(context);
    }

    public VoiceFilterControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        // GONE rather than INVISIBLE, so the collapsed panel takes no layout space.
        setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
