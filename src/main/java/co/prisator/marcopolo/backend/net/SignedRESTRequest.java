/*
 * Sends a RESTRequest with an "Authorization" header taken from the API token stored in
 * Preferences. The token is refreshed before sending when it is missing or past its stored expiry,
 * and once more when the server answers with an API_TOKEN_EXPIRED error. refreshSessionSynchronous
 * is the only code here that writes the token and its expiry, by posting device credentials to the
 * "auth" endpoint. A null Bundle means the request or the refresh failed.
 */
package co.prisator.marcopolo.backend.net;

import android.os.Build;
import android.os.Bundle;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.XIDUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedRESTRequest extends RESTRequest {
	private final static Logger Log = LoggerFactory.getLogger(SignedRESTRequest.class);

	/**
	 * Static, so the check, refresh and send steps of all signed requests run one at a time and
	 * never interleave.
	 */
	private static final Object _lock = new Object();

	public SignedRESTRequest(String url, Method method) {
		super(url, method);
	}

	@Override
	public Bundle executeSynchronous() {
		Preferences preferences = Preferences.getInstance();
		ModelLibrary modelLibrary = ModelLibrary.getInstance();

		synchronized (_lock) {
			// try proactive update
			String apiToken = preferences.getString("API_TOKEN");
			long tokenExpiration = preferences.getLong("API_TOKEN_EXPIRATION");
			// Expiry is stored in seconds, so the clock is divided by 1000 first; e.g. an expiry
			// of 1000 and a current time of 1001 s triggers a refresh.
			if (apiToken == null || (System.currentTimeMillis()/1000) > tokenExpiration) {
				Log.trace("proactive token");
				Bundle refreshResult = refreshSessionSynchronous();
				if (refreshResult == null) {
					Log.trace("proactive token null");
					return null;
				} else {
					// The refresh stores the new token in Preferences rather than returning it, so
					// it is read back here.
					apiToken = preferences.getString("API_TOKEN");
				}
			}

			// log original call
			if (modelLibrary.isDebuggable()) {
				// Builds a "METHOD url?key=value;" string only for trace logging; the request
				// itself is unaffected.
				String debugString = "";
				switch (_method) {
					case GET:
						debugString += "GET ";
						break;
					case POST:
						debugString += "POST ";
						break;
					case PUT:
						debugString += "PUT ";
						break;
					case DELETE:
						debugString += "DELETE ";
						break;
					default:
						debugString += "UNKNOWN ";
						break;
				}

				debugString += _url;

				if (_params != null && !_params.isEmpty()) {
					debugString += "?";
					for (Map.Entry<String, Object> param : _params.entrySet()) {
						debugString += param.getKey() + "=" + param.getValue() + ";";
					}
				}

				if (modelLibrary.isDebuggable()) {
					Log.trace("original call: "+ debugString);
				}
			}

			// run original
			_headers.put("Authorization", apiToken);
			Bundle originalResult = super.executeSynchronous();
			if (originalResult == null) {
				Log.trace("original result null");
				return null;
			} else {
				if (modelLibrary.isDebuggable()) {
					Log.trace("original call result: "+ originalResult);
				}
				
				// check HTTP code
				int code = originalResult.getInt("CODE");
				// Integer division groups status codes by class: 201 / 100 = 2 is returned as is,
				// while 401 / 100 = 4 goes to the error check.
				int codeType = code / 100;

				if (codeType != 2 && originalResult.getString("RESULT") != null) {
					try {
						// check error code
						JSONObject result = new JSONObject(originalResult.getString("RESULT"));
						if (result.has("error")) {
							String errorCode = result.getJSONObject("error").getString("code");
							// Only this error code causes a refresh and retry; any other error
							// object is returned unchanged.
							if (errorCode != null && errorCode.equals("API_TOKEN_EXPIRED")) {
								// reactive update
								Log.trace("reactive token");
								Bundle refreshResult = refreshSessionSynchronous();
								if (refreshResult == null) {
									Log.trace("reactive token null");
									return null;
								} else {
									apiToken = preferences.getString("API_TOKEN");
								}
							} else {
								return originalResult;
							}
						}
					} catch (JSONException e) {
						Log.error("Failed to parse result of request", e);
						// A non-2xx body that is not valid JSON makes the call fail with null.
						return null;
					}

					// retry original
					_headers.put("Authorization", apiToken);
					return super.executeSynchronous();
				} else {
					return originalResult;
				}
			}
		}
	}

	/**
	 * Posts device_id, secret, app and platform details and the optional push token to "auth". On
	 * HTTP 200 or 201 it stores the new token and expiry and returns the response Bundle; on any
	 * other outcome it returns null.
	 */
	private static synchronized Bundle refreshSessionSynchronous() {
		Preferences preferences = Preferences.getInstance();

		String deviceID = preferences.getString("DEVICE_ID");
		String secret = preferences.getString("SECRET");

		String mode;
		// With no stored secret, a new one is generated and saved before sending, so later
		// refreshes send the same secret.
		if (secret == null) {
			mode = "creating user";
			Log.debug("session request: "+ mode);
			secret = XIDUtils.createXID();
			preferences.setString("SECRET", secret);
		} else {
			mode = "authenticating";
			Log.debug("session request: "+ mode);
		}

		ModelLibrary modelLibrary = ModelLibrary.getInstance();
		RESTRequest authRequest = new RESTRequest(modelLibrary.getAPIURL() + "auth", Method.POST);
		authRequest.addParam("device_id", deviceID);
		authRequest.addParam("secret", secret);
		authRequest.addParam("app_type", modelLibrary.getAppType());
		authRequest.addParam("app_version", modelLibrary.getVersionName());
		authRequest.addParam("platform_type", "android");
		authRequest.addParam("platform_version", Integer.toString(Build.VERSION.SDK_INT));
		authRequest.addParam("flavor", modelLibrary.getBuildFlavor());

		String token = preferences.getString("GCM_TOKEN");
		if (token != null) {
			authRequest.addParam("push_token", token);
		}

		Bundle result = null;

		try {
			result = authRequest.executeSynchronous();
		
			if (result == null) {
				Log.debug("auth Bundle is null");
				return null;
			} else {
				if (modelLibrary.isDebuggable()) {
					Log.debug("auth bundle: {}", result);
				}

				int responseCode = result.getInt("CODE");

				long currentServerTime;
				long tokenExpiration;
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
					JSONObject response = new JSONObject(result.getString("RESULT"));

					if (modelLibrary.isDebuggable()) {
						Log.debug("auth result: {}", response);
					}

					currentServerTime = response.getLong("current_time");
					tokenExpiration = response.getLong("expiration_time");

					preferences.setString("API_TOKEN", response.getString("api_token"));
					// Adds the server-reported lifetime to the local clock, so the gap between
					// server and device clocks does not matter; e.g. current_time 5000 and
					// expiration_time 8600 give a token that is valid for 3600 s from now.
					preferences.setLong("API_TOKEN_EXPIRATION", (System.currentTimeMillis()/1000) + (tokenExpiration - currentServerTime));

					if (modelLibrary.isDebuggable()) {
						Log.debug("auth token duration: {}", tokenExpiration - currentServerTime);
					}
				} else {
					Log.debug("unexpected code: {}", responseCode);
					return null;
				}
			}
		} catch (JSONException e) {
			Log.error("Failed to parse result of auth request", e);
			return null;
		}

		return result;
	}
}
