package co.prisator.marcopolo.frontend.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.a.l;

import org.a.c_2;
import org.a.d;

public class CancelNotificationReceiver extends l {
    private static final c_2 Log = d.a(CancelNotificationReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {

        // Start the service
        startWakefulService(context, new Intent(context, CancelNotificationService.class));
    }
}
