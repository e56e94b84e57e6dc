/*
 * Static helpers that turn raw measurements into short text labels and turn values into JSON for
 * analytics. Each bucket method checks thresholds in rising order, so the first bound the value is
 * under picks its label. dateString gives the UTC time text that mapToJson puts in place of Date
 * values. The class keeps no state apart from its logger.
 */
package co.prisator.marcopolo.backend.utils;

import co.prisator.marcopolo.backend.models.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {
	
	private static final Logger Log = LoggerFactory.getLogger(AnalyticsUtils.class);
	
	/**
	 * Runs two message counts, covering every kind and every viewed status: one with the flag true
	 * and one with it false. Returns true only when both counts are positive.
	 */
	public static boolean isLoopClosed() {
		long sentCount = Message.getCount(true, Message.MessageKind.ALL, Message.ViewedStatus.ALL);
		long receivedCount = Message.getCount(false, Message.MessageKind.ALL, Message.ViewedStatus.ALL);
		return sentCount > 0 && receivedCount > 0;
	}
	
	/**
	 * Each range includes its lower bound and excludes its upper one: 5 gives "5-15", 59 gives
	 * "30-60", and 3600 or more gives "3600+". Negative input lands in "0-5".
	 */
	public static String getVideoDurationBucket(long duration) {
		String bucket;
		if(duration < 5)
			bucket = "0-5";
		else if(duration < 15)
			bucket = "5-15";
		else if(duration < 30)
			bucket = "15-30";
		else if(duration < 60)
			bucket = "30-60";
		else if(duration < 120)
			bucket = "60-120";
		else if(duration < 300)
			bucket = "120-300";
		else if(duration < 600)
			bucket = "300-600";
		else if(duration < 1800)
			bucket = "600-1800";
		else if(duration < 3600)
			bucket = "1800-3600";
		else
			bucket = "3600+";
		return bucket;
	}
	/**
	 * Uses the same half-open ranges with finer steps: 0 gives "0-1", 3 gives "3-5", and 30 gives
	 * "30+".
	 */
	public static String getVideoDelayBucket(long duration) {
		String bucket;
		if(duration < 1)
			bucket = "0-1";
		else if(duration < 3)
			bucket = "1-3";
		else if(duration < 5)
			bucket = "3-5";
		else if(duration < 10)
			bucket = "5-10";
		else if(duration < 15)
			bucket = "10-15";
		else if(duration < 30)
			bucket = "15-30";
		else
			bucket = "30+";
		return bucket;
	}
	public static String getVideoStallDurationBucket(float duration) {
		String bucket;
		// 0.3f itself falls in ".3-1". NaN fails every comparison and so lands in "30+".
		if(duration < 0.3f)
			bucket = "<.3";
		else if(duration < 1)
			bucket = ".3-1";
		else if(duration < 3)
			bucket = "1-3";
		else if(duration < 5)
			bucket = "3-5";
		else if(duration < 10)
			bucket = "5-10";
		else if(duration < 15)
			bucket = "10-15";
		else if(duration < 30)
			bucket = "15-30";
		else
			bucket = "30+";
		return bucket;
	}

	/**
	 * A count below 5 becomes its own number, so 3 gives "3". Unlike the other methods, 10 is
	 * included in "5-10", and "10+" starts at 11.
	 */
	public static String getFindFriendsCountBucket(int contactCount) {
		String bucket;
		if(contactCount < 5)
			bucket = Integer.valueOf(contactCount).toString();
		else if(contactCount <= 10)
			bucket = "5-10";
		else
			bucket = "10+";
		return bucket;
	}
	
	public static String dateString(Date date) {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII. The output has no zone marker, so readers must assume
		// it is UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
	
	/**
	 * Returns null instead of an empty object when put throws JSONException; the failure is logged
	 * only at debug level.
	 */
	public static JSONObject toJson(String key, Object value) {
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			json.put(key, value);
		} catch (JSONException e) {
			Log.debug("Failed to map " + key + " " + value + " to json");
		}
		
		return json;
	}
	
	/**
	 * Changes the caller's map: entries with null values are removed and Date values become
	 * dateString text, then the changed map is wrapped. For example, {a=null, n=1} becomes
	 * {"n":1}. A null map returns null.
	 */
	public static JSONObject mapToJson(Map map) {
		JSONObject json = null;
		if(map != null) {
			HashMap<Object, Object> dates = null;
			Iterator it = map.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				if(pair.getValue() == null) {
					// Removing through the iterator avoids the ConcurrentModificationException
					// that removing directly from the map would cause.
					it.remove();
				} else if(pair.getValue() instanceof Date) {
					if(dates == null)
						dates = new HashMap<Object, Object>();
					// Converted dates go into a separate map and are merged back only after the
					// loop, because adding to the map during iteration would break the iterator.
					dates.put(pair.getKey(), dateString((Date)pair.getValue()));
					it.remove();
				}
			}
			if(dates != null)
				map.putAll(dates);
			json = new JSONObject(map);
		}
		return json;
	}

}
