/*
 * Keeps one private SharedPreferences file, named after the app package, behind a process-wide
 * singleton that offers typed getters with fixed defaults and setters that write at once through
 * commit. init must run before getInstance, which logs and throws otherwise; later init calls keep
 * the first instance. Objects are stored through Java serialization and Base64 as string entries,
 * so getObject and setObject share the same key space as getString and setString.
 */
package co.prisator.marcopolo.backend.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preferences {

	private static final Logger Log = LoggerFactory.getLogger(Preferences.class);
	
	private static Preferences _instance = null;
	
	private SharedPreferences _sharedPreferences;
	
	private Preferences(Context context) {
		_sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);	
	}	
	
	//# Boolean methods	
	
	public boolean getBoolean(String key) {
		// A missing key reads as false, so it cannot be told apart from a stored false without
		// calling contains.
		return _sharedPreferences.getBoolean(key, false);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setBoolean(String key, boolean value) {
		_sharedPreferences.edit()
			.putBoolean(key, value)
			.commit();
	}		
	
	//# Float methods
	
	public float getFloat(String key) {
		// A missing key reads as 0.0f.
		return _sharedPreferences.getFloat(key, 0.0f);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setFloat(String key, float value) {
		_sharedPreferences.edit()
			.putFloat(key, value)
			.commit();
	}	
	
	//# Long methods	
	
	public long getLong(String key) {
		// A missing key reads as 0.
		return _sharedPreferences.getLong(key, 0);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setLong(String key, long value) {
		_sharedPreferences.edit()
			.putLong(key, value)
			.commit();
	}		
	
	//# Integer methods

	public int getInteger(String key) {
		// Because this defaults to 0, callers that must tell a missing key from a stored 0 pass
		// their own marker, such as -1.
		return getInteger(key, 0);
	}

	public int getInteger(String key, int defValue) {
		return _sharedPreferences.getInt(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public void setInteger(String key, int value) {
		_sharedPreferences.edit()
			.putInt(key, value)
			.commit();
	}
	
	//# String methods
	
	public String getString(String key) {
		// Unlike the other getters, a missing key gives null; getObject relies on this to detect
		// absence.
		return _sharedPreferences.getString(key, null);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setString(String key, String value) {
		// commit blocks until the value is written, so a getString call that follows sees it; its
		// success result is dropped.
		_sharedPreferences.edit()
			.putString(key, value)
			.commit();
	}	
	
	//# Object methods
	
	public Object getObject(String key) {
		Object object = null;
		
		String encoded = getString(key);
		if (encoded != null) {
			try {
				// Any failure in decoding or readObject is caught and logged below, so bad data
				// gives null just as a missing key does.
				final byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
				ByteArrayInputStream bytes = new ByteArrayInputStream(decoded);
				final ObjectInputStream ois = new ObjectInputStream(bytes);
				object = ois.readObject();
			} catch (Exception e) {
				Log.error("Error getting object", e);
			}
		}
		
		return object;
	}
	
	public void setObject(String key, Object obj) {
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream extOut = new ObjectOutputStream(bytes);
			extOut.writeObject(obj);
			// The flush pushes the stream's buffered data into bytes before toByteArray reads it.
			extOut.flush();
			
			// If serializing throws, setString is never reached and the earlier stored value is
			// left as it was.
			setString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
		} catch (Exception e) {
			Log.error("Error setting object", e);
		}
	}	
	
    //# Misc
	
	public boolean contains(String key) {
		return _sharedPreferences.contains(key);
	}	
	
	@SuppressLint("CommitPrefEdits")
	public void remove(
		String key
	) {
		_sharedPreferences.edit()
			.remove(key)
			.commit();
	}
	
	public static synchronized void init(Context context) {
		// Only the first context is used; later calls change nothing.
		if (_instance == null) {
			_instance = new Preferences(context);	
		}
	}
	
	public static synchronized Preferences getInstance() {
		if (_instance == null) {			
			String message = "Getting the Preferences instance before it's been initialized";
			Log.error(message, new Throwable(message));
			throw new RuntimeException(message);
		}
		return _instance;
	}
}
