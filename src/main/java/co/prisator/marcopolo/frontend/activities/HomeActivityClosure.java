package co.prisator.marcopolo.frontend.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HomeActivityClosure extends BroadcastReceiver {
  private final HomeActivity homeActivity;

  HomeActivityClosure(final HomeActivity homeActivity) {
    super();
    this.homeActivity = homeActivity;
  }

  public void onReceive(final Context context, final Intent intent) {
    homeActivity.handleNewVideoIntent(intent);
  }
}
