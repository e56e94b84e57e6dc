/*
 * Shows a subclass-supplied view as an overlay window above an activity, then animates it away and
 * removes it. The constructor reads the display density and inflates the view once. After that,
 * show and hide attach and detach the same view through the WindowManager. Whether the view has a
 * parent is the shared state that means "currently showing". Because of that, show on an attached
 * view first hides it, waits half a second on a background task, and only then attaches it again.
 * Subclasses provide the view, its layout parameters and both animations.
 */
package co.prisator.marcopolo.frontend.notifications;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import co.prisator.marcopolo.frontend.activities.BaseActionBarActivity;
import co.prisator.marcopolo.frontend.activities.BaseActivity;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActivityNotification {
    private static final Logger Log = LoggerFactory.getLogger(ActivityNotification.class);

    protected final Activity _activity;
    /**
     * Display scale factor kept for subclasses; at a density of 2.0, a 10 dp size becomes 20 px.
     */
    protected final float _logicalDensity;
    protected View _view;

    public ActivityNotification(Activity activity) {
        _activity = activity;

        WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        _logicalDensity = metrics.density;
        // inflateView runs inside this constructor, before a subclass's own field initializers
        // have run, so an override must not rely on the subclass's fields.
        _view = inflateView();
    }

    protected abstract View inflateView();

    protected abstract LayoutParams getLayout();

    protected void show() {
        Log.trace("Starting to show notification");

        // A non-null parent means the window is still attached, and adding the same view twice
        // would fail, so it is detached first.
        if (_view.getParent() != null) {
            Log.trace("Notification already showing...hiding first");

            hide(new FinishedCallback() {
                @Override
                public void call() {
                    // Runs only after hide has removed the view; the half-second sleep happens off
                    // the calling thread, and showImpl is called from onPostExecute.
                    new SimpleAsyncTask() {
                        @Override
                        protected void doInBackground() {
                            try {
                                //Wait for the hide transition to finish before showing again
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }

                        @Override
                        protected void onPostExecute() {
                            showImpl();
                        }
                    }.execute();
                }
            });
        }
        else {
            showImpl();
        }
    }

    final void showImpl() {
        Log.trace("Actually showing notification");
        LayoutParams layout = getLayout();
        // These three settings overwrite whatever getLayout returned, so a subclass cannot change
        // format, type or flags. FLAG_NOT_FOCUSABLE stops the overlay from taking key focus away
        // from the activity.
        layout.format = PixelFormat.TRANSLUCENT;
        layout.type = LayoutParams.TYPE_APPLICATION;
        layout.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_KEEP_SCREEN_ON;

        WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);

        // Adding a window to a destroyed activity fails, so this is checked first; activities of
        // any other class count as not destroyed.
        boolean isDestroyed =
                _activity instanceof BaseActivity && ((BaseActivity) _activity).isActivityDestroyed() ||
                        _activity instanceof BaseActionBarActivity && ((BaseActionBarActivity) _activity).isActivityDestroyed();

        // The parent is checked again because the view may have been attached between show and
        // this delayed call.
        if (_view.getParent() == null && !isDestroyed) {
            try {
                windowManager.addView(_view, layout);

                _view.setVisibility(View.VISIBLE);
                animateToVisible(_view);
            }
            catch (Throwable e) {
                Log.warn("Failed to add notificaiton to current view.  It's likely a notificaiton came during user navigation");
            }
        }
    }

    protected abstract boolean animateToVisible(final View view);

    protected abstract boolean animateToInvisible(final View view,
            Animator.AnimatorListener animatorListener);

    /**
     * When the view is not attached, nothing happens and the callback is never called, so a caller
     * waiting on it gets no signal.
     */
    protected void hide(final FinishedCallback callback) {
        Log.trace("Starting animation to hide notification");

        boolean wasAnimated = false;

        if (_view != null && _view.getParent() != null) {
            wasAnimated = animateToInvisible(_view, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    hideImpl(callback);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    hideImpl(callback);
                }
            });

            // A false result means no animation was started, so no listener call will come; the
            // view is removed immediately instead.
            if (!wasAnimated) {
                hideImpl(callback);
            }
        }
    }

    final void hideImpl(FinishedCallback callback) {
        Log.trace("Actually hiding notification");
        // The visibility is set to GONE before removal. The parent check lets a repeated call,
        // such as one from both cancel and end, skip removeView.
        _view.setVisibility(View.GONE);

        if (_view.getParent() != null) {
            WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(_view);
        }

        if (callback != null)
            callback.call();
    }

    protected interface FinishedCallback {
        public abstract void call();
    }
}
