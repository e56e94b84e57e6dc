/*
 * Handles push broadcasts and turns them into status bar notifications. onReceive filters by app
 * flavor and by foreground or recording state, and it requires a conversation id. It then loads
 * the push parameters on a background task and finishes in onPostExecute. New-message and
 * new-video pushes rebuild one aggregate notification from the unread messages. Every other action
 * gets its own notification, built by buildNotification under an id from getNotificationId.
 * fireNotification does the actual posting and retries with reduced defaults after a
 * SecurityException. When unread messages come from more than one sender, a second notification
 * for the newest message is also posted, and an alarm broadcasts to CancelNotificationReceiver
 * twenty seconds later.
 */
package co.prisator.marcopolo.frontend.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.utils.StringUtils;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.services.CancelNotificationReceiver;
import co.prisator.marcopolo.frontend.services.GCMBroadcastService;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBarNotification extends BroadcastReceiver {
    /**
     * These ids are computed once, when the class loads, by offsetting values from
     * ActivityUtils.generateViewId.
     */
    private static final int NEW_NOTIFICATION_ID = ActivityUtils.generateViewId() + 7234;
    /**
     * Used both as the notification id and as the PendingIntent request code for the
     * newest-message notification that is posted beside a multi-sender aggregate.
     */
    public static final int NEW_NOTIFICATION_SINGLE_ID = ActivityUtils.generateViewId() + 9234;
    private static final int REPEAT_INVITE_WITHOUT_MESSAGE_NOTIFICATION_ID = ActivityUtils.generateViewId() + 7234;

    static final Logger Log = LoggerFactory.getLogger(StatusBarNotification.class);

    /**
     * The id is the hash code of the message id. This matches the id getNotificationId gives
     * VIDEO_WATCHED, and REPEAT_INVITE when it has a message, so those notifications can be
     * removed by message.
     */
    public static void cancel(Message message) {
        NotificationManager notificationManager = ((NotificationManager)
                MainApplication.getInstance().getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE));

        notificationManager.cancel(message.getID().hashCode());
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The application is initialized before any model is read, since this receiver can run in
        // its own broadcast.
        MainApplication.getInstance().initialize();

        try {
            final String action = intent.getAction();
            Log.trace("Received: " + action);
            if (!shouldHandlePush(intent)) {
                return;
            }

            // Every action needs the conversation id, because the push parameters are looked up by
            // it.
            if (!intent.hasExtra("cid")) {
                Throwable t = new Throwable("Push notification received without conversation id");
                Log.error(t.getMessage(), t);
                return;
            }

            //start intensive database operations in background
            //and show notification in callback
            final String conversationId = intent.getStringExtra("cid");
            new SimpleAsyncTask() {

                // This field carries the result of the background lookup to onPostExecute; it
                // stays null if doInBackground throws.
                private GCMBroadcastService.PushParams _params = null;

                @Override
                protected void doInBackground() {
                    _params = GCMBroadcastService.getPushParams(intent, conversationId);
                }

                @Override
                protected void onPostExecute() {
                    try {
                        String action = intent.getAction();
                        // A repeat invite may arrive without a sender, so only that action passes
                        // this check with a null sender.
                        if (_params.sender == null && !action.equals("co.prisator.REPEAT_INVITE")) {
                            Throwable t = new Throwable("Push notification without _sender");
                            Log.error(t.getMessage(), t);
                            return;
                        }

                        Log.trace("creating intent for: " + action);

                        // Both new-content actions rebuild the shared aggregate notification
                        // instead of adding one each; the push "alert" text becomes its ticker.
                        if (action.equals("co.prisator.NEW_MESSAGE") || action.equals("co.prisator.NEW_VIDEO")) {
                            String tickerString = intent.getStringExtra("alert");
                            updateAggregateNewVideoNotification(context, tickerString);
                        }
                        else {
                            // The id is computed before building so that the notification and its
                            // PendingIntent request code use the same value.
                            final int notificationId = getNotificationId(action, _params);
                            Notification notification = buildNotification(intent, context, action, _params, notificationId);
                            if (notification != null) {
                                fireNotification(context, notificationId, notification);

                                if (action.equals("co.prisator.NEW_VIDEO")) {
                                    Analytics.pushNotification(_params.message.getVideo(ModelGet.QUERY));
                                }
                                else if (action.equals("co.prisator.REPEAT_INVITE")) {
                                    Analytics.repeatInvitePush();
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        Log.error("Failed to handle status bar notification gracefully.  Swallowing the exception: " +
                                e.getMessage(), e);
                    }
                }
            }.execute();
        }
        catch (Throwable e) {
            Log.error("Failed to handle status bar notification gracefully.  Swallowing the exception: " +
                    e.getMessage(), e);
        }
    }

    /**
     * Posts or replaces the notification with the given id.
     */
    public static void fireNotification(Context context, int notificationId, Notification notification) {
        NotificationManager notificationManager = ((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE));
        try {
            notificationManager.notify(notificationId, notification);
        }
        catch (SecurityException e) {
            //Retry with sound and lights only
            Log.error("failed to send due to security", e);
            // The retry keeps only sound and lights, dropping any vibrate default. The second
            // notify is not wrapped, so a second SecurityException reaches the caller.
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Returns false when the APP_FLAVOR extra is missing or differs from the build flavor, e.g. a
     * push sent for another flavor.
     */
    public static boolean pushForAppFlavor(Intent intent) {
        String apps = intent.getStringExtra("APP_FLAVOR");
        return apps != null && apps.equals(ModelLibrary.getInstance().getBuildFlavor());
    }

    private static boolean shouldHandlePush(Intent intent) {
        if (!pushForAppFlavor(intent)) {
            return false;
        }

        // In the background, or while recording, every push of the right flavor is handled,
        // whatever its action.
        if (!MainApplication.isInForeground() || MainApplication.isRecording()) {
            return true;
        }

        String action = intent.getAction();
        if (action == null) {
            return false;
        }

        // In the foreground and not recording, only these three actions pass. New-message and
        // new-video pushes are dropped in that state.
        if (action.equals("co.prisator.VIDEO_WATCHED") ||
                action.equals("co.prisator.REPEAT_INVITE") ||
                action.equals("co.prisator.CONVERSATION_CHANGED_ACTION")) {
            return true;
        }

        return false;
    }

    /**
     * Lights are always on. Vibrate is added unless recording or the action is VIDEO_WATCHED. Only
     * NEW_VIDEO with vibrate gets a custom sound.
     */
    private static void updateNotificationDefaults(
            NotificationCompat.Builder builder, Context context, String action) {
        long when = System.currentTimeMillis();

        //Lights always on.
        //Vibrate off when recording or for watched notifications
        int defaults = Notification.DEFAULT_LIGHTS;
        // With no DEFAULT_SOUND in defaults and a null sound, every action except NEW_VIDEO posts
        // silently.
        Uri sound = null; //Clear default sound

        if (!MainApplication.isRecording() && !action.equals("co.prisator.VIDEO_WATCHED")) {
            defaults |= Notification.DEFAULT_VIBRATE;
            if (action.equals("co.prisator.NEW_VIDEO")) {
                // This builds an android.resource URI from the package name and the raw resource
                // id of happy_5.
                sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + context.getPackageName() + "/" + R.raw.happy_5);
            }
        }

        builder.setWhen(when)
                .setDefaults(defaults)
                .setSound(sound);
    }

    /**
     * Picks the slot a single-event notification occupies. Reusing an id replaces the earlier
     * notification, and a fresh id adds a new one.
     */
    final int getNotificationId(String action, GCMBroadcastService.PushParams params) {
       if (action.equals("co.prisator.NEW_MESSAGE") || action.equals("co.prisator.NEW_VIDEO")) {
           // New-message and new-video actions have no id of their own here, because they belong
           // to the aggregate notification.
           throw new InvalidParameterException("Calling build notification when you should be updating the aggregate notification");
        }
        else if (action.equals("co.prisator.VIDEO_WATCHED")) {
           // For example, two watched pushes for one message share its hash code, so the second
           // replaces the first.
           return params.message.getID().hashCode();
        }
        else if (action.equals("co.prisator.REPEAT_INVITE")) {
           //If message is null use a fixed id so multiple invites share one notification
           return params.message != null ?
                   params.message.getID().hashCode() :
                   REPEAT_INVITE_WITHOUT_MESSAGE_NOTIFICATION_ID;
        }
        else if (action.equals("co.prisator.CONVERSATION_CHANGED_ACTION") ||
                 action.equals("co.prisator.INVITEE_SIGNUP_ACTION")) {
           //Random id so each of these gets its own notification
           return new Random().nextInt() + 8234;
        }

       // Unknown actions get -1; buildNotification returns null for them, so nothing is posted
       // under it.
       return -1;
    }

    /**
     * Rebuilds the new-content notification from the unread messages. Zero cancels it, one shows
     * that message, and more show a count with a per-sender breakdown. A null ticker updates it
     * without setting the time, vibrate or sound.
     */
    public static void updateAggregateNewVideoNotification(Context context, String tickerString) {
        int cnt = 0;
        int notificationId = NEW_NOTIFICATION_ID;

        try {
            List<Message> messages = Message.getUnreadMessages();
            cnt = messages.size();

            // No unread messages left means the aggregate is removed instead of being posted
            // empty.
            if (cnt == 0) {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
            else if (cnt == 1) {
                String title = null, msg = null;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder.setAutoCancel(true);

                if (tickerString != null) {
                    builder.setTicker(tickerString);
                }

                Message message = Conversation.getMostRecentOfAllUnreadMessages();
                // If no most recent unread message is found, nothing is posted in this branch.
                if (message != null) {
                    User sender = message.getCreator(ModelGet.QUERY);
                    Conversation conversation = message.getConversation(ModelGet.QUERY);

                    String text = message.getText();
                    if (text != null) {
                        // A test-bot conversation shows "Test Bot". A missing sender shows an
                        // empty name.
                        String senderName = conversation.isTestBot() ?
                                "Test Bot" :
                                sender == null ? "" : sender.getShortName();

                        title = context.getString(R.string.notification_new_message_title, senderName);
                        msg = context.getString(R.string.notification_new_message_msg, text);
                    }
                    else {
                        String senderName = conversation.isTestBot() ?
                                "Test Bot" :
                                sender == null ? "" : sender.getFullName();

                        title = context.getString(R.string.notification_new_video_title, senderName);
                        msg = context.getString(R.string.notification_new_video_msg);
                    }

                    builder.setPriority(Notification.PRIORITY_HIGH);
                    builder.setSmallIcon(R.drawable.ic_notification);
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));

                    builder.setContentTitle(title)
                            .setContentText(msg);

                    Intent intent = HomeActivity.getLaunchIntent(
                            context, "co.prisator.NEW_VIDEO", conversation, message, true);
                    // The request code equals the aggregate id, and FLAG_UPDATE_CURRENT refreshes
                    // that PendingIntent's extras on each rebuild.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(contentIntent);

                    if (tickerString != null) {
                        updateNotificationDefaults(builder, context, "co.prisator.NEW_VIDEO");
                    }

                    Notification notification = builder.build();
                    fireNotification(context, notificationId, notification);

                    Analytics.pushNotification(message.getVideo(ModelGet.QUERY));
                }
            }
            else {
                String title = null, msg = null;

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                if (tickerString != null) {
                    builder.setTicker(tickerString);
                }

                Message message = Conversation.getMostRecentOfAllUnreadMessages();
                User sender = message.getCreator(ModelGet.QUERY);
                Conversation conversation = message.getConversation(ModelGet.QUERY);

                builder.setAutoCancel(true);

                String text = message.getText();
                if (text != null) {
                    // This title describes only the newest message; it is replaced by the app name
                    // below when several senders exist.
                    title = context.getString(R.string.notification_new_message_title, sender == null ? "" : sender.getShortName());
                }
                else {
                    title = context.getString(R.string.notification_new_video_title, sender == null ? "" : sender.getFullName());
                }

                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setSmallIcon(R.drawable.ic_notification);
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification);

                builder.setLargeIcon(icon);

                // The badge number is the total count of unread messages, not the number of
                // senders.
                builder.setNumber(messages.size());

                List<User> senders = new ArrayList<User>();
                List<Integer> messageCount = new ArrayList<Integer>();
                // Messages are grouped by creator using indexOf, which relies on equals. For
                // example, messages from A, B, A give senders [A, B] and counts [2, 1]. Messages
                // with no creator form one group keyed by null.
                for (Message curMessage: messages) {
                    User curSender = curMessage.getCreator(ModelGet.QUERY);
                    int idx = senders.indexOf(curSender);
                    if (idx == -1) {
                        senders.add(curSender);
                        messageCount.add(1);
                    }
                    else {
                        int cur_cnt = messageCount.get(idx);
                        cur_cnt++;
                        messageCount.set(idx, cur_cnt);
                    }
                }

                if (senders.size() == 1) {
                    // With one sender, that sender's count equals the total, e.g. three unread
                    // messages from A gives 3.
                    msg = context.getString(R.string.notification_new_videos_msg, messageCount.get(0));
                }
                else {
                    title = MainApplication.getInstance().getAppName();
                    msg = context.getString(R.string.notification_new_videos_multiple_senders, messages.size(), senders.size());

                    NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

                    inbox.setBigContentTitle(MainApplication.getInstance().getAppName());

                    // Each sender gets one inbox row. A count above 1 uses the plural row text
                    // with the count, e.g. "2" for A; a count of 1 uses the singular row.
                    for (int i = 0; i < senders.size(); ++i) {
                        int count = messageCount.get(i);
                        String inboxTitle = senders.get(i) == null ? "" : senders.get(i).getShortName();

                        if (count > 1) {
                            inbox.addLine(context.getString(R.string.notification_new_videos_expanded_row, count, inboxTitle));
                        }
                        else {
                            inbox.addLine(context.getString(R.string.notification_new_video_expanded_row, inboxTitle));
                        }
                    }

                    builder.setStyle(inbox);
                }

                builder.setContentTitle(title)
                        .setContentText(msg);

                // With several senders, a tap only opens the flow's home activity. With one
                // sender, it opens the newest message's conversation.
                Intent intent =
                        (senders.size() > 1) ? new Intent(context, MainApplication.getInstance().getFlow().getHomeActivity()) :
                                HomeActivity.getLaunchIntent(
                                        context, "co.prisator.NEW_VIDEO", conversation, message, true);

                PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                if (tickerString != null) {
                    updateNotificationDefaults(builder, context, "co.prisator.NEW_VIDEO");
                }

                Notification notification = builder.build();

                fireNotification(context, notificationId, notification);

                if (senders.size() > 1) {
                    // Milliseconds until the extra newest-message notification is cancelled:
                    // 20000, i.e. 20 seconds.
                    int expandedWindow = 20000;

                    title = msg = null;

                    //Create Expanded notification as separate notification
                    NotificationCompat.Builder singleSenderBuilder = new NotificationCompat.Builder(context);

                    if (text != null) {
                        title = context.getString(R.string.notification_new_message_title, sender == null ? "" : sender.getShortName());
                        msg = context.getString(R.string.notification_new_message_msg, text);
                    }
                    else {
                        title = context.getString(R.string.notification_new_video_title, sender == null ? "" : sender.getFullName());
                        msg = context.getString(R.string.notification_new_video_msg);
                    }

                    Intent singleSenderIntent = HomeActivity.getLaunchIntent(
                            context, "co.prisator.NEW_VIDEO", conversation, message, true);

                    // This uses its own request code, so its PendingIntent does not overwrite the
                    // aggregate's, which uses notificationId.
                    PendingIntent singleSenderContentIntent = PendingIntent.getActivity(context,
                            NEW_NOTIFICATION_SINGLE_ID, singleSenderIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    singleSenderBuilder.setPriority(Notification.PRIORITY_HIGH)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setLargeIcon(icon)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setContentIntent(singleSenderContentIntent)
                            .setAutoCancel(true);

                    Notification singleSenderNotification = singleSenderBuilder.build();
                    fireNotification(context, NEW_NOTIFICATION_SINGLE_ID, singleSenderNotification);

                    AlarmManager alarmManager = (AlarmManager)
                            context.getSystemService(Context.ALARM_SERVICE);

                    Intent cancelIntent = new Intent(context, CancelNotificationReceiver.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
                    // time. AlarmManager.set then replaces any pending cancel alarm, so a new
                    // batch restarts the 20-second window.
                    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the
                    // device when the alarm fires.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() +
                                    expandedWindow,
                            cancelPendingIntent);
                }

                Analytics.pushNotification(message.getVideo(ModelGet.QUERY));
            }
        }
        catch (Throwable e) {
            // Any failure while rebuilding is logged and dropped, so the previously posted
            // aggregate, if any, stays as it was.
            Log.error("Failed to update aggregate status bar notification gracefully.  Swallowing the exception: " +
                    e.getMessage(), e);
        }
    }

    /**
     * Builds one notification for a single-event action. It returns null for an unknown action,
     * and for a conversation change that has neither an icon nor a title. The push "alert" text
     * becomes the ticker.
     */
    final Notification buildNotification(Intent intent, Context context, String action, GCMBroadcastService.PushParams params, int notificationId) {
        Notification notification = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String alert = intent.getStringExtra("alert");
        builder.setTicker(alert);

        builder.setAutoCancel(true);

        Message message = params.message;

        if (action.equals("co.prisator.NEW_MESSAGE") || action.equals("co.prisator.NEW_VIDEO")) {
            throw new InvalidParameterException("Calling build notification when you should be updating the aggregate notification");
        }
        else if (action.equals("co.prisator.VIDEO_WATCHED")) {
            String title = context.getString(R.string.notification_video_watched_title, params.sender.getFullName());
            String msg = context.getString(R.string.notification_video_watched_msg);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(msg);

            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        }
        else if (action.equals("co.prisator.INVITEE_SIGNUP_ACTION")) {
            String title = context.getString(R.string.notification_invitee_signup_title, params.sender.getFullName());
            String msg = context.getString(R.string.notification_invitee_signup_msg);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(msg);

            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        }
        else if (action.equals("co.prisator.REPEAT_INVITE")) {
            // The title lists the conversation's unregistered recipients, joined into one string
            // by StringUtils.buildNameList.
            String names = StringUtils.buildNameList(params.conversation.unregisteredRecipients());
            String title = context.getString(R.string.notification_repeat_invite_title, names);
            String msg = context.getString(R.string.notification_repeat_invite_msg);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(msg);

            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
        }
        else if (action.equals("co.prisator.CONVERSATION_CHANGED_ACTION")) {
            Log.info("Conversation changed with alert of " + alert);
            String changes = null;
            // An icon change alone uses the icon text, and a title change alone uses the title
            // text. Both together switch to the combined icon-and-title text.
            if (intent.hasExtra("icon_id")) {
                changes = context.getString(R.string.change_notification_icon);
            }
            if (intent.hasExtra("title")) {
                changes = changes == null ?
                        context.getString(R.string.change_notification_title) :
                        context.getString(R.string.change_notification_icon_and_title);
            }

            if (changes != null) {
                String title = context.getString(R.string.notification_conversation_changed_title, params.sender.getFullName());
                String msg = context.getString(R.string.notification_conversation_changed_msg, changes);

                builder.setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(msg);

                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification));
            }
            else {
                Log.info("Ignoring conversation change because it doesn't have icon or title");
                return null;
            }
        }
        else {
            String msg = "Unknown action: " + action;
            Log.error(msg, new Throwable(msg));
            return null;
        }

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent launchIntent = HomeActivity.getLaunchIntent(context, action, params.conversation, message, true);
        //Pass the push extras on to the launched activity
        launchIntent.putExtras(intent.getExtras());

        // Because the request code is the notification id, each distinct id keeps its own
        // PendingIntent, while a reused id updates the extras of the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent,
                pendingIntentFlags);

        builder.setContentIntent(contentIntent);

        // Unlike the aggregate path, defaults are applied to every notification built here, ticker
        // or not.
        updateNotificationDefaults(builder, context, action);

        notification = builder.build();

        return notification;
    }
}
