/*
 * Shows a long-press menu for a video message in the messages list, with options to send a support
 * email, set the video as the conversation icon, or delete it after confirmation. While long
 * clicks are disabled, the handler returns false and does nothing. The chosen option is matched by
 * its localized string, and the same options list drives both the menu items and the lookup of the
 * choice.
 */
package co.prisator.marcopolo.frontend.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import co.prisator.common.R;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.frontend.utils.EmailUtils;

import java.util.ArrayList;
import java.util.List;

class MessageLongClickListener
  implements AdapterView.OnItemLongClickListener
{
  final MessagesFragment messagesFragment;

  MessageLongClickListener(MessagesFragment messagesFragment) {
    this.messagesFragment = messagesFragment;
  }
  
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Returning false leaves the press unhandled, so the list can treat it as an ordinary press.
    if (!messagesFragment._enableLongClick) {
      return false;
    }
    final Message message = (Message)messagesFragment._messagesList.getItemAtPosition(position);
    final String videoID = message != null ? message.getVideoID() : null;
    // Rows with no message or video ID show no menu but still return true, consuming the press.
    if ((message != null) && (videoID != null))
    {
      final List<CharSequence> options = new ArrayList<CharSequence>();
      final String supportEmailOption = messagesFragment.getString(R.string.report_problem_title);
      final String setAsIconOption = messagesFragment.getString(R.string.set_as_icon_option);
      final String deleteOption = messagesFragment.getString(R.string.delete_video_option);
      options.add(supportEmailOption);
      options.add(setAsIconOption);
      // Only the creator of a video may delete it
      User user = ModelLibrary.getInstance().getUser();
      // The delete option is added last, so a user who is not the creator sees only two items and
      // every which index still maps into options.
      if ((user != null) && (message.getCreatorID() == user.getID())) {
        options.add(deleteOption);
      }
      CharSequence[] items = options.toArray(new CharSequence[options.size()]);
      AlertDialog.Builder builder = new AlertDialog.Builder(messagesFragment.getActivity());
      builder.setTitle("Video");
      builder.setItems(items, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // options.get(which) matches the tapped item because items was built from the same list
          // in the same order; for example, which 2 exists only when the delete option was shown.
          CharSequence option = options.get(which);
          // Options are compared by their text, so if two resolved strings were equal, the first
          // matching branch would handle both.
          if (option.equals(supportEmailOption))
          {
            EmailUtils.sendSupportEmailWithVideoDetails(messagesFragment.getActivity(), null, videoID, null);
          }
          else if (option.equals(setAsIconOption))
          {
            messagesFragment.setVideoAsConversationIcon(message);
          }
          else if (option.equals(deleteOption))
          {
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(messagesFragment.getActivity());
            confirmBuilder.setTitle(messagesFragment.getString(R.string.delete_video_alert_title)).setMessage(messagesFragment.getString(R.string.delete_video_alert_message)).setPositiveButton(messagesFragment.getString(R.string.delete_video_delete_btn), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface confirmDialog, int confirmWhich)
              {
                // Deletion runs only from the confirm dialog's positive button, while the negative
                // button has a null listener and only closes the dialog.
                messagesFragment.deleteMessage(message);
              }
            }).setNegativeButton(messagesFragment.getString(R.string.delete_video_option_cancel), null);
            confirmBuilder.create().show();
          }
        }
      });
      builder.show();
      return true;
    }
    return true;
  }
}
