/*
 * Tracks how often connectivity changes on mobile and other networks, and passes each change's
 * connected state on to TaskManager. handleConnectivityChange() timestamps the change in a
 * per-network queue. The jitter getters count how many of those timestamps fall within the last
 * second. One shared instance is created lazily through the holder class.
 */
package co.prisator.marcopolo.backend.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.tasks.TaskManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkMonitor {
    private static final Logger Log = LoggerFactory.getLogger(NetworkMonitor.class);

    private static class SingletonHolder {
        private static final NetworkMonitor instance = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance() {
        /* This implementation is based on the initialization-on-demand holder idiom: */
        return SingletonHolder.instance;
    }

    /**
     * Uptime timestamps are appended in arrival order, so the head is the oldest; concurrent
     * queues let the handler and the getters run on different threads.
     */
    private final ConcurrentLinkedQueue<Long> _wifiStateChages = new ConcurrentLinkedQueue<Long>();
    private final ConcurrentLinkedQueue<Long> _mobileStateChanges = new ConcurrentLinkedQueue<Long>();

    public void handleConnectivityChange() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ModelLibrary.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as disconnected, and any connected type other than mobile
        // is recorded as Wi-Fi.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean connected = false;
        if (info != null  &&  info.isConnected()) {
            connected = true;
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                _mobileStateChanges.add(SystemClock.uptimeMillis());
                Log.trace("Mobile internet!  Jitter: " + getWMobileJitter());
            }
            else {
                _wifiStateChages.add(SystemClock.uptimeMillis());
                Log.trace("Wifi internet!  Jitter: " + getWifiJitter());
            }
        }
        else {
            // Losing connectivity counts as a change on both networks.
            long now = SystemClock.uptimeMillis();
            _wifiStateChages.add(now);
            _mobileStateChanges.add(now);
            Log.trace("No internet!  Wifi jitter: " + getWifiJitter() + " mobile jitter: " + getWMobileJitter());
        }

        TaskManager.getInstance().handleConnectivityChange(connected);
    }

    /**
     * Walks from the oldest entry; once one is a second old or more, the whole queue is cleared
     * and the count so far is returned. For changes at now-1500 and now-200 the result is 0 and
     * both are dropped; for now-700 and now-200 it is 2.
     */
    private int getJitter(ConcurrentLinkedQueue<Long> stateChanges) {
        long now = SystemClock.uptimeMillis();
        int count = 0;
        for (Long stateChageTime : stateChanges) {
            if (now - stateChageTime < 1000) {
                count++;
            }
            else {
                stateChanges.clear();
                break;
            }
        }

        return count;
    }

    public int getWifiJitter() {
        return getJitter(_wifiStateChages);
    }

    public int getWMobileJitter() {
        return getJitter(_mobileStateChanges);
    }
}
