/*
 * Routes a recorded message's video to outside messaging apps. showMessengerAppPicker lists
 * installed apps that accept an ACTION_SEND of the message type's MIME type. It filters and orders
 * them by package-name substrings in a priority table, then hands the tapped app to a
 * MessengerPickerCallback. sendToKik and sendToFBM do any waiting or audio processing in a task,
 * then call SendToCallback.performSend and call onSuccess only when it returns true.
 * MessengerActionCallback implements both callbacks: its send path registers the exported file in
 * the public media library and shares it through the Messenger SDK, and onSuccess logs analytics
 * before calling the subclass hook.
 */
package co.prisator.marcopolo.frontend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.logging.FlurryAnalytics;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.video.VoiceFilterProfile;
import co.prisator.marcopolo.frontend.activities.HomeActivity;
import co.prisator.marcopolo.frontend.activities.asyncTasks.ApplyAudioEffectTask;
import co.prisator.marcopolo.frontend.ui.Messenger;
import co.prisator.marcopolo.frontend.ui.SimpleAsyncTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.facebook.messenger.sdk.ShareToMessengerParams;
import com.facebook.messenger.sdk.ShareToMessengerParamsBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers, nested callback types and a priority table that the shown code only
 * reads after building it; per-send state lives only in MessengerActionCallback instances.
 */
public class MessengerUtils {

    private static final Logger Log = LoggerFactory.getLogger(MessengerUtils.class);

    // package name substring -> sort priority; -1 excludes the app from the picker
    private static final Map<String, Integer> MESSENGER_APP_CATEGORIES = new HashMap<String, Integer>() {{
        // Each put runs inside the anonymous subclass's initializer, so size() counts only entries
        // already added; the nine excluded entries come first and leave size() at 9 for the next
        // group.
        put("bluetooth", -1);
        put("dropbox", -1);
        put("lastpass", -1);
        put("flipboard", -1);
        put("zxing", -1);
        put("superbeam", -1);
        put("wifi", -1);
        put("translate", -1);
        put("paypal", -1);

        // texts
        put("gosms", size() + 100);
        // With size() at 9, gosms gets 109 and handcent 110, ending at .sms with 113; each later
        // entry in a group gets one more, so groups stay in separate hundreds while each group has
        // fewer than 100 members.
        put("handcent", size() + 100);
        put(".vzmsgs", size() + 100);
        put(".mms", size() + 100);
        put(".sms", size() + 100);

        // chat messengers
        put("whatsapp", size() + 200);
        // The chat group starts at size() 14, so whatsapp is 214 and hipchat ends at 224; every
        // chat app therefore sorts after every text app.
        put("kik", size() + 200);
        put(".sgiggle.", size() + 200);
        put(".naver.line.", size() + 200);
        put("viber", size() + 200);
        put("kakao", size() + 200);
        put("facebook.orca", size() + 200);
        put("avocado", size() + 200);
        put("skype", size() + 200);
        put("talk", size() + 200);
        put("hipchat", size() + 200);

        // email
        put("android.gm", size() + 300);
        // Email entries land at 325 (android.gm) and 326 (mail); the social group that follows
        // spans 427 to 430.
        put("mail", size() + 300);

        // social networks
        put("facebook.katana", size() + 400);
        put("twitter", size() + 400);
        put(".plus", size() + 400);
        put("friendstream", size() + 400);

        // bad apps
        put(".notes", size() + 600);
    }};

    /**
     * Receives the ResolveInfo of the row tapped in showMessengerAppPicker, after that dialog has
     * been dismissed.
     */
    public interface MessengerPickerCallback {
        public void messengerPicked(final ResolveInfo app);
    }

    /**
     * If no activity handles the market: URI the failure is only logged, so callers get no signal
     * that nothing opened; sendVideoToKik uses this as its fallback for kik.android.
     */
    public static void openPlayStore(final Context context, final String packageName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            // google play store isn't installed
            Log.warn("Unable to launch play store", exc);
        }
    }

    public interface SendToCallback {
        /**
         * The return value gates onSuccess: sendToKik and sendToFBM call onSuccess only when this
         * returned true.
         */
        boolean performSend(final Video video, final MessageType messageType);
        void onSuccess();
    }

    /**
     * Picker and Messenger send callback: a picked app is handed on as its package name; a Messenger
     * send shares the exported file through the Messenger SDK.
     */
    public static abstract class MessengerActionCallback implements MessengerPickerCallback, SendToCallback {
        /**
         * The filter names are used only for the analytics event in onSuccess.
         */
        private final String _videoFilterName;
        private final String _voiceFilterName;
        private final Message _message;
        /**
         * Set by performSend and read by onSuccess, so onSuccess reports the GIF flag of the
         * latest send; before any send it is null and counts as not GIF.
         */
        private MessageType _messageType;

        public MessengerActionCallback(final String videoFilterName, final String voiceFilterName, final Message message) {
            _videoFilterName = videoFilterName;
            _voiceFilterName = voiceFilterName;
            _message = message;
        }

        /**
         * Subclass hook, called with a Messenger value (possibly null), the package name and a
         * one-element list holding this callback's message.
         */
        protected abstract void onMessengerActionComplete(Messenger messenger, String messengerType, List<Message> messages);

        @Override
        public void messengerPicked(final ResolveInfo app) {
            // The Messenger SDK's package maps to FBM, kik.android to KIK, and any other app to
            // null; the raw package name is still passed so the subclass can tell other apps
            // apart.
            final String packageName = app.activityInfo.applicationInfo.packageName;
            final Messenger messenger = com.facebook.messenger.sdk.MessengerUtils.PACKAGE_NAME.equals(packageName) ? Messenger.FBM
                    : "kik.android".equals(packageName) ? Messenger.KIK : null;
            onMessengerActionComplete(messenger, packageName, Collections.singletonList(_message));
        }

        @Override
        public boolean performSend(final Video video, final MessageType messageType) {
            _messageType = messageType;
            // Shares from whichever activity the application reports as current, not one passed
            // in; shareFileToMessenger always returns true, so onSuccess follows every send routed
            // here.
            return shareFileToMessenger(MainApplication.getInstance().getCurrentActivity(), video, messageType);
        }

        @Override
        public void onSuccess() {
            // The cast means onSuccess expects a HomeActivity to be the current activity when it
            // runs; any other activity would throw ClassCastException.
            final HomeActivity activity = (HomeActivity) MainApplication.getInstance().getCurrentActivity();
            final Video video = _message.getVideo(ModelGet.QUERY);
            final boolean gif = _messageType == MessageType.GIF;
            // The resend flag on the activity's record-and-send controls picks the analytics
            // event; the filter names are reported only for first sends.
            if (activity.getRecordAndSendControls().isResend()) {
                FlurryAnalytics.videoResend(MainApplication.getInstance().isFbmReply(), gif, video.getDurationMs());
            }
            else {
                FlurryAnalytics.videoSend(_videoFilterName, _voiceFilterName, MainApplication.getInstance().isFbmReply(), gif, video.getDurationMs());
            }
            // Completion is reported as a Messenger send, with the SDK's package name as the type
            // string.
            onMessengerActionComplete(Messenger.FBM, com.facebook.messenger.sdk.MessengerUtils.PACKAGE_NAME, Collections.singletonList(_message));
        }
    }

    /** Adds the exported file to the media library and shares it through the Messenger SDK. */
    public static boolean shareFileToMessenger(final Activity activity, final Video video, final MessageType messageType) {
        File shareFile = addExportToMediaLibrary(activity, video, messageType);
        ShareToMessengerParamsBuilder builder =
                ShareToMessengerParams.newBuilder(Uri.fromFile(shareFile), messageType._mimeType);
        ShareToMessengerParams params = builder.build();
        com.facebook.messenger.sdk.MessengerUtils.shareToMessenger(
                activity,
                1,
                params);

        return true;
    }

    /** Adds the video's exported file (of the message type) to the media library and returns it. */
    public static File addExportToMediaLibrary(final Activity activity, final Video video, final MessageType messageType) {
        // The public directory and file extension come from the message type, and the name from
        // the video key plus that extension passed through FileUtils.getFilenameFromKey; this
        // method only points at the path and does not write the file.
        File shareDir = Environment.getExternalStoragePublicDirectory(
                messageType._exportDirectory);
        File shareFile = new File(shareDir,
                FileUtils.getFilenameFromKey(video.getKey() + messageType._fileExtension));

        ContentValues content_values = new ContentValues();
        // Only VIDEO goes to the video table; every other message type, such as GIF, is inserted
        // as an image, with a row carrying just the DATA path.
        if (messageType == MessageType.VIDEO) {
            content_values.put(MediaStore.Video.Media.DATA, shareFile.getPath());
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    content_values);
        } else {
            content_values.put(MediaStore.Images.Media.DATA, shareFile.getPath());
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    content_values);
        }

        // Besides the direct insert, asks the media scanner to scan the same path, using the
        // application context rather than the activity.
        MessengerUtils.updateMediaLibrary(MainApplication.getInstance(), shareFile);
        return shareFile;
    }

    /** Exports the video and shares it to Instagram through the activity's package send (watermark placed for Instagram). */
    public static void sendToInstagram(final Message message, final HomeActivity activity, final String videoFilterName) {
        activity.sendToMessenger(message, MainApplication.PACKAGE_INSTAGRAM);
    }

    public static void sendToKik(final Message message, final Activity activity, final SendToCallback callback) {
        // The progress dialog is shown before the task starts and dismissed in onPostExecute, so
        // it covers the whole wait for the thumbnail upload.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.common_working));
        dialog.show();

        final Video video = message.getVideo(ModelGet.QUERY);
        new SimpleAsyncTask() {
            @Override
            protected final void doInBackground() {
                // Waits off the main thread for the video's thumbnail upload, so the send below
                // runs only after it.
                video.waitForThumbUploadComplete();
            }

            @Override
            protected final void onPostExecute() {
                dialog.dismiss();
                // Kik sends always use MessageType.VIDEO, whatever the message holds.
                if (callback.performSend(video, MessageType.VIDEO)) {
                    callback.onSuccess();
                }
            }
        }.execute();
    }

    public static void sendToFBM(final Message message, final MessageType messageType,
                                 final Activity activity, final VoiceFilterProfile profile,
                                 final SendToCallback callback) {
        final Video video = message.getVideo(ModelGet.QUERY);
        // Any profile other than NORMAL needs the audio effect applied first in a task behind a
        // progress dialog; NORMAL sends at once on the calling thread.
        if (profile != VoiceFilterProfile.NORMAL) {
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.common_working));
            dialog.show();

            new ApplyAudioEffectTask(video, profile) {
                @Override
                protected final void onPostExecute() {
                    dialog.dismiss();
                    // Runs after the effect task finishes, with the same video object the task
                    // processed.
                    if (callback.performSend(video, messageType)) {
                        callback.onSuccess();
                    }
                }
            }.execute();

        } else {
            if (callback.performSend(video, messageType)) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Returns true only once the Kik card intent has been started; if no activity handles it, it
     * opens Kik's store page and returns false.
     */
    public static boolean sendVideoToKik(final Activity activity, final Video video) {
        final ModelLibrary modelLibrary = ModelLibrary.getInstance();
        // Stays empty when the API URL cannot be parsed, and the card config is then sent with an
        // empty hostname.
        String hostname = "";
        boolean result = false;

        try {
            hostname = new URL(modelLibrary.getAPIURL()).getHost();
        } catch (final MalformedURLException e) {
            Log.warn("Error parsing API URL");
        }

        // Builds a single-quoted object literal, for example {hostname:'h',video_id:'42'}, from
        // the host and the video ID.
        String kikConfig = "{hostname:'" + hostname + "'," +
                           "video_id:'" + video.getID()+ "'}";

        try {
            Intent kikCardIntent = new Intent(Intent.ACTION_VIEW);
            // The config is URI-encoded and appended as the fragment of the Kik card URL supplied
            // by MainApplication.
            kikCardIntent.setData(Uri.parse(MainApplication.getInstance().getKikCardURL() +
                                "#" + Uri.encode(kikConfig)));
            activity.startActivity(kikCardIntent);
            Log.debug("Sent video: " + video.getID() + " to Kik with hostname: " + hostname);
            result = true;
        } catch (final ActivityNotFoundException e) {
            Log.warn("Failed to start messenger", e); // this exception is expected if messenger is not installed
            MessengerUtils.openPlayStore(activity, "kik.android");
        }

        return result;
    }

    public static void updateMediaLibrary(final Context context, final File file) {
        // Requests a media scan of one file through a broadcast; any Context can send it.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * A null whitelist admits every app not excluded by the table; a null dialogMessage hides the
     * message line.
     */
    public static void showMessengerAppPicker(final String dialogTitle, final String dialogMessage, final MessageType messageType, final String[] whitelist, final Context context, final MessengerPickerCallback callback) {
        final Intent queryIntent = MessengerUtils.buildQueryIntent(messageType);
        final PackageManager packageManager = context.getPackageManager();

        // populate the appListAdapter
        final ArrayAdapter<ResolveInfo> appListAdapter = new ArrayAdapter<ResolveInfo>(context, R.layout.adapter_invite_friends_app) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated only when the ListView offers no recycled view; a recycled
                // row has its icon and label overwritten below.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.adapter_invite_friends_app, null);
                }

                ResolveInfo item = this.getItem(position);
                ImageView icon = (ImageView)convertView.findViewById(R.id.adapter_invite_friends_app_icon);
                try {
                    // When the icon resource is missing the icon becomes INVISIBLE rather than
                    // GONE, so the row keeps its spacing and labels stay aligned.
                    icon.setImageDrawable(item.activityInfo.applicationInfo.loadIcon(packageManager));
                    icon.setVisibility(View.VISIBLE);
                } catch (Resources.NotFoundException exc) {
                    // no icon could be loaded for this app
                    icon.setVisibility(View.INVISIBLE);
                }

                TextView label = (TextView)convertView.findViewById(R.id.adapter_invite_friends_app_name);
                label.setText(item.loadLabel(packageManager));

                return convertView;
            }
        };

        // Flag 0 returns every matching activity; sortMessengerApps then edits this list in place
        // before the adapter receives it.
        final List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(queryIntent, 0);
        MessengerUtils.sortMessengerApps(resolveInfoList, whitelist);
        appListAdapter.addAll(resolveInfoList);

        // show a picker
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MarcoPolo_Theme_Dialog));
        builder.setTitle(dialogTitle);

        final View fbmPickerView = View.inflate(context, R.layout.dialog_app_chooser, null);

        TextView dialogMessageText = (TextView) fbmPickerView.findViewById(R.id.dialog_app_chooser_msg);
        if (dialogMessage == null) {
            dialogMessageText.setVisibility(View.GONE);
        } else {
            dialogMessageText.setVisibility(View.VISIBLE);
            dialogMessageText.setText(dialogMessage);
        }

        final ListView listView = (ListView)fbmPickerView.findViewById(R.id.dialog_app_chooser_list);
        listView.setAdapter(appListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        builder.setView(fbmPickerView);
        // The click listener and window size are set after show(): the listener dismisses this
        // dialog instance, and the layout is applied to the window that show() set up.
        final AlertDialog dialog = builder.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                dialog.dismiss();
                final ResolveInfo appInfo = appListAdapter.getItem(position);
                callback.messengerPicked(appInfo);
            }
        });

        // size the dialog relative to the display
        final Point displaySize = MainApplication.getInstance().getDisplaySize();
        // For example a 1080 by 1920 display gives a 972 by 1536 window; the int casts drop any
        // fraction.
        dialog.getWindow().setLayout((int) (displaySize.x * 0.9), (int) (displaySize.y * 0.8));

        // The owner activity is set only when the context is an Activity; other contexts leave the
        // dialog unowned.
        if (context instanceof Activity) {
            dialog.setOwnerActivity((Activity) context);
        }
    }

    private static Intent buildQueryIntent(final MessageType msgType) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the action and MIME type decide which activities match; the extra text is a
        // placeholder and this intent is only used for the query.
        intent.putExtra(Intent.EXTRA_TEXT, "query message");
        intent.setType(msgType._mimeType);
        return intent;
    }

    /**
     * Overwrites each ResolveInfo.priority with the table value, replacing the system's value, and
     * the sort then reads that field.
     */
    private static void sortMessengerApps(final List<ResolveInfo> apps, final String[] whitelist) {
        Iterator<ResolveInfo> itApps = apps.iterator();
        while (itApps.hasNext()) {
            final ResolveInfo info = itApps.next();
            info.priority = MessengerUtils.getPriority(info.activityInfo.applicationInfo.packageName);
            // Removal goes through the iterator so the list can shrink while it is walked; an app
            // is dropped if its table priority is -1 or the whitelist rejects it.
            if (info.priority == -1 || !whiteListed(whitelist, info.activityInfo.applicationInfo.packageName)) {
                itApps.remove();
            }
        }
        Collections.sort(apps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(final ResolveInfo lhs, final ResolveInfo rhs) {
                // Ascending order puts text apps first, then chat, email, social, unknown (600)
                // and .notes (631); Collections.sort is stable, so equal priorities keep the
                // package manager's order.
                return lhs.priority < rhs.priority ? -1 : lhs.priority > rhs.priority ? 1 : 0;
            }
        });
    }

    /**
     * A null whitelist admits every package; a non-null one admits a package only if it contains
     * some entry as a case-sensitive substring, so an empty array admits none.
     */
    public static boolean whiteListed(final String[] whitelist, final String packageName) {
        boolean result = true;
        if (whitelist != null) {
            result = false;
            for (final String entry : whitelist) {
                if (packageName.contains(entry)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private static int getPriority(final String packageName) {
        // HashMap key order is unspecified, so when a package name contains more than one key, the
        // priority returned depends on which key is met first.
        for (String substring : MESSENGER_APP_CATEGORIES.keySet()) {
            // The package name is lowercased with Locale.US while keys are matched as written; all
            // keys in the table are lowercase.
            if (packageName.toLowerCase(Locale.US).contains(substring)) {
                return MESSENGER_APP_CATEGORIES.get(substring);
            }
        }
        // Unknown packages get 600, after every social app and before .notes at 631.
        return 600; // unknown
    }

}
