/*
 * Static helpers for view ids, share targets, main-thread work, keep-screen-on and action-bar
 * visibility. listRunningApps and setKeepScreenOn read the activity from MainApplication's current
 * activity, and do nothing or return an empty string when there is none. setActionBarVisible takes
 * its activity as an argument instead.
 */
package co.prisator.marcopolo.frontend.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import co.prisator.marcopolo.MainApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityUtils {
  /**
   * Bound to the main looper when the class loads, so a Runnable posted from any thread runs on
   * the UI thread.
   */
  private static final Handler _uiHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the next id to hand out. It starts at 1 because generated ids are kept positive and
   * nonzero.
   */
  private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

  // Imitation of View.generateViewId() in the Android SDK.
  public static int generateViewId() {
    return copiedGenerateViewId();
  }
  private static int copiedGenerateViewId() {
    // Compare-and-set loop: if another thread moves the counter between get and compareAndSet, the
    // attempt is retried, so no two callers get the same id. When the counter is at 0x00ffffff,
    // the caller gets that value and the counter wraps back to 1, which keeps every id below
    // 0x01000000.
    for (;;) {
      final int result = sNextGeneratedId.get();
      int newValue = result + 1;
      if (newValue > 0x00ffffff) newValue = 1; // Roll over to 1, not 0.
      if (sNextGeneratedId.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }

  public static String listRunningApps() {
    StringBuilder appsCSV = new StringBuilder();
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    Activity currentActivity = MainApplication.getInstance().getCurrentActivity();
    if (currentActivity == null) {
      return "";
    }
    PackageManager pm = currentActivity.getPackageManager();
    if (pm == null) {
      return "";
    }
    // Builds one "activity name - package" line per activity that accepts a plain-text
    // ACTION_SEND. An empty result also covers the case with no current activity or no
    // PackageManager.
    List<ResolveInfo> appList = pm.queryIntentActivities(sendIntent, 0);
    if (!appList.isEmpty()) {
      for (ResolveInfo app : appList) {
        appsCSV.append(app.activityInfo.name)
          .append(" - ").append(app.activityInfo.packageName)
          .append("\n");
      }
    }
    return appsCSV.toString();
  }

  public static boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  public static void runOnUiThread(Runnable r) {
    _uiHandler.post(r);
  }

  public static void runOnUiThread(Runnable r, long delayMillis) {
    _uiHandler.postDelayed(r, delayMillis);
  }

  public static void setKeepScreenOn(boolean enable) {
    Activity currentActivity = MainApplication.getInstance().getCurrentActivity();
    if(currentActivity != null) {
      if (enable) {
        currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  public static void setActionBarVisible(AppCompatActivity activity, boolean visible) {
    View rootView = activity.getWindow().getDecorView();
    int actionBarId;
    // Before Honeycomb, the action bar container id is looked up in the app's own package. On
    // later versions it comes from the platform's "android" resources. getIdentifier returns 0
    // when the name isn't found, and then the visibility is left unchanged.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      actionBarId = activity.getResources().getIdentifier("action_bar_container", "id", activity.getPackageName());
    } else {
      actionBarId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
    }
    if(actionBarId != 0 && rootView.findViewById(actionBarId) != null) {
      rootView.findViewById(actionBarId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }
}
