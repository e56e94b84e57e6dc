/*
 * On click, records an invite-button tap in analytics and then asks the MessagesFragment to invite
 * recipients, passing the literal "bar".
 */
package co.prisator.marcopolo.frontend.fragments;

import android.view.View;

import co.prisator.marcopolo.backend.logging.Analytics;

class BotInviteClickListener
  implements View.OnClickListener
{
  final MessagesFragment messagesFragment;

  BotInviteClickListener(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public void onClick(View view)
  {
    Analytics.inviteButtonTap();
    messagesFragment.inviteRecipients("bar");
  }
}
