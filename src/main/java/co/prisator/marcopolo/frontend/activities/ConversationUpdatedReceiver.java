/*
 * Broadcast receiver tied to a HomeActivity that handles three conversation broadcasts while the
 * activity is alive. A change to, or a downloaded icon for, the currently selected conversation
 * refreshes the group bar. A deletion re-runs the startup alert check, but only when the UI is in
 * conversation-selection mode.
 */
package co.prisator.marcopolo.frontend.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisator.marcopolo.frontend.ui.UIConfiguration;

class ConversationUpdatedReceiver extends BroadcastReceiver {
    ConversationUpdatedReceiver(final HomeActivity homeActivity) {
      super();
      this.homeActivity = homeActivity;
    }

    public void onReceive(final Context context, final Intent intent) {
      // Broadcasts that arrive after the activity is destroyed are ignored, so no UI is touched on
      // a dead activity.
      if (!homeActivity.isActivityDestroyed()) {
        String action = intent.getAction();
        // Requires a selected conversation before reading its server ID. This change broadcast
        // carries the conversation ID under the extra key "cid".
        if (action.equals("co.prisator.CONVERSATION_CHANGED_ACTION") && homeActivity._selectedConversation != null) {
          String cID = intent.getStringExtra("cid");
          if (homeActivity._selectedConversation.getServerConversationID().equals(cID)) {
            homeActivity.updateBarForGroup();
          }
        } else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_ICON_DOWNLOADED") &&
            homeActivity._selectedConversation != null) {
          // The icon broadcast uses the extra key "ID" instead of "cid".
          String ID = intent.getStringExtra("ID");
          if (homeActivity._selectedConversation.getServerConversationID().equals(ID)) {
            homeActivity.updateBarForGroup();
          }

        } else if (action.equals("co.prisator.marcopolo.models.CONVERSATION_DELETED")) {
          // A deletion does nothing unless the user is on the conversation selection screen.
          if (homeActivity._uiManager.isInMode(UIConfiguration.SELECT_CONVERSATION)) {
            homeActivity.checkForStartupAlerts();
          }
        }
      }
    }

    private final HomeActivity homeActivity;
  }
