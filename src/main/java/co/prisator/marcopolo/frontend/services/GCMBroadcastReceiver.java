/*
 * Forwards incoming push broadcasts. When the current app flow accepts pushes, it logs the push
 * type and id and hands the same intent, extras intact, to GCMBroadcastService under a wake lock;
 * otherwise the broadcast is dropped without starting any service.
 */
package co.prisator.marcopolo.frontend.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import co.prisator.marcopolo.MainApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(GCMBroadcastReceiver.class);
    @Override
    public void onReceive(Context context, Intent intent) {
        MainApplication.getInstance().initialize();
        // When receivesPush() is false, nothing is logged, no service is started and the result
        // code is left unchanged.
        if(MainApplication.getInstance().getFlow().receivesPush()) {
            StringBuilder sb = new StringBuilder();
            sb.append("GCM Received push notification with action ");

            if(intent.hasExtra("type")) {
                sb.append(intent.getStringExtra("type"));
            }

            if(intent.hasExtra("i")) {
                sb.append(" and push id of ").append(intent.getStringExtra("i"));
            }
            Log.info(sb.toString());

            // Start the service
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GCMBroadcastService.class.getName());
            // setComponent retargets the received intent itself, so the service sees every
            // original extra, such as type, cid and mid.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
