package co.prisator.marcopolo.backend.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {
	private final static Logger Log = LoggerFactory.getLogger(NetworkUtils.class);
	
	/**
	 * Determines if the device has an internet connection.
	 * @param context Application context
	 * @return True if the device has an active interconnection.
	 */
	public static boolean hasInternetConnection(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}

	/**
	 * Checks the current state of the device's Wifi connection as well as the
	 * nature of the supplied throwable and returns a flag to signal which kind of
	 * error to display. In english, it determines the reason for a failed request.
	 * @param context MP application context
	 * @param e The possible error
	 * @return True if the device is connected and the error is neither an unknown
	 * host nor a timeout
	 */
	public static boolean verifyHadInternetConnection(Context context, Throwable e) {
		boolean result = hasInternetConnection(context);
		if (result) {
			if (e instanceof UnknownHostException) {
				result = false;
			} else if (e != null && e.getMessage() != null) {
				// A timeout is detected by searching the message for the token "timed out".
				String msg = e.getMessage().toLowerCase(Locale.US);
				if (msg.contains("timed out")) {
					result = false;
				}
			}
		}
		return result;
	}

	private static volatile String _ipAddress;
	public static String getIPAddress() {
		// Computed once and kept around.
		if (_ipAddress == null) {
			_ipAddress = "<Unknown>";
			try {
				boolean found = false;
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements() && !found;) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements() && !found;) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							_ipAddress = inetAddress.getHostAddress();
							found = true;
						}
					}
				}
			} catch (Throwable t) {
				Log.warn("Failed to obtain ip address", t);
			}

			Log.debug("***** IP=" + _ipAddress);
		}
		
		return _ipAddress;
	}

}
