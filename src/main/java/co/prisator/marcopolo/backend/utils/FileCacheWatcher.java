/*
 * Callback that receives an integer event code and a filename key.
 */
package co.prisator.marcopolo.backend.utils;

public interface FileCacheWatcher {
	void onEvent(int event, String filenameKey);
}
