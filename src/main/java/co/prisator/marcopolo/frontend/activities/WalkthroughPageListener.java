/*
 * Pager listener that stops the video as soon as a drag begins and plays the video of the page
 * where the pager settles. Selecting the extra page past the last walkthrough ends the
 * walkthrough.
 */
package co.prisator.marcopolo.frontend.activities;

import android.support.v4.view.ViewPager;

class WalkthroughPageListener extends ViewPager.SimpleOnPageChangeListener {
    final WalkthroughActivity activity;

    WalkthroughPageListener(final WalkthroughActivity activity) {
        this.activity = activity;
    }

    public void onPageScrollStateChanged(final int state) {
        // 1 and 0 are ViewPager's dragging and idle states; the settling state 2 is ignored, so
        // playback waits until the pager comes to rest.
        if (state == 1) {
            // Start pager scroll, immediate stop any playing video
            this.activity.stopPlaying();
        } else if (state == 0) {
            // Get where we eventually landed
            final int currentItem = this.activity._pager.getCurrentItem();
            this.activity.playPage(currentItem);
        }
    }

    public void onPageSelected(final int position) {
        if (position >= this.activity._walkthroughs.length) {
            this.activity.finishWalktrough();
        }
    }
}
