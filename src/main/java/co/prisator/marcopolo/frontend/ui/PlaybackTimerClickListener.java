package co.prisator.marcopolo.frontend.ui;

import android.view.View;

/**
 * Goes back when clicked while in playback mode.
 */
class PlaybackTimerClickListener implements View.OnClickListener {

    final UIConfigurationManager manager;

    /**
     * @param manager the UIConfigurationManager whose mode is checked on click.
     */
    PlaybackTimerClickListener(final UIConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View v) {
        if(manager.isInMode(UIConfiguration.PLAYBACK)) {
            manager._owner.onBackPressed();
        }
    }
}
