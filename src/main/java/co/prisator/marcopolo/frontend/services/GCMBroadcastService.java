/*
 * Processes one push message per intent on the IntentService worker thread. Each intent first
 * starts a background POST that reports the receipt to the server. Its type extra then picks the
 * local work: a sync run, storing or deleting a message, queueing downloads, or only choosing an
 * action name that is rebroadcast on the UI thread with the push extras. A one-count latch shared
 * with the background task makes the handler wait until the receipt report ends. Only then is the
 * wake lock from GCMBroadcastReceiver released, whether handling succeeded, returned early or
 * threw.
 */
package co.prisator.marcopolo.frontend.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.ModelGet;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.backend.tasks.TaskManager;
import co.prisator.marcopolo.frontend.notifications.StatusBarNotification;
import co.prisator.marcopolo.frontend.utils.ActivityUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMBroadcastService extends IntentService {
    static final Logger Log = LoggerFactory.getLogger(GCMBroadcastService.class);
    public GCMBroadcastService() {
        super("GCMMessageHandler");
    }

    /**
     * Models resolved from a push's ids; any field stays null when its id is absent or the lookup
     * returns null.
     */
    public static class PushParams {
        public User sender;
        public Conversation conversation;
        public Message message;
    }

    /**
     * Takes the conversation from the serverConversationID argument rather than from the intent,
     * the sender from the uid extra and the message from the mid extra. When uid is missing or
     * resolves to no user, the message's creator becomes the sender, so a push carrying only mid
     * still yields a sender if the message is found.
     */
    public static PushParams getPushParams(Intent intent, String serverConversationID) {
        PushParams pushParams = new PushParams();

        // Reading push data
        pushParams.conversation = Conversation.getByServerConversationID(serverConversationID);
        if (intent.hasExtra("uid")) {
            String serverUserID = intent.getStringExtra("uid");
            pushParams.sender = User.getByServerUserID(serverUserID);
        }
        if (intent.hasExtra("mid")) {
            pushParams.message = Message.get(intent.getStringExtra("mid"));

            if (pushParams.sender == null && pushParams.message != null) {
                pushParams.sender = pushParams.message.getCreator(ModelGet.QUERY);
            }
        }

        return pushParams;
    }

    /**
     * Created anew for each intent on the worker thread, before the receipt task starts, and
     * counted down by that task on its own thread, hence volatile. IntentService handles intents
     * one after another and the finally block waits on the latch, so a newer intent cannot replace
     * it before the current task counts it down.
     */
    volatile CountDownLatch _latch;
    @Override
    protected void onHandleIntent(final Intent intent) {
        MainApplication.getInstance().initialize();

        Log.trace("onHandleIntent: " + intent);

        _latch = new CountDownLatch(1);

        try {
            notifyServerOfPushReciept(intent);

            GoogleCloudMessaging.getInstance(this);
            String messageType = null;
            // messageType is only set for the GCM receive action, defaulting to "gcm" when the
            // message_type extra is absent; it is used only in the debug log below.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                messageType = intent.getStringExtra("message_type");
                if(messageType == null) {
                    messageType = "gcm";
                }
            }

            final String fMessageType = messageType;
            final ModelLibrary library = ModelLibrary.getInstance();

            if(intent.hasExtra("type")) {
                String serverCID = intent.getStringExtra("cid");
                // A cid is optional. When present, the conversation is fetched or created and
                // synced up front; if that yields null the push is abandoned, though the finally
                // block still waits on the latch and releases the wake lock.
                if(serverCID != null) {
                    Conversation conversation = Conversation.getOrCreateAndSyncByServerConversationID(serverCID);
                    if(conversation == null) {
                        Log.warn("Failed to get conversation: " + serverCID);
                        return;
                    }
                }

                String action = null;
                String type = intent.getStringExtra("type");

                // Each type value is compared in turn. An unknown type leaves action null, so
                // nothing is rebroadcast, but usage properties are still collected.
                if(type.equals("sync")) {
                    ModelLibrary.getInstance().runSyncService(true);
                }
                else if(type.equals("nm") || type.equals("md")) {  // New Message or Delete Message
                    // Both nm and md need the mid extra and an existing message; if either is
                    // missing, handling ends with a warning.
                    String serverMID = intent.getStringExtra("mid");
                    if(serverMID == null) {
                        Log.warn("Expected message ID but got none for conversation: " + serverCID);
                        return;
                    }

                    Message message = Message.get(serverMID);
                    if(message == null) {
                        Log.warn("Failed to get message: " + serverMID + " for conversation: " + serverCID);
                        return;
                    }


                    if (type.equals("nm")) {
                        // A message with a video gets the NEW_VIDEO action: pending video
                        // downloads are cancelled, then this video's thumbnail and video downloads
                        // are flagged, saved with update() and queued. A message without a video
                        // gets NEW_MESSAGE.
                        Video video = message.getVideo(ModelGet.QUERY);
                        if (video != null) {
                            action = "co.prisator.NEW_VIDEO";
                            Analytics.videoRcvd(message);

                            TaskManager.getInstance().cancelVideoDownloads();
                            video.setReadyForThumbDownload(true);
                            video.setReadyForVideoDownload(true);
                            video.update();
                            video.queueThumbDownloadTask();
                            video.queueVideoDownloadTask();
                        } else {
                            action = "co.prisator.NEW_MESSAGE";
                            Analytics.textRcvd(message);
                        }
                    }
                    else if(type.equals("md")) {
                        // Deletion sets no action. Instead, conversation listeners are told
                        // through the model broadcast manager, and the message's status bar
                        // notification is cancelled.
                        message.deleteFromLocalDB();
                        // TODO I'm not sure if we want to refresh the entire conversation when deleting messages
                        Intent modelBroadcast = new Intent("co.prisator.marcopolo.models.CONVERSATION_UPDATED");
                        modelBroadcast.putExtra("ID", message.getConversationID());
                        library.getModelBroadcastManager().sendBroadcast(modelBroadcast);

                        StatusBarNotification.cancel(message);
                    }
                }
                else if(type.equals("vw")) {
                    action = "co.prisator.VIDEO_WATCHED";
                }
                else if(type.equals("ri")) {
                    action = "co.prisator.REPEAT_INVITE";
                }
                else if(type.equals("is")) {
                    action = "co.prisator.INVITEE_SIGNUP_ACTION";
                }
                else if(type.equals("cc")) {
                    // Re-reads the conversation by cid and queues a download of its icon.
                    Conversation conversation = Conversation.getByServerConversationID(serverCID);

                    conversation.queueIconDownloadTask();
                    action = "co.prisator.CONVERSATION_CHANGED_ACTION";
                }

                Analytics.getInstance().collectUsageProperties();


                Log.debug("Received : (" + fMessageType + ")  " + action);
                if(action != null) {
                    final String fAction = action;
                    // Posted from the UI thread, the broadcast copies every extra of the push and
                    // adds APP_FLAVOR from the model library.
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent broadcastIntent = new Intent(fAction);
                            broadcastIntent.putExtras(intent.getExtras());
                            broadcastIntent.putExtra("APP_FLAVOR", library.getBuildFlavor());
                            GCMBroadcastService.this.sendBroadcast(broadcastIntent);
                        }
                    });
                }
            }
            else {
                Log.error("Failed to handle push notification because it was missing type", new Throwable("Failed to handle push notification because it was missing type"));
                return;
            }

        }
        catch(Throwable t) {
            // Any failure, errors included, is logged and swallowed, so the finally block still
            // runs.
            Log.error("Failed to handle push notification gracefully.  Swallowing the exception: " + t.getMessage(), t);
        }
        finally {
            try {
                // Blocks until the receipt task counts down, which keeps the wake lock held while
                // the POST is in flight. An interrupt only prints the trace, and the wake lock is
                // still released.
                _latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }

    }

    /**
     * Reports receipt on a BackgroundTask, and only for pushes with an i extra. The JSON data
     * holds i plus whichever of type, uid, cid, vid, alert and badge are present, and is sent with
     * an app_state of background or foreground. A null response or a CODE other than 200 is logged
     * as an error and not retried.
     */
    private void notifyServerOfPushReciept(final Intent intent) {
        new BackgroundTask("Notify server of push receipt") {
            @Override
            public void doInBackground() {
                try {
                    if (intent.hasExtra("i")) {
                        SignedRESTRequest request = new SignedRESTRequest(ModelLibrary.getInstance().getAPIURL() + "me/push/track", RESTRequest.Method.POST);
                        try {
                            JSONObject data = new JSONObject();

                            // id
                            data.put("i", intent.getStringExtra("i"));

                            if (intent.hasExtra("type"))
                                data.put("type", intent.getStringExtra("type"));
                            if (intent.hasExtra("uid"))
                                data.put("uid", intent.getStringExtra("uid"));
                            if (intent.hasExtra("cid"))
                                data.put("cid", intent.getStringExtra("cid"));
                            if (intent.hasExtra("vid"))
                                data.put("vid", intent.getStringExtra("vid"));
                            if (intent.hasExtra("alert"))
                                data.put("alert", intent.getStringExtra("alert"));
                            if (intent.hasExtra("badge"))
                                data.put("badge", intent.getStringExtra("badge"));
                            request.addParam("data", data);
                            request.addParam("app_state", MainApplication.getInstance().isInBackground() ? "background" : "foreground");
                            Bundle result = request.executeSynchronous();

                            if (result == null) {
                                Log.error("Failed to notify server for push round-trip.", new Throwable("Failed to notify server for push round-trip."));
                            } else if (result.getInt("CODE") != 200) {
                                String error = "Failed to notify server for push round-trip. Response: " + result.getInt("CODE");
                                Log.error(error, new Throwable(error));
                            }
                        } catch (JSONException e) {
                            Log.error("Failed to notify server for push round-trip.", e);
                        }
                    } else {
                        Log.error("Failed to notify server for push round-trip.  Push was missing information.", new Throwable("Failed to notify server for push round-trip.  Push was missing information."));
                    }
                } finally {
                    // Counted down on every path, including a missing i, JSON errors and failed
                    // requests, so the wait in onHandleIntent ends.
                    _latch.countDown();
                }
            }
        }.execute();
    }
}
