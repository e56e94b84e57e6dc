/*
 * Broadcast receiver that forwards every intent it receives to HomeActivity.handleNewVideoIntent,
 * leaving all filtering and handling of that intent to the activity.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NewVideoReceiver extends BroadcastReceiver {
  private final HomeActivity homeActivity;

  NewVideoReceiver(final HomeActivity homeActivity) {
    super();
    this.homeActivity = homeActivity;
  }

  public void onReceive(final Context context, final Intent intent) {
    homeActivity.handleNewVideoIntent(intent);
  }
}
