/*
 * Builds support emails and hands them to an email app. A diagnostic footer comes first: build
 * info, device details, IP address, session log link, push token and, in one flow, a user link.
 * The caller's body is appended after it. sendEmail then tries Gmail, then any rfc822 handler, and
 * finally shows an error dialog. The video-details variant first builds conversation and video
 * diagnostics into the body, then takes the same path.
 */
package co.prisator.marcopolo.frontend.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.errors.AccountError;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.ui.DialogBuilder;

public class EmailUtils {
  /**
   * Uses the application's default support subject.
   */
  public static void sendSupportEmail(Activity activity, String bodyText) {
    String supportSubject = MainApplication.getInstance().getSupportEmailSubject();
    sendSupportEmail(activity, supportSubject, bodyText);
  }

  public static void sendSupportEmail(Activity activity, String supportSubject, String bodyText) {
    MainApplication mainApplication = MainApplication.getInstance();
    StringBuffer sb = new StringBuffer();
    // The blank lines and "---" separator leave room above the diagnostics for the user to type.
    // bodyText ends up below the diagnostics, not above them.
    sb.append("\n\n\n---\n");
    sb.append("app: " + mainApplication.getPackageName() + "\n");
    sb.append("version: " + mainApplication.getVersionName() + "\n");
    sb.append("build date: " + mainApplication.getBuildDate() + "\n");
    sb.append("build number: " + mainApplication.getBuildNumber() + "\n");
    sb.append("manufacturer: " + Build.MANUFACTURER + "\n");
    sb.append("model: " + Build.MODEL + "\n");
    sb.append("brand: " + Build.BRAND + "\n");
    sb.append("device: " + Build.DEVICE + "\n");
    sb.append("API: " + Build.VERSION.SDK_INT + "\n");
    sb.append("release: " + Build.VERSION.RELEASE + "\n");
    sb.append("ipAddress: " + NetworkUtils.getIPAddress() + "\n");
    sb.append("session log: " + mainApplication.getLogentriesSessionLink() + "\n");
    sb.append("push id: " + mainApplication.getPushToken() + "\n");

    // With no user, serverUserID stays null. It is concatenated as the text "null" and passed as
    // null to getUserMixpanelLink.
    if (MainApplication.getInstance().getFlow().isVideoKik()) {
      User user = ModelLibrary.getInstance().getUser();
      String serverUserID = null;
      if (user != null) {
        serverUserID = user.getServerUserID();
      }
      sb.append("user (" + serverUserID + "): " + mainApplication
          .getUserMixpanelLink(serverUserID) + "\n\n");
    }

    if (bodyText != null) {
      sb.append(bodyText);
    }

    // The recipient array comes from the application and goes into EXTRA_EMAIL.
    sendEmail(activity, mainApplication.getSupportEmailAddresses(), supportSubject, sb.toString());
  }

  public static void sendEmail(
      Activity activity,
      String[] to,
      String subject,
      String emailBody
  ) {
    // Pad the body with trailing spaces
    emailBody += "     ";
    // The first attempt is pinned to the Gmail package. If no activity in that package can handle
    // it, ActivityNotFoundException drops to the unpinned attempt.
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("message/rfc822");
      intent.setPackage("com.google.android.gm");
      intent.putExtra(Intent.EXTRA_EMAIL, to);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, emailBody);
      activity.startActivity(intent);
    }
    catch (ActivityNotFoundException e) {
      // This is the same intent without setPackage, so any app handling message/rfc822 sends can
      // take it.
      try {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        activity.startActivity(emailIntent);
      }
      catch (ActivityNotFoundException e1) {
        // Reached only when no app can take the email at all, so the user sees an error alert
        // instead of the exception propagating.
        DialogBuilder.showErrorAlert(new AccountError(e1),
            activity.getString(R.string.dialog_no_activity),
            activity.getString(R.string.dialog_no_activity_email));
      }
    }
  }

  public static void sendSupportEmailWithVideoDetails(Activity activity) {
    // All nulls: no video section, no extra text and the default subject.
    sendSupportEmailWithVideoDetails(activity, null, null, null);
  }
  public static void sendSupportEmailWithVideoDetails(Activity activity, String supportSubject, String videoID, String bodyText) {
    MainApplication mainApplication = MainApplication.getInstance();
    Activity currentActivity = mainApplication.getCurrentActivity();
    Conversation selectedConversation = null;
    // getClass().equals matches only an exact HomeActivity, not a subclass, before its selected
    // conversation is read.
    if (currentActivity != null && currentActivity.getClass().equals(HomeActivity.class)) {
      HomeActivity homeActivity = (HomeActivity)currentActivity;
      selectedConversation = homeActivity.getSelectedConversation();
    }

    // Each section is added only when its input is non-null. With everything null, the body is
    // empty and only the diagnostic footer is sent.
    StringBuffer sb = new StringBuffer();
    if (selectedConversation != null) {
      sb.append("conversation id: " + selectedConversation.getServerConversationID() + "\n");
      sb.append("conversation diag: " + mainApplication
          .getDiagLinkForConversation(selectedConversation.getServerConversationID()) + "\n");
    }
    if (videoID != null) {
      sb.append("video id: " + videoID + "\n");
      sb.append("video diag: " + mainApplication.getDiagLinkForVideo(videoID) + "\n");
    }
    if (bodyText != null) {
      sb.append("\n" + bodyText);
    }

    // A null subject falls back to the application's default through the two-argument overload.
    if (supportSubject != null) {
      sendSupportEmail(activity, supportSubject, sb.toString());
    } else {
      sendSupportEmail(activity, sb.toString());
    }
  }
}
