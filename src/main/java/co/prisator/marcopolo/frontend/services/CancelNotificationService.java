/*
 * Removes the status bar notification posted under
 * StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID on the IntentService worker thread, after the
 * application is initialized. It then releases the wake lock that CancelNotificationReceiver took
 * when it started this service.
 */
package co.prisator.marcopolo.frontend.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.frontend.notifications.StatusBarNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationService.class);
    public CancelNotificationService() {
        super("CancelNotificationService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        MainApplication.getInstance().initialize();
        Context context = getApplicationContext();
        NotificationManager nm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only that one notification id is cancelled; other notifications of the app remain.
        nm.cancel(StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        CancelNotificationReceiver.completeWakefulIntent(intent);
    }
}
