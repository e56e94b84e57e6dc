/*
 * Keeps one chat message as an ORMLite row and syncs it with the server. Static finders and
 * creators work on the shared message DAO, and createOrUpdate fetches or inserts a row by id
 * before merging a server JSON object into it. The linked conversation, creator and video are
 * stored as foreign ids and reloaded on first access, or on every QUERY get. put sends the message
 * with a signed PUT once its conversation has been posted. delete soft-marks the row, then either
 * queues a server DELETE whose callback removes the row or removes it at once. The instance
 * monitor guards field state, and _putLock serializes sending against the server branch of delete.
 */
package co.prisator.marcopolo.backend.models;

import android.content.Intent;
import android.os.Bundle;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.backend.utils.StringUtils;
import co.prisator.marcopolo.backend.utils.XIDUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Message extends BaseDaoEnabled<Message, String>
{
    private static final Logger Log = LoggerFactory.getLogger(Message.class);
    /**
     * Column names for the query builders. They match the underscore-prefixed fields, and ORMLite
     * adds an "_id" suffix to foreign fields, which gives names such as _conversation_id.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    public static final String COLUMN_CREATOR_ID = "_creator_id";
    public static final String COLUMN_EVENT = "_event";
    public static final String COLUMN_PUT = "_put";
    public static final String COLUMN_DELETED = "_deleted";
    public static final String COLUMN_TEXT = "_text";
    public static final String COLUMN_VIDEO_ID = "_video_id";
    public static final String COLUMN_CREATED_AT = "_createdAt";
    public static final String COLUMN_VIEWED = "_viewed";


    /**
     * Generated by XIDUtils for local messages, or supplied by the server when a row is created
     * from a known id.
     */
    @DatabaseField(id = true) final String _id;
    /**
     * Only the foreign id column is persisted, so an instance read from the database may hold just
     * the id until getConversation reloads it.
     */
    @DatabaseField(foreign = true) private volatile Conversation _conversation;
    @DatabaseField(foreign = true) private volatile User _creator;
    /**
     * Not foreign. ORMLite stores the enum by its name, which is the same name that getEventType
     * matches against server text.
     */
    @DatabaseField private volatile Event _event;
    @DatabaseField private volatile String _text;
    @DatabaseField(foreign = true) private volatile Video _video;
    /**
     * Seconds since the epoch: the constructors divide milliseconds by 1000, and a server
     * created_at value is stored as is.
     */
    @DatabaseField private volatile long _createdAt;
    @DatabaseField private volatile boolean _viewed;
    /**
     * True once the server has accepted a PUT, or for a row built from a server id. It decides
     * whether delete must go through the server.
     */
    @DatabaseField private volatile boolean _put;
    /**
     * Soft-delete flag. While it is set, update() skips writes and put refuses to send.
     */
    @DatabaseField private volatile boolean _deleted;

    /**
     * Not persisted, so they are false on every freshly loaded instance and the first CACHED get
     * reloads the related row.
     */
    private boolean _conversationCached;
    private boolean _creatorCached;
    private boolean _videoCached;

    /**
     * Separate from the instance monitor so that a slow network PUT does not block getters and
     * setters. put takes it before the monitor, and delete never holds both at once.
     */
    private final Object _putLock;

    /**
     * Called by put only after a 200 response, with the raw response bundle.
     */
    public interface OnMessagePutResultListener {
        void onMessageResult(Bundle response);
    }

    public enum Event
    {
        USER_JOIN,
        USER_LEAVE,
        TITLE_CHANGED,
        ICON_CHANGED
    }

    /**
     * Filters used by getCount. ALL adds no condition.
     */
    public enum ViewedStatus
    {
        ALL,
        VIEWED,
        NOT_VIEWED,
    }

    public enum MessageKind
    {
        ALL,
        VIDEO,
        TEXT
    }

    /**
     * ORMLite needs a no-argument constructor to build instances for rows it reads.
     */
    private Message() {
        _putLock = new Object();
        _id = XIDUtils.createXID();
    }

    /**
     * Builds a locally authored message. It is marked viewed because the user wrote it, and _put
     * stays false so that put() will send it.
     */
    private Message(Conversation conversation, User creator, String text) {
        _putLock = new Object();
        _id = XIDUtils.createXID();
        _conversation = conversation;
        _creator = creator;
        _text = text;
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000;
        _viewed = true;
    }

    /**
     * Builds a row for an id the server already knows. _put is true, so a put without force is a
     * no-op and delete goes through the server.
     */
    private Message(String id) {
        _putLock = new Object();
        _id = id;
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000;
        _put = true;
    }

    private Message(Conversation conversation, User creator, String text, Video video) {
        this(conversation, creator, text);
        _video = video;
    }

    public String getID() {
        return _id;
    }

    /**
     * QUERY always reloads by id, while CACHED reloads only on the first call after load. A null
     * reference stays null, and if Conversation.get finds nothing, later calls also return null.
     */
    public synchronized Conversation getConversation(ModelGet getType)
    {
        if (_conversation != null) {
            if (getType == ModelGet.QUERY || !_conversationCached) {
                _conversation = Conversation.get(_conversation.getID());
                _conversationCached = true;
            }
        }

        return _conversation;
    }

    public synchronized void setConversation(Conversation convo)
    {
        _conversation = convo;
        _conversationCached = true;
    }

    /**
     * Returns -1 when no conversation is linked, matching the sentinel used in getCount.
     */
    public int getConversationID() {
        return (_conversation != null ? _conversation.getID() : -1);
    }

    /**
     * Same reload rules as getConversation, applied to the creator.
     */
    public synchronized User getCreator(ModelGet getType) {
        if (_creator != null) {
            if (getType == ModelGet.QUERY || !_creatorCached) {
                _creator = User.get(_creator.getID());
                _creatorCached = true;
            }
        }

        return _creator;
    }

    public synchronized void setCreator(User creator) {
        _creator = creator;
        _creatorCached = true;
    }

    public int getCreatorID() {
        return (_creator != null ? _creator.getID() : -1);
    }

    public Event getEvent() {
        return _event;
    }

    public void setEvent(Event event) {
        _event = event;
    }

    /**
     * Only the returned value passes through the helper. The stored text stays as received, and
     * that raw value is what put sends.
     */
    public String getText() {
        return StringUtils.capitalizeFirstLetter(_text);
    }

    public void setText(String text) {
        _text = text;
    }

    /**
     * Same reload rules as getConversation, applied to the video.
     */
    public synchronized Video getVideo(ModelGet getType) {
        if (_video != null) {
            if (getType == ModelGet.QUERY || !_videoCached) {
                _video = Video.get(_video.getID());
                _videoCached = true;
            }
        }

        return _video;
    }

    public synchronized void setVideo(Video video) {
        _video = video;
        _videoCached = true;
    }

    public String getVideoID()
    {
        return (_video != null ?
                _video.getID() : null);
    }

    public long getCreatedAt()
    {
        return _createdAt;
    }

    public boolean isViewed()
    {
        return _viewed;
    }

    public void setViewed(boolean viewed)
    {
        _viewed = viewed;
    }

    public boolean isPut()
    {
        return _put;
    }

    public boolean isDeleted()
    {
        return _deleted;
    }

    /**
     * Builds the message resource path as the cached conversation's base URL + "/messages/" + id.
     * put, delete and resendInvite all send requests to it.
     */
    public String getBaseURL() {
        return getConversation(ModelGet.CACHED).getBaseURL() + "/messages/" + _id;
    }

    /**
     * Case-sensitive linear match on the constant names. For example "USER_JOIN" maps to
     * USER_JOIN, while "user_join" or null gives null.
     */
    public static Event getEventType(String value)
    {
        for (Event val : Event.values()) {
            if (val.name().equals(value)) {
                return val;
            }
        }

        return null;
    }

    /**
     * Merges a server JSON object. Only keys that are present overwrite fields; absent keys leave
     * earlier values. The viewed flag is only ever raised here, never cleared, and the row is
     * written at the end.
     */
    public synchronized void update(Conversation conversation, JSONObject msgJSON, boolean newVideo) {
        try {
            setConversation(conversation);

            if (msgJSON.has("creator")) {
                JSONObject creatorJSON = msgJSON.getJSONObject("creator");

                // A creator object without a phone number is ignored and the current creator is
                // kept.
                if (creatorJSON.has("phone")) {
                    User creator = User.createOrUpdateByPhone(creatorJSON.getString("phone"), creatorJSON);
                    setCreator(creator);

                    // messages sent by me get set to viewed
                    if (creator != null && creator.isCurrentUser()) {
                        setViewed(true);
                    }
                }
            }

            if (msgJSON.has("created_at")) {
                _createdAt = msgJSON.getLong("created_at");
            }

            if (msgJSON.has("event")) {
                String eventText = msgJSON.getString("event");
                Event event = getEventType(eventText);
                if (event != null) {
                    setEvent(event);
                } else {
                    Log.error("Message update with unrecognized event type " + eventText, new Throwable());
                }
            }

            if (msgJSON.has("text")) {
                setText(msgJSON.getString("text"));
            }

            // The video object must carry video_id. Otherwise a JSONException is thrown, which
            // surfaces as the RuntimeException below.
            if (msgJSON.has("video")) {
                JSONObject videoJSON = msgJSON.getJSONObject("video");
                Video video = Video.createOrUpdate(videoJSON.getString("video_id"), videoJSON);
                setVideo(video);
            }

            // new videos get set to viewed, except during first-time use
            Preferences prefs = Preferences.getInstance();
            // Example: EXISTING_USER false and USER_INVITED true gives isFTUE true, so a new video
            // keeps its earlier viewed state. Any other combination marks it viewed.
            if (newVideo)
            {
                boolean isFTUE = !prefs.getBoolean("EXISTING_USER") &&
                        prefs.getBoolean("USER_INVITED");
                if (!isFTUE)
                {
                    setViewed(true);
                }
            }

            // The keys of the viewers object are compared with the current user's server id. A
            // match marks the message viewed, and the loop stops at the first match.
            if (!isViewed())
            {
                if (msgJSON.has("viewers")) {
                    User user = ModelLibrary.getInstance().getUser();
                    if (user != null) {
                        String uuid = user.getServerUserID();

                        JSONArray viewers = msgJSON.getJSONObject("viewers").names();
                        if (viewers != null) {
                            for (int i = 0; i < viewers.length(); i++) {
                                if (viewers.getString(i).equals(uuid)) {
                                    setViewed(true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Persists through update(), which writes nothing if the message is soft-deleted.
            update();
        }
        catch (JSONException e)
        {
            Log.error("Failed to update message", e);
            // Rethrown unchecked, so a malformed payload stops createOrUpdate instead of leaving a
            // half-merged row silently saved.
            throw new RuntimeException(e);
        }
    }

    public void update(Conversation conversation, JSONObject msgJSON) {
        update(conversation, msgJSON, false);
    }

    @Override
    public int update() {
        return update(false);
    }

    /**
     * Runs the write on CommonDaoManager's queue instead of the calling thread.
     */
    public void updateAsynchronous()
    {
        CommonDaoManager.getInstance().queue(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }


    @Override
    public int delete() {
        // The flag is written with includeDeleted set so that it persists, even though ordinary
        // updates are skipped from now on. The linked video is reloaded and deleted too.
        synchronized (this) {
            Log.debug("message " + getID() + " delete() called, put sent: " + _put);
            _deleted = true;

            update(true);

            Video video = getVideo(ModelGet.QUERY);
            if (video != null) {
                video.delete();
            }
        }

        // Taken after the monitor is released. A put already in progress finishes first, and a put
        // that starts later sees _deleted and refuses.
        synchronized (_putLock) {
            if (_put) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Queues a DELETE that calls deleteCallback on this class by reflection. The
                // method returns 1 while the row still exists locally; it is removed only when the
                // callback runs.
                Request.create(getBaseURL(), RESTRequest.Method.DELETE, null, params, _id, "Message", "deleteCallback");
                ModelLibrary.getInstance().runSyncService(false);
                return 1;
            }

            // The server never got this message, so the row is removed at once.
            return deleteFromLocalDB();
        }
    }

    @SuppressWarnings("UnusedDeclaration") // Reflection
    public void deleteCallback(Integer code, String result) {
        deleteFromLocalDB();
    }

    /**
     * Hard delete that bypasses the soft-delete flag. It returns the number of rows removed, or 0
     * if SQL fails.
     */
    public int deleteFromLocalDB() {
        int result = 0;
        try {
            result = super.delete();
        }
        catch (SQLException sqlException) {
            Log.error("Failed to delete message", sqlException);
        }
        return result;
    }

    /**
     * Sends only if not yet put. On success it stores any client SMS text and broadcasts
     * MESSAGE_POSTED_TO_SERVER with the message id.
     */
    public ErrorCode put() {
        return put(false, new OnMessagePutResultListener() {
            @Override
            public void onMessageResult(Bundle response) {
                checkForClientSms(response);

                Intent intent = new Intent("MESSAGE_POSTED_TO_SERVER");
                intent.putExtra("ID", _id);
                ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intent);
            }
        });
    }

    /**
     * Setting force resends even after an earlier success. The whole exchange, including the
     * callback, runs while _putLock is held, so concurrent sends of one message are serialized.
     */
    public ErrorCode put(boolean force, OnMessagePutResultListener callback) {
        synchronized (_putLock) {
            synchronized (this) {
                if (_deleted) {
                    Log.debug("message " + _id + " put failure due to deleted message");
                    return ErrorCode.CLIENT_ERROR;
                }
            }

            if (force || !_put) {
                // Reloaded fresh, so that its post state and test-bot flag are current.
                Conversation conversation = getConversation(ModelGet.QUERY);
                if (conversation == null) {
                    Log.debug("message " + _id + " put failure due to null conversation");
                    return ErrorCode.CLIENT_ERROR;
                }

                // Test-bot conversations report success without contacting the server and without
                // setting _put.
                if (conversation.isTestBot()) {
                    return ErrorCode.SUCCESS;
                }

                // The conversation must exist on the server before a message can be put into it.
                ErrorCode convoError = conversation.post();
                if (convoError != ErrorCode.SUCCESS) {
                    Log.debug("message " + _id + " put failure due to conversation post failure");
                    return convoError;
                }

                SignedRESTRequest request = new SignedRESTRequest(getBaseURL(), RESTRequest.Method.PUT);

                if (_text != null) {
                    request.addParam("text", _text);
                }

                String videoID = getVideoID();
                if (videoID != null) {
                    request.addParam("video_id", videoID);
                }
                // Always asks the server to return any SMS text the client should send itself.
                request.addParam("client_sms", true);

                Bundle response = request.executeSynchronous();
                if (response == null) {
                    Log.debug("message " + _id + " put failed");
                    return ErrorCode.CLIENT_ERROR;
                }
                // Any status other than 200 leaves _put false, so a later put retries the send.
                int code = response.getInt("CODE");
                if (code != 200) {
                    Log.debug("message " + _id + " put response code: ", code);
                    return ErrorCode.SERVER_ERROR;
                }

                // Set and persisted before the callback, so a failing callback does not cause a
                // resend.
                _put = true;
                update();

                if (callback != null) {
                    callback.onMessageResult(response);
                }
            }
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Does not take _putLock and does not check _put. A null activation code sends the request
     * without the retry parameter; otherwise the code goes as a one-element JSON array.
     */
    public ErrorCode resendInvite(String activationCode) {
        synchronized (this) {
            if (_deleted) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        SignedRESTRequest request = new SignedRESTRequest(getBaseURL() + "/invite-retry", RESTRequest.Method.PUT);
        if (activationCode != null) {
            JSONArray retries = new JSONArray();
            retries.put(activationCode);
            request.addParam("retry", retries);
        }

        Bundle response = request.executeSynchronous();
        if (response == null) {
            Log.debug("message " + _id + " invite retry failed");
            return ErrorCode.CLIENT_ERROR;
        }
        int code = response.getInt("CODE");
        if (code != 200) {
            Log.debug("message " + _id + " invite retry response code: ", code);
            return ErrorCode.SERVER_ERROR;
        }

        return ErrorCode.SUCCESS;
    }

    /**
     * Reads the RESULT JSON. If client_sms has several entries, the last message wins. A parse
     * error is logged and any text read before it is kept. The conversation's invite message is
     * set only if it has none yet.
     */
    final void checkForClientSms(Bundle response) {
        String smsText = null;
        try {
            String responseText = response.getString("RESULT");
            JSONObject responseJSON = new JSONObject(responseText);

            if (responseJSON.has("client_sms")) {
                JSONArray smsList = responseJSON.getJSONArray("client_sms");

                for (int i = 0; i < smsList.length(); i++) {
                    JSONObject smsJSON = smsList.getJSONObject(i);
                    smsText = smsJSON.getString("message");
                }
            }
        }
        catch (JSONException e) {
            Log.error("Failed to parse result of message post", e);
        }

        Conversation conversation = getConversation(ModelGet.QUERY);
        if (conversation != null && smsText != null && conversation.getInviteMessage() == null) {
            conversation.setInviteMessage(smsText);
            conversation.update();
        }
    }

    /**
     * With includeDeleted false, a soft-deleted message is never written. delete passes true so
     * that the deleted flag itself is saved.
     */
    private synchronized int update(boolean includeDeleted) {
        int updated = 0;

        if (includeDeleted || !_deleted) {
            try {
                updated = super.update();
            }
            catch (SQLException e) {
                Log.error("Failed to update message", e);
            }
        }

        return updated;
    }

    /**
     * Returns null both when no row exists and when the query fails.
     */
    public static Message get(String messageID) {
        Message message = null;

        try {
            message = CommonDaoManager.getInstance().getMessageDao().queryForId(messageID);
        }
        catch (SQLException sqlException) {
            Log.error("Failed to get Message", sqlException);
        }

        return message;
    }

    /**
     * Returns only the first match. Several messages can share a video, as getAllByVideoID shows.
     */
    public static Message getByVideoID(String videoID)
    {
        Message message = null;

        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_VIDEO_ID, videoID);
            message = queryBuilder.queryForFirst();
        }
        catch (SQLException sqlException) {
            Log.error("Failed to get message by video", sqlException);
        }

        return message;
    }

    /**
     * Holds the Message class monitor, so two concurrent getOrCreate calls for the same id cannot
     * both find it missing and insert it twice.
     */
    public synchronized static Message getOrCreate(String messageID) {
        Message message = Message.get(messageID);
        if (message == null) {
            message = create(messageID);
        }

        return message;
    }

    /**
     * Newest first. A limit of 0 or less means no limit, and an SQL failure yields an empty list.
     */
    public static List<Message> getAllVideoMessages(long limit)
    {
        List<Message> messages = new ArrayList<Message>();

        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            queryBuilder.where().isNotNull(COLUMN_VIDEO_ID);
            queryBuilder.orderBy(COLUMN_CREATED_AT, false);

            if (limit > 0)
                queryBuilder.limit(limit);

            messages = queryBuilder.query();
        }
        catch (SQLException sqlException) {
            Log.error("Failed to get video messages", sqlException);
        }

        return messages;
    }

    public static List<Message> getAllVideoMessages()
    {
        return Message.getAllVideoMessages(0);
    }

    /**
     * Returns an empty list when nothing matches or the query fails.
     */
    public static List<Message> getAllByVideoID(String videoID)
    {
        List<Message> messages = new ArrayList<Message>();

        try {
            QueryBuilder<Message, String> queryBuilder =
                    CommonDaoManager.getInstance().getMessageDao().queryBuilder();

            queryBuilder.where().eq(COLUMN_VIDEO_ID, videoID);

            messages = queryBuilder.query();
        }
        catch (SQLException sqlException) {
            Log.error("Failed to get video messages", sqlException);
        }

        return messages;
    }

    /**
     * With isMine and no current user, it returns 0 without querying. Example: isMine false,
     * VIDEO, NOT_VIEWED, and current user id 5 counts rows with creator != 5 AND video not null
     * AND viewed = false, which also include soft-deleted rows.
     */
    public static long getCount(boolean isMine,
                                MessageKind msgKind,
                                ViewedStatus status)
    {
        long count = 0;

        User user = ModelLibrary.getInstance().getUser();

        if (!isMine || user != null)
        {
            try {
                QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().
                        getMessageDao().queryBuilder();

                Where<Message, String> where = queryBuilder.where();

                if (isMine) {
                    where.eq(Message.COLUMN_CREATOR_ID, user.getID());
                }
                else if (user != null) {
                    where.ne(Message.COLUMN_CREATOR_ID, user.getID());
                }
                else {
                    where.ne(Message.COLUMN_CREATOR_ID, -1);
                }

                // Each and() joins the next condition to those already added, so the filters
                // accumulate in order.
                if (msgKind != MessageKind.ALL)
                {
                    where.and();

                    if (msgKind == MessageKind.VIDEO) {
                        where.isNotNull(Message.COLUMN_VIDEO_ID);
                    }
                    else {
                        where.isNull(Message.COLUMN_VIDEO_ID);
                    }
                }

                if (status != ViewedStatus.ALL)
                {
                    where.and();

                    if (status == ViewedStatus.VIEWED)
                        where.eq(COLUMN_VIEWED, true);
                    else
                        where.eq(COLUMN_VIEWED, false);
                }

                Preferences prefs = Preferences.getInstance();

                // Only a positive stored id is excluded, so the -1 default adds no condition.
                int testBotConvoId = prefs.getInteger("TEST_BOT_CONVERSATION_ID", -1);
                if (testBotConvoId > 0)
                {
                    where.and();
                    where.ne(Message.COLUMN_CONVERSATION_ID, testBotConvoId);
                }

                count = queryBuilder.countOf();
            }
            catch (SQLException sqlException) {
                Log.error("Failed to get video messages", sqlException);
            }
        }

        return count;
    }

    /**
     * Counts every row, including soft-deleted ones, with no filter.
     */
    public static long getCount() {
        long count = 0;
        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            count = queryBuilder.countOf();
        }
        catch (SQLException sqlException) {
            Log.error("Failed to get count of conversations", sqlException);
        }

        return count;
    }

    /**
     * Returns the instance re-read from the database, or null if the insert failed.
     */
    public static Message create(Conversation conversation, User creator, String text) {
        Message message = create(new Message(conversation, creator, text));
        return message;
    }

    public static Message create(Conversation conversation, User creator, String text, Video video) {
        Message message = create(new Message(conversation, creator, text, video));

        // touch the conversation so that it updates its modified date
        if (conversation != null) {
            conversation.setModifiedAt(System.currentTimeMillis());
            conversation.updateAsynchronous();
        }
        return message;
    }

    /**
     * The JSON is merged even into a freshly inserted row, so every field comes from the payload.
     */
    public static Message createOrUpdate(String messageID, Conversation conversation, JSONObject msgJSON, boolean newVideo) {
        Message message = getOrCreate(messageID);
        message.update(conversation, msgJSON, newVideo);
        return message;
    }

    public static Message createOrUpdate(String messageID, Conversation conversation, JSONObject msgJSON) {
        Message message = getOrCreate(messageID);
        message.update(conversation, msgJSON);
        return message;
    }

    /**
     * Unviewed video messages only. Text-only messages are never counted, and neither the
     * soft-delete flag nor the creator is checked.
     */
    public static long getUnreadMessageCount()
    {
        long unreadCount = 0;

        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance()
                    .getMessageDao().queryBuilder();

            Where<Message, String> where = queryBuilder.where();

            where.eq(COLUMN_VIEWED, false).and().isNotNull(COLUMN_VIDEO_ID);

            unreadCount = queryBuilder.countOf();
        }
        catch (SQLException sqlEx) {
            Log.warn("Failed to query the total number of new messages");
        }

        return unreadCount;
    }

    /**
     * Oldest first, and it also requires a creator. Unlike the other list queries, it returns null
     * rather than an empty list when SQL fails.
     */
    public static List<Message> getUnreadMessages()
    {
        List<Message> unReadMessages = null;

        try {
            QueryBuilder<Message, String> queryBuilder = CommonDaoManager.getInstance().
                    getMessageDao().queryBuilder();

            queryBuilder.orderBy(COLUMN_CREATED_AT, true);

            Where<Message, String> where = queryBuilder.where();

            where.eq(COLUMN_VIEWED, false).and().isNotNull(COLUMN_VIDEO_ID).and().
                    isNotNull(COLUMN_CREATOR_ID);


            unReadMessages = queryBuilder.query();
        }
        catch (SQLException sqlEx) {
            Log.warn("Failed to query the new messages");
        }

        return unReadMessages;
    }

    /**
     * A bulk delete that bypasses the soft-delete flag and the server. Videos left without any
     * message are cleaned up afterwards.
     */
    public 	static void clearMessages(Conversation conversation)
    {
        try {
            DeleteBuilder<Message, String> deleteBuilder = CommonDaoManager.getInstance().
                    getMessageDao().deleteBuilder();
            deleteBuilder.where().eq(Message.COLUMN_CONVERSATION_ID, conversation.getID());
            deleteBuilder.delete();

            Video.clearOrphanedVideos();
        }
        catch (SQLException sqlEx) {
            Log.error("Failed to remove messages from a conversation", sqlEx);
        }
    }

    private static Message create(String messageID) {
        return create(new Message(messageID));
    }

    /**
     * The DAO is attached because the object came from a constructor, not from ORMLite. After the
     * insert the row is re-read, so the caller gets a different instance from the argument.
     */
    private static Message create(Message message) {
        Message msg = null;

        try {
            message.setDao(CommonDaoManager.getInstance().getMessageDao());
            message.create();
            msg = Message.get(message.getID());
        }
        catch (SQLException sqlException) {
            Log.error("Failed to create message", sqlException);
        }

        return msg;
    }

    /**
     * Identity is the id alone, so separately loaded copies of one row compare equal and hash
     * alike.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof Message) ?
                (((Message) object).getID().equals(getID())) :
                false;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }
}
