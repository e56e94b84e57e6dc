/*
 * Builds the app's styled alert and confirm dialogs. The constructor inflates a custom content
 * layout and keeps its icon, title and message views, and the setter overrides write into those
 * views instead of the stock AlertDialog fields. The static show helpers pick an activity, which
 * is either the one passed in or the application's current one. They wrap it in the dialog theme,
 * fill a new builder, show it and return the dialog, or return null when no activity is available.
 * The error variants also log the UserError and report the alert to analytics before showing it.
 */
package co.prisator.marcopolo.frontend.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.errors.UserError;
import co.prisator.marcopolo.backend.logging.Analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogBuilder extends AlertDialog.Builder {

    private static final Logger Log = LoggerFactory.getLogger(DialogBuilder.class);

    /**
     * These view references stay null when inflation fails or the layout lacks the id. Every
     * setter override checks them and then falls back to the AlertDialog.Builder implementation.
     */
    private TextView _title;
    private TextView _message;
    private ImageView _icon;
    private View _titleLayout;
    private View _divider;

    public DialogBuilder(Context context) {

        super(context);

        // Any failure while inflating or finding views is logged and swallowed. The builder then
        // still works as a plain AlertDialog.Builder, keeping whichever fields were assigned
        // before the failure.
        try {

            View content = View.inflate(context, R.layout.dialog_content, null);
            setView(content);

            _icon = (ImageView)content.findViewById(R.id.dialog_content_icon);
            _title = (TextView)content.findViewById(R.id.dialog_content_title);
            _titleLayout = content.findViewById(R.id.dialog_content_title_layout);
            _divider = content.findViewById(R.id.dialog_content_divider);
            _message = (TextView)content.findViewById(R.id.dialog_content_message);

            // The title row starts hidden so that a dialog built without setTitle shows no empty
            // header; setTitle makes it visible again.
            if (_titleLayout != null) {
                _titleLayout.setVisibility(View.GONE);
            }

        } catch (Throwable e) {
            Log.warn("Failed to inflate view", e);
        }
    }

    /**
     * The covariant return type lets callers chain further DialogBuilder calls without a cast.
     */
    @Override
    public DialogBuilder setTitle(CharSequence title) {

        if (_title != null) {
            _title.setText(title);
            if (_titleLayout != null) {
                _titleLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            super.setTitle(title);
        }

        return this;
    }

    /**
     * The string resource is resolved by the custom message TextView when it exists; otherwise the
     * stock dialog message is used.
     */
    @Override
    public DialogBuilder setMessage(int textId) {

        if (_message != null) {
            _message.setText(textId);
        }
        else {
            super.setMessage(textId);
        }

        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence text) {

        if (_message != null) {
            _message.setText(text);
        }
        else {
            super.setMessage(text);
        }

        return this;
    }

    @Override
    public DialogBuilder setIcon(int iconId) {

        if (_icon != null) {
            _icon.setImageResource(iconId);
        }
        else {
            super.setIcon(iconId);
        }

        return this;
    }

    @Override
    public DialogBuilder setIcon(Drawable icon) {

        if (_icon != null) {
            _icon.setImageDrawable(icon);
        }
        else {
            super.setIcon(icon);
        }

        return this;
    }

    /**
     * When aActivity is null the application's current activity is used, and null is returned if
     * there is none, so callers must handle a null dialog. A null title leaves the header hidden,
     * and a null cancel label omits the negative button. A non-null error is logged with its error
     * class and sent to Analytics.errorAlert with extraAnalyticsParams.
     */
    public static Dialog showAlert(final Activity aActivity, String title, String message, String OK, String cancel,
                                   DialogInterface.OnClickListener okClicked, DialogInterface.OnClickListener cancelClicked,
                                   UserError error, Map<String, String> extraAnalyticsParams) {

        Activity activity = aActivity;

        if (activity == null) {
            activity = MainApplication.getInstance().getCurrentActivity();
            if (activity == null) {
                return null;
            }
        }

        if (error != null) {
            Log.error(error.getErrorClass() + ": " + message, error);
            Analytics.errorAlert(title, message, extraAnalyticsParams);
        }

        // The themed wrapper is the context the constructor inflates with, so the content layout
        // picks up the dialog style.
        final DialogBuilder dialog = new DialogBuilder(new ContextThemeWrapper(activity,
                R.style.MarcoPolo_Theme_Dialog));

        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setPositiveButton(OK, okClicked);
        if (cancel != null) {
            dialog.setNegativeButton(cancel, cancelClicked);
        }
        // Together with setCanceledOnTouchOutside(false) below, neither the back key nor touches
        // outside close the alert; only a button does.
        dialog.setCancelable(false);

        AlertDialog result = dialog.show();
        result.setOwnerActivity(activity);
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    /**
     * Plain alert with a single OK button: it has no cancel button, no listeners, and does no
     * error logging or analytics.
     */
    public static Dialog showAlert(String title, String message) {

        Activity activity = MainApplication.getInstance().getCurrentActivity();

        return activity != null
                ? showAlert(activity, title, message, activity.getString(R.string.common_ok), null, null, null, null, null)
                : null;
    }

    /**
     * A cancel button, with the common cancel label, is added only when cancelClicked is given.
     * The error is passed through, so showAlert logs and reports it when it is non-null.
     */
    public static Dialog showErrorAlert(UserError error, String title, String message,
                                        DialogInterface.OnClickListener okClicked,
                                        DialogInterface.OnClickListener cancelClicked,
                                        Map<String, String> extraAnalyticsParams) {

        Dialog result = null;

        Activity activity = MainApplication.getInstance().getCurrentActivity();

        if (activity != null) {
            String cancel = cancelClicked != null ? activity.getString(R.string.common_cancel) : null;
            result = DialogBuilder.showAlert(activity, title, message,
                    activity.getString(R.string.common_ok), cancel, okClicked, cancelClicked,
                    error, extraAnalyticsParams);
        }

        return result;
    }

    /**
     * These shorter overloads have no cancel button and no extra analytics parameters; the
     * three-argument one also has no OK listener.
     */
    public static Dialog showErrorAlert(UserError error, String title, String message,
                                        DialogInterface.OnClickListener okClicked) {

        return showErrorAlert(error, title, message, okClicked, null, null);
    }

    public static Dialog showErrorAlert(UserError error, String title, String message) {

        return showErrorAlert(error, title, message, null);
    }

    /**
     * The positive button uses the report-a-problem label and runs okClicked. A cancel button is
     * always shown, even when cancelClicked is null.
     */
    public static Dialog showReportErrorAlert(UserError error, String title, String message,
                                              DialogInterface.OnClickListener okClicked,
                                              DialogInterface.OnClickListener cancelClicked,
                                              Map<String, String> extraAnalyticsParams) {

        Activity activity = MainApplication.getInstance().getCurrentActivity();

        return activity == null ? null : DialogBuilder.showAlert(activity, title, message,
                activity.getString(R.string.common_report_a_problem_all_caps),
                activity.getString(R.string.common_cancel), okClicked, cancelClicked, error, extraAnalyticsParams);
    }

    /**
     * Unlike showAlert, this path never logs or reports analytics, always adds a negative button,
     * and lets the caller choose cancelability.
     */
    public static Dialog showConfirm(String title, String message, String OK, String cancel,
                                     DialogInterface.OnClickListener okClicked,
                                     DialogInterface.OnClickListener cancelClicked,
                                     EditText textbox, boolean cancelable) {

        Activity activity = MainApplication.getInstance().getCurrentActivity();

        if (activity == null) {
            return null;
        }

        final DialogBuilder dialog = new DialogBuilder(new ContextThemeWrapper(activity,
                R.style.MarcoPolo_Theme_Dialog));

        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);

        if (textbox != null) {
            // With the custom layout, the text box is added as the last child of the message's
            // parent container. Otherwise it becomes the builder's view.
            if (dialog._message != null) {
                ((ViewGroup) dialog._message.getParent()).addView(textbox);
            }
            else {
                dialog.setView(textbox);
            }
        }

        dialog.setPositiveButton(OK, okClicked);
        dialog.setNegativeButton(cancel, cancelClicked);
        dialog.setCancelable(cancelable);

        Dialog result = dialog.show();
        result.setOwnerActivity(activity);
        result.setCanceledOnTouchOutside(false);

        return result;
    }

    /**
     * Title-less, non-cancelable confirm without a text box.
     */
    public static Dialog showConfirm(String message, String OK, String cancel,
                                     DialogInterface.OnClickListener okClicked,
                                     DialogInterface.OnClickListener cancelClicked) {

        return showConfirm(null, message, OK, cancel, okClicked, cancelClicked, null, false);
    }

    /**
     * With no cancel listener, the cancel button only dismisses the dialog.
     */
    public static Dialog showConfirm(String message, String OK, String cancel,
                                     DialogInterface.OnClickListener okClicked) {

        return showConfirm(message, OK, cancel, okClicked, null);
    }

    /**
     * The strings are resolved from the application context, and the cancel label is always the
     * common cancel string.
     */
    public static Dialog showConfirm(int messageID, int OKID, DialogInterface.OnClickListener okClicked) {

        Context ctx = MainApplication.getInstance().getApplicationContext();

        return showConfirm(ctx.getString(messageID), ctx.getString(OKID),
                ctx.getString(R.string.common_cancel), okClicked, null);
    }
}
