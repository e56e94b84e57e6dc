/*
 * Shows an in-app banner at the top of the current activity when a new-message or new-video
 * broadcast arrives. register() subscribes a receiver for both actions, and each broadcast goes
 * through init, which starts PushLoadTask to load the push parameters off the main thread. When
 * loading finishes, the task stores the action, conversation and message in fields, fills the view
 * through one of the update overloads, and calls show. Tapping the banner uses those stored fields
 * to open HomeActivity through startPlayer and then hides it, while the close button only hides
 * it.
 */
package co.prisator.marcopolo.frontend.notifications;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.services.GCMBroadcastService;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopActivityNotification extends ActivityNotification {
    static final Logger Log = LoggerFactory.getLogger(TopActivityNotification.class);
    /**
     * Written by PushLoadTask.onPostExecute and read by startPlayer on click; a NEW_MESSAGE push
     * without a message still overwrites these fields before it returns early.
     */
    String _action;
    Conversation _conversation;
    Message _message;
    /**
     * Reset on every loaded push to whether HomeActivity is the current activity; startPlayer
     * opens nothing while it is false.
     */
    boolean _openVideoEnabled = true;
    /**
     * Stays null when the view is in edit mode, because the constructor only creates it outside
     * edit mode.
     */
    private BroadcastReceiver _receiver;

    class NotificationClickListener implements View.OnClickListener {
        NotificationClickListener() {
        }

        public void onClick(View view) {
            // startPlayer runs before hide so it reads the fields of the push that is currently
            // shown.
            TopActivityNotification.this.startPlayer();
            TopActivityNotification.this.hide(null);
        }
    }

    class CloseClickListener implements View.OnClickListener {
        CloseClickListener() {
        }

        public void onClick(View view) {
            TopActivityNotification.this.hide(null);
        }
    }

    class PushReceiver extends BroadcastReceiver {
        PushReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Each matching broadcast goes through init, which decides whether the push is loaded
            // at all.
            TopActivityNotification.this.init(intent);
        }
    }

    // Loads the push parameters in the background, then shows the matching notification
    class PushLoadTask extends SimpleAsyncTask {
        private String _alert;
        /**
         * Filled in doInBackground and read only in onPostExecute on the main thread.
         */
        private GCMBroadcastService.PushParams _params;
        final Intent val$intent;

        PushLoadTask(Intent intent) {
            this.val$intent = intent;
            this._params = null;
            this._alert = null;
        }

        protected void doInBackground() {
            // Passes the whole intent and its "cid" extra to the service, which resolves the
            // conversation, sender and message.
            this._params = GCMBroadcastService.getPushParams(this.val$intent, this.val$intent.getStringExtra("cid"));
            this._alert = this.val$intent.getStringExtra("alert");
        }

        protected void onPostExecute() {
            // Without a conversation there is nothing to show or open, so the task returns before
            // any field is changed.
            if (this._params.conversation == null) {
                TopActivityNotification.Log.warn("Coversation was null");
                return;
            }
            String action = this.val$intent.getAction();
            TopActivityNotification.this._action = action;
            TopActivityNotification.this._conversation = this._params.conversation;
            TopActivityNotification.this._message = this._params.message;
            // Recorded at display time, so a tap later opens the player only if HomeActivity was
            // current when the push arrived.
            TopActivityNotification.this._openVideoEnabled = MainApplication.isInActivity(HomeActivity.class);
            // The receiver's filter only delivers these two actions, so any other action changes
            // the fields but shows nothing.
            if (action.equals("co.prisator.NEW_MESSAGE")) {
                if (this._params.message == null) {
                    TopActivityNotification.Log.trace("message null for new message notification");
                    return;
                }
                String text = this._params.message.getText();
                // A message without text is treated as a video message and gets the generic
                // new-video string.
                if (text == null) {
                    text = TopActivityNotification.this._activity.getString(R.string.notification_new_video_msg);
                }
                TopActivityNotification.this.update(this._params.sender, this._params.sender.getFullName(), text);
                // Also refreshes the aggregate status bar notification before the banner appears.
                StatusBarNotification.updateAggregateNewVideoNotification(TopActivityNotification.this._activity, null);
                TopActivityNotification.this.show();
            } else if (action.equals("co.prisator.NEW_VIDEO")) {
                // No notification while the conversation is already on screen
                if (TopActivityNotification.this._activity instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) TopActivityNotification.this._activity;
                    // The activity is only asked whether the conversation is open when it has a
                    // server ID; otherwise the banner is shown.
                    if (TopActivityNotification.this._conversation != null && TopActivityNotification.this._conversation.getServerConversationID() != null && activity.isViewingConversation(TopActivityNotification.this._conversation)) {
                        return;
                    }
                }
                if (this._params.message == null) {
                    TopActivityNotification.Log.trace("message null for new message notification");
                    return;
                }
                // Unlike NEW_MESSAGE, show is deferred to the callback, which fires only after the
                // icon has received either the thumbnail or the avatar.
                TopActivityNotification.this.update(this._params.message.getVideo(ModelGet.QUERY), this._params.sender, TopActivityNotification.this._activity.getString(R.string.activity_home_new_video_notification, new Object[]{this._params.sender.getFirstName()}), new OnReadyCallback() {
                    public void onReady() {
                        TopActivityNotification.this.show();
                    }
                });
            }
        }
    }

    /**
     * Called exactly once per update, on the main thread, after the icon is set.
     */
    interface OnReadyCallback {
        void onReady();
    }

    public TopActivityNotification(Activity activity) {
        super(activity);
        if (!this._view.isInEditMode()) {
            this._receiver = new PushReceiver();
        }
    }

    /**
     * Inflated without a parent because the view is added through the window manager using
     * getLayout's parameters.
     */
    protected View inflateView() {
        View view = ((LayoutInflater) this._activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_notification, null);
        // The whole banner is the tap target, and the close button has its own listener.
        view.setOnClickListener(new NotificationClickListener());
        ((ImageButton) view.findViewById(R.id.view_notification_close)).setOnClickListener(new CloseClickListener());
        return view;
    }

    protected boolean animateToVisible(final View view) {
        // Slides the banner down to y = 0 over 300 ms.
        view.animate().setStartDelay(0).setDuration(300).y(0.0f).setListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                // Moves the view just above the top edge by its own height at start, so it slides
                // in from off screen.
                view.setY(-view.getHeight());
            }

            public void onAnimationEnd(Animator animation) {
                // Hiding is requested as soon as the slide-in ends or is cancelled, so the banner
                // leaves without user action.
                TopActivityNotification.this.hide(null);
            }

            public void onAnimationCancel(Animator animation) {
                TopActivityNotification.this.hide(null);
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
        return true;
    }

    protected boolean animateToInvisible(View view, Animator.AnimatorListener listener) {
        // Waits 3000 ms, then slides the banner up by its own height over 300 ms, so it stays
        // visible about three seconds.
        view.animate().setStartDelay(3000).setDuration(300).y(-view.getHeight()).setListener(listener);
        return true;
    }

    /**
     * Two-line layout: title and text visible, single large text hidden, icon taken from the
     * sender's avatar.
     */
    public void update(User sender, String title, String text) {
        setImageToAvatar((ImageView) this._view.findViewById(R.id.view_notification_icon), sender);
        TextView titleView = (TextView) this._view.findViewById(R.id.view_notification_primary_text);
        TextView textView = (TextView) this._view.findViewById(R.id.view_notification_secondary_text);
        TextView largeTextView = (TextView) this._view.findViewById(R.id.view_notification_only_text);
        titleView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        largeTextView.setVisibility(View.GONE);
        titleView.setText(title);
        textView.setText(text);
    }

    /**
     * Single-line layout whose icon is the video thumbnail, loaded in the background before the
     * callback.
     */
    public void update(final Video video, final User sender, String text, final OnReadyCallback callback) {
        TextView titleView = (TextView) this._view.findViewById(R.id.view_notification_primary_text);
        TextView textView = (TextView) this._view.findViewById(R.id.view_notification_secondary_text);
        TextView largeTextView = (TextView) this._view.findViewById(R.id.view_notification_only_text);
        titleView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        largeTextView.setVisibility(View.VISIBLE);
        largeTextView.setText(text);
        final ImageView icon = (ImageView) this._view.findViewById(R.id.view_notification_icon);
        // Taken before the task starts, so both the wait limit and the logged load time are
        // measured from this call.
        final long start = System.currentTimeMillis();
        new SimpleAsyncTask() {
            protected void doInBackground() {
                // Wait up to 2 seconds for the thumbnail download to finish
                long timeWaited = System.currentTimeMillis() - start;
                // Polls every 100 ms for at most about 2000 ms; for example, a thumbnail that
                // completes at 450 ms is seen on the check near 500 ms. An interrupt is ignored
                // and polling continues.
                while (!video.getThumbDownloadState().equals(Video.ThumbDownloadState.COMPLETE) && timeWaited < 2000) {
                    try {
                        Thread.currentThread();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    timeWaited = System.currentTimeMillis() - start;
                }
                // The loop also stops at exactly 2000 ms, which does not log; only a wait strictly
                // over 2000 ms logs an error.
                if (timeWaited > 2000) {
                    TopActivityNotification.Log.error("Push waited more than 2000ms for thumbnail - defaulting to avatar");
                }
            }

            protected void onPostExecute(Void result) {
                // The thumbnail file is tried even after a timeout; if it is missing or cannot be
                // decoded, Picasso calls onError, which falls back to the avatar.
                RequestCreator request = Picasso.with(_activity).load(new File(video.getThumbPath()));
                Resources resources = _activity.getApplicationContext().getResources();
                // Resized to a square of push_thumbnail_size pixels on each side and
                // center-cropped to fill it.
                request.resize(resources.getDimensionPixelSize(R.dimen.push_thumbnail_size), resources.getDimensionPixelSize(R.dimen.push_thumbnail_size)).centerCrop().into(icon, new Callback() {
                    public void onSuccess() {
                        long totalLoadTime = System.currentTimeMillis() - start;
                        TopActivityNotification.Log.trace("Push loaded thumb in " + (totalLoadTime / 1000.0d));
                        // Both success and error end in onReady, so the banner is shown whichever
                        // way the icon was filled.
                        callback.onReady();
                    }

                    public void onError() {
                        TopActivityNotification.this.setImageToAvatar(icon, sender);
                        callback.onReady();
                    }
                });
            }
        }.execute();
    }

    final void setImageToAvatar(ImageView imageView, User user) {
        // A null sender gets the placeholder avatar drawable instead of a generated photo bitmap.
        if (user != null) {
            imageView.setImageBitmap(ImageUtils.createPhotoBitmap(user, this._activity, true));
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.placeholder_avatar));
        }
    }

    protected WindowManager.LayoutParams getLayout() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: full width and as tall as its content.
        params.width = -1;
        params.height = -2;
        // 48 is Gravity.TOP, which pins the banner to the top of the window.
        params.gravity = 48;
        return params;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("co.prisator.NEW_MESSAGE");
        filter.addAction("co.prisator.NEW_VIDEO");
        // Receives only the two push actions, and only while registered to this activity; it must
        // be paired with unregister.
        this._activity.registerReceiver(this._receiver, filter);
    }

    public void unregister() {
        // Android throws IllegalArgumentException if this receiver is not currently registered, so
        // this must follow a matching register.
        this._activity.unregisterReceiver(this._receiver);
    }

    final void init(Intent intent) {
        // Pushes that are not for this app flavor are dropped before any loading starts.
        if (StatusBarNotification.pushForAppFlavor(intent)) {
            new PushLoadTask(intent).execute();
        }
    }

    final void startPlayer() {
        // Opens nothing when no conversation was loaded or HomeActivity was not current at push
        // time, so the tap then only hides the banner.
        if (this._conversation != null && this._openVideoEnabled && this._activity != null) {
            HomeActivity.launch(this._activity, this._action, this._conversation, this._message, false);
        }
    }
}
