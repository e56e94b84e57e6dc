/*
 * Wakes the device and hands each received broadcast to CancelNotificationService, which removes
 * one status bar notification and then releases the wake lock taken here.
 */
package co.prisator.marcopolo.frontend.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {

        // Start the service
        startWakefulService(context, new Intent(context, CancelNotificationService.class));
    }
}
