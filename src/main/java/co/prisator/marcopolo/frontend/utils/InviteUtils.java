/*
 * Invites people through a messaging app the user picks. showInviteFriends works out who is
 * unregistered and builds the chooser text, then shows the messenger picker. Once an app is
 * picked, it loads the invite message asynchronously, builds a send intent for that app, starts it
 * and logs the choice to analytics. buildSendIntent prefers an SMS intent addressed to all
 * recipients' phone numbers and falls back to a plain-text share aimed at the picked activity.
 */
package co.prisator.marcopolo.frontend.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.utils.StringUtils;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteUtils {
  private static final Logger Log = LoggerFactory.getLogger(InviteUtils.class);
  
  /**
   * Receives the invite text once queryInviteMessage has produced it.
   */
  interface InviteMessageCallback {
    void onResult(String message);
  }
  
  public static void showInviteFriends(final Conversation conversation, final List<User> recipients, final String source, final Context context, boolean reInvite) {
    String appChooserTitle;
    // reInvite only selects a different chooser title.
    if (reInvite) appChooserTitle = context.getString(R.string.reinvite_dialog_app_chooser_title);
    else appChooserTitle = context.getString(R.string.invite_dialog_app_chooser_title);
    
    // Explicit recipients take precedence. The conversation's unregistered recipients are used
    // only when recipients is null, so an empty list leads to no chooser message.
    List<User> unregisteredRecipients = recipients;
    if (conversation != null && unregisteredRecipients == null) {
      unregisteredRecipients = conversation.unregisteredRecipients();
    }
    
    String appChooserMessage;
    if (unregisteredRecipients == null) appChooserMessage = null;
    else if (unregisteredRecipients.size() == 0) appChooserMessage = null;
    else {
      // The verb follows the count: one person gives "<name> isn't" and two or more give "<names>
      // aren't". That phrase is then formatted into the chooser message resource.
      appChooserMessage = StringUtils.buildNameList(unregisteredRecipients);
      if (unregisteredRecipients.size() > 1) appChooserMessage += " aren't";
      else appChooserMessage += " isn't";
      appChooserMessage = context.getString(R.string.invite_dialog_app_chooser_msg, appChooserMessage);
    }

    final List<User> users = unregisteredRecipients;
    MessengerUtils.showMessengerAppPicker(appChooserTitle, appChooserMessage, MessageType.TEXT, null, context, new MessengerUtils.MessengerPickerCallback() {
      @Override
      public final void messengerPicked(final ResolveInfo info) {
        queryInviteMessage(context, conversation, new InviteMessageCallback() {
          @Override
          public void onResult(String message) {
            PackageManager packageManager = context.getPackageManager();
            Intent sendIntent = buildSendIntent(users, message, info, context);
            // True when buildSendIntent produced the multi-recipient SMS intent. This flag is
            // reported to analytics as the batch mode.
            boolean useBatchMessage = sendIntent.getAction().equals(Intent.ACTION_SENDTO);
            context.startActivity(sendIntent);
            Analytics.inviteAppSelected(info.loadLabel(packageManager).toString(), useBatchMessage, source);
          }
        });
      }
    });
  }
  
  public static Intent buildSendIntent(List<User> recipients, String messageBody, ResolveInfo info, Context context) {
    Intent intent = null;
    if (recipients != null && !recipients.isEmpty()) {
      StringBuilder dialString = new StringBuilder();
      // Each phone is followed by ';', so two users give "smsto:<phone1>;<phone2>;".
      for (User user : recipients) dialString.append(user.getPhone()).append(';');
      intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("smsto:" + dialString.toString()));
      // The body is set under both "sms_body" and EXTRA_TEXT, so it is present whichever key the
      // receiving app reads.
      intent.putExtra("sms_body", messageBody);
      intent.putExtra(Intent.EXTRA_TEXT, messageBody);
      if (info != null) { intent.setPackage(info.activityInfo.applicationInfo.packageName); }
      // See if this messenger supports sending SMSes to multiple recipients
      List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
      // If the picked package, or with no pick any app, can't handle the smsto intent, it is
      // dropped and the plain-text share below is built instead.
      if (infoList == null || infoList.size() == 0) intent = null;
    }
    if (intent == null) {
      // We aren't using SMS, just send this to a messenger
      intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, messageBody);
      intent.setType("text/plain");
      if (info != null) {
        // Targets the exact activity that was picked rather than its whole package.
        intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
      }
    }
    return intent;
  }
  
  static void queryInviteMessage(final Context context, final Conversation conversation, final InviteMessageCallback callback) {
    // The invite text is worked out in doInBackground and kept in _inviteText, which onPostExecute
    // then hands to the callback.
    new SimpleAsyncTask() {
      private String _inviteText; 
      @Override
      protected final void doInBackground() {
        _inviteText = (conversation != null) ? conversation.getInviteMessage() : null; 
        // Without a conversation-specific message, the default message resource is filled with the
        // install URL parsed as a Uri.
        if (_inviteText == null) {
          ModelLibrary library = ModelLibrary.getInstance();
          String url = library.getInstallURL();
          _inviteText = context.getString(R.string.invite_default_invite_message, Uri.parse(url));
        }
      }

      @Override
      protected final void onPostExecute() {
        callback.onResult(_inviteText);
      }
    }.execute();
  }
}
