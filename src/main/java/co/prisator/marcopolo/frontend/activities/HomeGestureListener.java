/*
 * Gesture listener for the home screen that maps touch gestures to recorder and player actions on
 * the owning HomeActivity. A single tap replays the preview in the Kik flow before sending. A long
 * horizontal fling cycles masks, or cycles filters when the flow has no masks. A double tap flips
 * the camera. Both the fling and the double tap act only in the view-conversation, recording and
 * record-and-send modes.
 */
package co.prisator.marcopolo.frontend.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class HomeGestureListener extends GestureDetector.SimpleOnGestureListener {
    HomeGestureListener(final HomeActivity homeActivity) {
      super();
      this.homeActivity = homeActivity;
    }

    @Override
    public boolean onDown(MotionEvent event) {
      // The down event is kept so onFling can fall back to it when the framework passes a null
      // start event. Returning true claims the gesture so later events are reported.
      _lastDownEvent = event;
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
      boolean handled = false;
      // Replay happens only when previewing before send, a player exists and the flow is the Kik
      // flow. Otherwise the tap is left unhandled.
      if (homeActivity._uiManager.isPreviewBeforeSend() && homeActivity._player != null && homeActivity.getFlow().isVideoKik()) {
        homeActivity._player.replay(true);
        handled = true;
      }
      return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
      boolean handled = false;
      // The start event can be null, so the last stored down event is used instead.
      if (e1 == null) {
        e1 = _lastDownEvent;
      }

      if (e1 != null && e2 != null) {
        if (homeActivity.getFlow().supportsVideoFilters() || homeActivity.getFlow().supportsMasks()) {
          if (homeActivity._uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) ||
              homeActivity._uiManager.isInMode(UIConfiguration.RECORDING) ||
              homeActivity._uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
            // A swipe needs more than 200 raw pixels of horizontal travel. Example: moving from x
            // = 600 to x = 350 travels 250, and since 600 > 350 it is a leftward fling that
            // selects the next mask or filter.
            if (Math.abs(e1.getRawX() - e2.getRawX()) > 200) {
              if (e1.getRawX() > e2.getRawX()) {
                // When a flow supports both masks and filters, masks take priority.
                if (homeActivity.getFlow().supportsMasks()) {
                  homeActivity._recorder.nextMask();
                } else {
                  homeActivity._recorder.nextFilter();
                }
              } else {
                if (homeActivity.getFlow().supportsMasks()) {
                  homeActivity._recorder.previousMask();
                } else {
                  homeActivity._recorder.previousFilter();
                }
              }
            }
            // The fling is reported as handled in these modes even when it is too short to change
            // anything.
            handled = true;
          }
        }
      }
      return handled;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
      boolean handled = false;
      if (homeActivity._uiManager.isInMode(UIConfiguration.VIEW_CONVERSATION) ||
          homeActivity._uiManager.isInMode(UIConfiguration.RECORDING) ||
          homeActivity._uiManager.isInMode(UIConfiguration.RECORD_AND_SEND)) {
        // The flip is triggered with a null argument.
        homeActivity.handleFlipCamera(null);
        handled = true;
      }
      return handled;
    }

    private final HomeActivity homeActivity;

    protected MotionEvent _lastDownEvent;
  }
