/*
 * Persists a chat conversation as an ORMLite row and keeps it in step with the server's
 * conversations API. Server JSON arrives from the paged syncAll loop, a single-conversation fetch
 * or a post() reply. It flows through update(JSONObject, boolean), which changes fields, member
 * links and messages, saves the row and broadcasts an Intent naming the change. Local changes go
 * out through post(), postIconID() and delete(). Icon transfer is tracked by two state enums whose
 * COMPLETE transitions wake threads blocked in the wait methods, and the member list is cached
 * until a membership change clears it.
 */
package co.prisator.marcopolo.backend.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.R;
import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.logging.Analytics;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.tasks.IconDownloadTaskChain;
import co.prisator.marcopolo.backend.tasks.IconUploadTaskChain;
import co.prisator.marcopolo.backend.utils.FileUtils;
import co.prisator.marcopolo.backend.utils.ImageUtils;
import co.prisator.marcopolo.backend.utils.NetworkUtils;
import co.prisator.marcopolo.backend.utils.Preferences;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows loaded by the DAO or produced by create() have a DAO attached, which the inherited
 * BaseDaoEnabled update() and create() need before they can write.
 */
public class Conversation extends BaseDaoEnabled<Conversation, Integer> {
    /**
     * Column names used in the ORMLite queries below; each equals the annotated field's name,
     * since the fields declare no columnName.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CREATED_AT = "_createdAt";
    public static final String COLUMN_MODIFIED_AT = "_modifiedAt";
    public static final String COLUMN_SERVER_CONVERSATION_ID = "_serverConversationID";
    public static final String COLUMN_POSTED = "_posted";
    public static final String COLUMN_DELETED = "_deleted";
    public static final String COLUMN_HIDDEN = "_hidden";
    public static final String COLUMN_UNREAD = "_unread";
    public static final String COLUMN_ICON_UPLOAD_STATE = "_iconUploadState";
    public static final String COLUMN_ICON_DOWNLOAD_STATE = "_iconDownloadState";
    public static final String COLUMN_INVITE_MESSAGE = "_inviteMessage";

    /**
     * Upload progress of the conversation icon: NO_ICON when _iconID is null, READY when an icon
     * ID is set but not finished, COMPLETE once setIconUploadState(COMPLETE) wakes
     * waitForIconUploadComplete().
     */
    public enum IconUploadState {
        NO_ICON,
        READY,
        COMPLETE
    }

    /**
     * Download progress of the icon, with the same meanings as the upload states; setIconID() and
     * both constructors reset it through resetIconDownload().
     */
    public enum IconDownloadState {
        NO_ICON,
        READY,
        COMPLETE
    }

    private static final Logger Log = LoggerFactory.getLogger(Conversation.class);

    /**
     * Number of most recent video messages flagged for proactive thumbnail or video download after
     * a sync.
     */
    private static final int PROACTIVE_DOWNLOAD_LIMIT = 5;
    /**
     * Suffix appended to the icon ID before FileUtils turns it into a local filename.
     */
    private static final String ICON_EXTENSION = ".gif";

    /**
     * Local primary key filled in by the database on insert; separate from _serverConversationID,
     * which is null for a conversation created locally until the server assigns one.
     */
    @DatabaseField(generatedId = true) private int _id;
    @DatabaseField private volatile String _serverConversationID;
    /**
     * True once the server knows the conversation, either because it was built from a server ID or
     * after a successful post(); post() skips its request while this is set, unless forced.
     */
    @DatabaseField private volatile boolean _posted;
    /**
     * Soft-delete flag: the row stays, but update(false) refuses to save while it is set, so only
     * the save inside delete() writes it.
     */
    @DatabaseField private volatile boolean _deleted;
    /**
     * Set when any member is unregistered, either by update() from server members or by
     * getOrCreateConversationWithUsers().
     */
    @DatabaseField private volatile boolean _hidden;
    @DatabaseField private volatile String _iconID;
    @DatabaseField private volatile String _title;
    @DatabaseField private volatile String _inviteMessage;
    /**
     * Both timestamps are in milliseconds; server values arrive in seconds and are multiplied by
     * 1000 in update().
     */
    @DatabaseField private volatile long _createdAt;
    @DatabaseField private volatile long _modifiedAt;
    @DatabaseField private volatile boolean _unread;
    /**
     * Package-private, unlike the other persisted fields; in this class it is written only from
     * the server's group flag.
     */
    @DatabaseField volatile boolean _group;
    @DatabaseField private volatile IconUploadState _iconUploadState;
    @DatabaseField private volatile IconDownloadState _iconDownloadState;
    /**
     * Task chains are created on first queue, kept for later queue and cancel calls, and not
     * persisted.
     */
    private volatile IconUploadTaskChain _iconUploadTaskChain;
    private volatile IconDownloadTaskChain _iconDownloadTaskChain;

    /**
     * Serializes post(), update(JSONObject, boolean) and the server DELETE in delete(), so a
     * server update cannot interleave with a post in progress.
     */
    private final Object _postLock = new Object();
    /**
     * Monitors used only by the icon state setters and wait methods, so these waits and
     * notifications do not contend with the synchronized instance methods.
     */
    private final Object _iconUploadCompleteLock = new Object();
    private final Object _iconDownloadCompleteLock = new Object();

    /**
     * Filled lazily by getUsers() and reset to null by clearUsersCache(); both access it under the
     * object's monitor.
     */
    private List<User> _usersCache;

    /**
     * Used by createEmpty() and, as the no-argument constructor, by ORMLite when loading rows,
     * where loaded column values replace these defaults. A new conversation starts hidden and
     * unposted, and because _iconID is still null the download state starts as NO_ICON.
     */
    private Conversation() {
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        _modifiedAt = _createdAt;
        _hidden = true;

        resetIconDownload();
    }

    /**
     * For a conversation first seen from the server: _posted starts true, so post() will not send
     * a create request for it unless forceUpdate is passed.
     */
    private Conversation(String serverConversationID) {
        _serverConversationID = serverConversationID;
        _createdAt = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        _modifiedAt = _createdAt;
        _posted = true;
        _hidden = true;

        resetIconDownload();
    }

    public int getID() {
        return _id;
    }

    public String getServerConversationID() {
        return _serverConversationID;
    }

    public void setServerConversationID(String serverConversationID) {
        _serverConversationID = serverConversationID;
    }

    public String getIconID() {
        return _iconID;
    }

    /**
     * Changing the icon ID restarts the download state: READY for a non-null ID, NO_ICON for null.
     */
    public void setIconID(String iconID) {
        _iconID = iconID;
        resetIconDownload();
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getInviteMessage() {
        return _inviteMessage;
    }

    public void setInviteMessage(String inviteMessage) {
        _inviteMessage = inviteMessage;
    }

    public IconUploadState getIconUploadState() {
        return _iconUploadState;
    }

    /**
     * The write happens while holding _iconUploadCompleteLock, so waitForIconUploadComplete()
     * cannot miss it between its check and its wait; only COMPLETE triggers notifyAll.
     */
    public void setIconUploadState(IconUploadState iconUploadState) {
        synchronized (_iconUploadCompleteLock) {
            _iconUploadState = iconUploadState;
            if (iconUploadState == IconUploadState.COMPLETE) {
                _iconUploadCompleteLock.notifyAll();
            }
        }
    }

    public IconDownloadState getIconDownloadState() {
        return _iconDownloadState;
    }

    /**
     * Same pattern as the upload setter, waking waitForIconDownloadComplete() on COMPLETE.
     */
    public void setIconDownloadState(IconDownloadState iconDownloadState) {
        synchronized (_iconDownloadCompleteLock) {
            _iconDownloadState = iconDownloadState;
            if (iconDownloadState == IconDownloadState.COMPLETE) {
                _iconDownloadCompleteLock.notifyAll();
            }
        }
    }

    public long getCreatedAt() {
        return _createdAt;
    }

    public long getModifiedAt() {
        return _modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        _modifiedAt = modifiedAt;
    }

    public boolean isUnread() {
        return _unread;
    }

    public void setUnread(boolean unread) {
        _unread = unread;
    }

    public boolean isGroup() {
        return _group;
    }

    public boolean isPosted() {
        return _posted;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    /**
     * Endpoint for this conversation built from the server ID; postIconID() posts to it and
     * delete() appends "/me" for its DELETE.
     */
    public String getBaseURL() {
        return ModelLibrary.getInstance().getAPIURL() + "conversations/" + getServerConversationID();
    }

    /**
     * Icon download URL; the stored API token is passed as the api_token query parameter.
     */
    public String getIconURL() {
        String apiToken = Preferences.getInstance().getString("API_TOKEN");
        return ModelLibrary.getInstance().getAPIURL() + "images/" + _iconID + "?api_token=" + apiToken;
    }

    public String getIconFilename() {
        return FileUtils.getFilenameFromKey(getIconID() + ICON_EXTENSION);
    }

    /**
     * Absolute path of the icon file inside the library's files directory, named by
     * getIconFilename().
     */
    public String getIconPath() {
        return ModelLibrary.getInstance().getFilesDir() + File.separator + getIconFilename();
    }

    /**
     * READY when an icon ID is set, otherwise NO_ICON; the state is written through
     * setIconUploadState, so the waiting rules of that setter apply.
     */
    public synchronized void resetIconUpload() {
        if (_iconID != null) {
            setIconUploadState(IconUploadState.READY);
        } else {
            setIconUploadState(IconUploadState.NO_ICON);
        }
    }

    public synchronized void resetIconDownload() {
        if (_iconID != null) {
            setIconDownloadState(IconDownloadState.READY);
        } else {
            setIconDownloadState(IconDownloadState.NO_ICON);
        }
    }

    /**
     * Queues an upload only when IconUploadTaskChain.isQueueable accepts this conversation; the
     * chain is built once and reused, so repeated calls queue on the same chain.
     */
    public synchronized void queueIconUploadTask() {
        if (IconUploadTaskChain.isQueueable(this)) {
            if (_iconUploadTaskChain == null) {
                _iconUploadTaskChain = new IconUploadTaskChain(this);
            }

            _iconUploadTaskChain.queueTask();
        }
    }

    public synchronized void queueIconDownloadTask() {
        if (IconDownloadTaskChain.isQueueable(this)) {
            if (_iconDownloadTaskChain == null) {
                _iconDownloadTaskChain = new IconDownloadTaskChain(this);
            }

            _iconDownloadTaskChain.queueTask();
        }
    }

    /**
     * Cancels whichever chains have been created; a chain that was never built is skipped.
     */
    public synchronized void cancelAllTasks() {
        if (_iconUploadTaskChain != null) {
            _iconUploadTaskChain.cancelTask();
        }
        if (_iconDownloadTaskChain != null) {
            _iconDownloadTaskChain.cancelTask();
        }
    }

    /**
     * Re-queues unfinished icon work found in the database: uploads oldest first by creation time,
     * downloads newest first, skipping rows whose state is COMPLETE or NO_ICON. A query failure is
     * logged and ends the method, so an error in the upload query also skips the downloads.
     */
    public static void queueTasks() {
        try {
            Dao<Conversation, Integer> conversationDao = CommonDaoManager.getInstance().getConversationDao();

            QueryBuilder<Conversation, Integer> builder = conversationDao.queryBuilder();
            builder.where().ne(Conversation.COLUMN_ICON_UPLOAD_STATE, IconUploadState.COMPLETE).and().ne(Conversation.COLUMN_ICON_UPLOAD_STATE, IconUploadState.NO_ICON);
            builder.orderBy(Conversation.COLUMN_CREATED_AT, true);
            List<Conversation> conversations = builder.query();
            for (Conversation conversation : conversations) {
                conversation.queueIconUploadTask();
            }

            // A fresh builder is needed because the first one already carries the upload
            // conditions.
            builder = conversationDao.queryBuilder();
            builder.where().ne(Conversation.COLUMN_ICON_DOWNLOAD_STATE, IconDownloadState.COMPLETE).and().ne(Conversation.COLUMN_ICON_DOWNLOAD_STATE, IconDownloadState.NO_ICON);
            builder.orderBy(Conversation.COLUMN_CREATED_AT, false);
            conversations = builder.query();
            for (Conversation conversation : conversations) {
                conversation.queueIconDownloadTask();
            }
        } catch (SQLException e) {
            Log.error("Failed to queue tasks", e);
        }
    }

    public List<Message> getMessages() {
        return getMessages(false, true);
    }

    public List<Message> getMessages(int maxResults) {
        return getMessages(false, true, maxResults);
    }

    public List<Message> getMessages(boolean videoOnly, boolean ascending) {
        return getMessages(videoOnly, ascending, -1);
    }

    /**
     * Non-deleted messages of this conversation ordered by _createdAt. videoOnly adds a non-null
     * _video_id test, and maxResults of zero or less means no limit, which is why the two-argument
     * overload passes -1. A query failure yields an empty list, never null.
     */
    public List<Message> getMessages(boolean videoOnly, boolean ascending, long maxResults) {
        List<Message> messages = null;

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            // where.and(a, b) joins the two clauses built on this same Where into conversation =
            // _id AND not deleted; the optional video test is then chained after it.
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false));
            if (videoOnly) {
                where.and().isNotNull("_video_id");
            }
            builder.orderBy("_createdAt", ascending);
            if (maxResults > 0) {
                builder.limit(maxResults);
            }
            messages = builder.query();
        } catch (SQLException e) {
            Log.error("Unable to get messanges referencing conversation", e);
        }

        if (messages == null) {
            messages = new LinkedList<>();
        }

        return messages;
    }

    /**
     * Unviewed, non-deleted event messages of this conversation, oldest first; an empty list on
     * error.
     */
    public List<Message> getUnreadEvents() {
        List<Message> messages = null;

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false),
                    where.isNotNull("_event"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", true);
            messages = builder.query();
        } catch (SQLException e) {
            Log.error("Unable to get event messanges referencing conversation", e);
        }

        if (messages == null) {
            messages = new LinkedList<>();
        }

        return messages;
    }

    /**
     * Newest unviewed, non-deleted video message across all conversations, or null when there is
     * none or the query fails.
     */
    public static Message getMostRecentOfAllUnreadMessages() {
        Message message = null;

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", false);
            message = builder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Unable to get event messanges referencing conversation", e);
        }

        return message;
    }

    /**
     * Same as the static variant but limited to this conversation's _id.
     */
    public Message getMostRecentUnreadMessage() {
        Message message = null;

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false),
                    where.isNotNull("_video_id"),
                    where.eq("_viewed", false));
            builder.orderBy("_createdAt", false);
            message = builder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Unable to get event messanges referencing conversation", e);
        }

        return message;
    }

    /**
     * Counts non-deleted messages; a query failure also gives 0, so callers cannot tell an error
     * from an empty conversation.
     */
    public long getMessagesCount() {
        long count = 0;

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false));
            count = builder.countOf();
        } catch (SQLException e) {
            Log.error("Unable to get messanges referencing conversation", e);
        }

        return count;
    }

    /**
     * True when at least one non-deleted message here was created by the current user; a query
     * error counts as false.
     */
    public boolean hasMessagesFromMe() {
        long count = 0;
        int currentUserID = ModelLibrary.getInstance().getUser().getID();

        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            QueryBuilder<Message, String> builder = messageDao.queryBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false),
                    where.eq("_creator_id", currentUserID));
            count = builder.countOf();
        } catch (SQLException e) {
            Log.error("Unable to count messages from me for conversation " + _id, e);
        }

        return count > 0;
    }

    /**
     * Text messages are those with a null _video_id; one UPDATE statement sets _viewed on all of
     * them without loading any rows.
     */
    public void markAllTextMessagesViewed() {
        try {
            Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
            UpdateBuilder<Message, String> builder = messageDao.updateBuilder();
            Where<Message, String> where = builder.where();
            where.and(
                    where.eq("_conversation_id", _id),
                    where.eq("_deleted", false),
                    where.isNull("_video_id"));
            builder.updateColumnValue("_viewed", true);
            builder.update();
        } catch (SQLException e) {
            Log.error("Unable to mark all text messages viewed", e);
        }
    }

    /**
     * Returns the cached list itself, not a copy, so changing it alters what later calls return
     * until the cache is cleared.
     */
    synchronized public List<User> getUsers() {
        if (_usersCache == null) {
            _usersCache = ConversationUser.getUsers(this);
        }

        return _usersCache;
    }

    synchronized private void clearUsersCache() {
        _usersCache = null;
    }

    /**
     * A new list with the other members first and the current user last; update() and getByUser()
     * use it where the complete member set is needed.
     */
    public List<User> getUsersIncludingCurrent() {
        List<User> conversationUsers = new ArrayList<>();
        conversationUsers.addAll(getUsers());
        conversationUsers.add(ModelLibrary.getInstance().getUser());
        return conversationUsers;
    }

    /**
     * Counts unviewed video messages in this conversation; a query failure logs a warning and
     * gives 0.
     */
    public long getUnreadMessageCount() {
        long count = 0;
        try {
            QueryBuilder<Message, String> builder = CommonDaoManager.getInstance().getMessageDao().queryBuilder();
            builder.where().eq("_conversation_id", _id).and().eq("_viewed", false).and().isNotNull("_video_id");
            count = builder.countOf();
        } catch (SQLException e) {
            Log.warn("Failed to query the total number of new messages");
        }

        return count;
    }

    /**
     * Display name, chosen in this order: a special name for the test bot or an empty member list,
     * then the title with a member count that includes the current user, then the single member's
     * full name, then short names. Example: title "Trip" with 3 other members gives "Trip (4)";
     * members A, B, C, D with no title give "A, B (+2)"; just A and B give "A, B".
     */
    public String buildUserNames(Context context) {
        List<User> conversationUsers = getUsers();
        StringBuffer stringBuffer;

        String specialName = resolveSpecialName(context, conversationUsers);
        if (specialName != null) {
            return specialName;
        }

        if (getTitle() != null) {
            return getTitle() + " (" + (conversationUsers.size() + 1) + ")";
        } else if (conversationUsers.size() == 1) {
            return conversationUsers.get(0).getFullName();
        } else {
            //if there are more than 2 users, will display first 2's short names and "more" count:
            stringBuffer = new StringBuffer();
            // The iterator caps the output at two names; the third hasNext() only decides whether
            // the remaining count, size minus 2, is appended.
            Iterator<User> itr = conversationUsers.iterator();
            if (itr.hasNext())
                stringBuffer.append(itr.next().getShortName());
            if (itr.hasNext())
                stringBuffer.append(", ").append(itr.next().getShortName());
            if (itr.hasNext())
                stringBuffer.append(" (+").append(conversationUsers.size() - 2).append(")");
            return stringBuffer.toString();
        }
    }

    /**
     * Returns null when neither special case applies, letting buildUserNames fall through; the
     * literal fallback strings cover a null Context.
     */
    private String resolveSpecialName(Context appContext, List<User> conversationUsers) {
        String specialName = null;
        if (isTestBot()) {
            if (appContext == null) {
                Log.warn("Unable to resolve special name with null context");
                specialName = "** test bot";
            } else {
                specialName = appContext.getString(R.string.adapter_conversations_list_test_bot_name);
            }
        } else if (conversationUsers.size() == 0) {
            if (appContext == null) {
                Log.warn("Unable to resolve special name with null context");
                specialName = "** just you";
            } else {
                specialName = appContext.getString(R.string.adapter_conversations_list_just_you_name);
            }
        }

        return specialName;
    }

    /**
     * Each member as short name then phone in parentheses, every entry followed by a space, so the
     * result ends with a trailing space.
     */
    public String buildFullUserString() {
        StringBuffer names = new StringBuffer();
        for (User conversationUser : getUsers()) {
            names.append(conversationUser.getShortName()).append(" (").append(conversationUser.getPhone()).append(") ");
        }

        return names.toString();
    }

    /**
     * Compares the local _id, not the server ID, with the stored TEST_BOT_CONVERSATION_ID
     * preference (default -1); a conversation without a server ID never counts as the test bot.
     */
    public boolean isTestBot() {
        return _serverConversationID != null && _id == Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1);
    }

    /**
     * False for the test bot or a conversation with no other members; otherwise true as soon as
     * one member is unregistered.
     */
    public boolean anyRecipientsUnregistered() {
        boolean anyUnregistered = false;
        if (!isTestBot() && getUsers().size() != 0) {
            for (User conversationUser : getUsers()) {
                if (!conversationUser.isRegistered()) {
                    anyUnregistered = true;
                    break;
                }
            }
        }

        return anyUnregistered;
    }

    /**
     * Every member whose isRegistered() is false, in getUsers() order; no test-bot exception is
     * made here.
     */
    public List<User> unregisteredRecipients() {
        List<User> recipients = new LinkedList<>();

        for (User user : getUsers()) {
            if (!user.isRegistered()) {
                recipients.add(user);
            }
        }

        return recipients;
    }

    /**
     * Applies one server JSON conversation object; every key is optional, and only keys present
     * change state. The inSync flag changes who gets marked unread, whether thumbnails are
     * scheduled and whether badges are updated. A JSONException can arrive after earlier steps
     * have already changed fields or stored messages, and it is rethrown unchecked.
     */
    public void update(JSONObject jsonData, boolean inSync) {
        // _postLock before this, as in post(): a leave event of the current user ends in delete(), which takes _postLock
        synchronized (_postLock) {
            synchronized (this) {
                String addedMessageID = null;

                ModelLibrary modelLibrary = ModelLibrary.getInstance();
                try {
                    boolean messageSelected = false;

                    if (jsonData.has("conversation_id")) {
                        _serverConversationID = jsonData.getString("conversation_id");
                    }
                    if (jsonData.has("icon_id")) {
                        // Goes through setIconID so the download state resets for the new ID.
                        setIconID(jsonData.getString("icon_id"));
                    }
                    if (jsonData.has("title")) {
                        _title = jsonData.getString("title");
                    }
                    if (jsonData.has("group")) {
                        _group = jsonData.getBoolean("group");
                    }
                    // Member sync compares the two sides as sets, with the current user included
                    // on the old side through getUsersIncludingCurrent(). getUserList drops
                    // members without a phone, so such entries count as absent from the new set.
                    if (jsonData.has("members")) {
                        List<User> newUsers = getUserList(jsonData);
                        List<User> oldUsers = getUsersIncludingCurrent();
                        final Set<User> newUserSet = new HashSet<>(newUsers);
                        final Set<User> oldUserSet = new HashSet<>(oldUsers);

                        // The conversation is hidden when any listed member is unregistered; an
                        // empty member list makes it visible. This is recomputed whenever members
                        // are present, even if the set is unchanged.
                        boolean isHidden = false;
                        for (User user : newUsers) {
                            isHidden |= !user.isRegistered();
                        }
                        _hidden = isHidden;

                        // Only a real change in the member set touches the join rows, clears the
                        // cache and broadcasts CONVERSATION_UPDATED; an identical set skips all of
                        // it.
                        if (!oldUserSet.equals(newUserSet)) {
                            for (final User user : newUserSet) {
                                if (!oldUserSet.contains(user)) {
                                    addUser(user);
                                    String registeredDescription = user.isRegistered() ? "registered" : "unregistered";
                                    Log.trace("Added " + registeredDescription + " user: " + user.getServerUserID() + " " + user.getPhone() + " to: " + _serverConversationID);
                                }
                            }
                            for (final User user : oldUserSet) {
                                if (!newUserSet.contains(user)) {
                                    removeUser(user);
                                    Log.trace("Removed user: " + user.getServerUserID() + " " + user.getPhone() + " from: " + _serverConversationID);
                                }
                            }

                            // Ensures the next getUsers() reloads from the join rows after all the
                            // additions and removals.
                            clearUsersCache();

                            Intent intentUpdate = new Intent("co.prisator.marcopolo.models.CONVERSATION_UPDATED");
                            intentUpdate.putExtra("ID", _id);
                            modelLibrary.getModelBroadcastManager().sendBroadcast(intentUpdate);
                        }
                    }
                    // A deleted group conversation ignores everything from here on, including
                    // timestamps and the final save. A deleted one-on-one conversation is revived
                    // first: saved, now that the _deleted check passes, and announced as updated
                    // before its messages are applied.
                    if (jsonData.has("messages")) {
                        if (_deleted) {
                            if (_group) {
                                return;
                            }

                            _deleted = false;

                            update();

                            Intent intentUpdate = new Intent("co.prisator.marcopolo.models.CONVERSATION_UPDATED");
                            intentUpdate.putExtra("ID", _id);
                            ModelLibrary.getInstance().getModelBroadcastManager().sendBroadcast(intentUpdate);
                        }

                        JSONObject messagesHeader = jsonData.getJSONObject("messages");
                        JSONArray jsonMessages = messagesHeader.getJSONArray("entries");
                        int count = jsonMessages.length();
                        // Each entry is either a deletion marker, which removes a locally known
                        // message, or a message that is updated in place when known and created
                        // otherwise.
                        for (int i = 0; i < count; ++i) {
                            JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                            if (jsonMessage.optBoolean("deleted", false)) {
                                Message message = Message.get(jsonMessage.getString("message_id"));
                                if (message != null) {
                                    message.deleteFromLocalDB();
                                }
                            } else {
                                Message message;
                                String messageID = jsonMessage.getString("message_id");
                                message = Message.get(messageID);
                                if (message != null) {
                                    message.update(this, jsonMessage, inSync);
                                } else {
                                    // addedMessageID ends up set only when exactly one new message
                                    // ID appears in this batch: the first sets it, any later one
                                    // clears it, and it stays cleared. Example: new IDs m1 then m2
                                    // give null, so CONVERSATION_UPDATED is sent instead of
                                    // CONVERSATION_ADDED_MESSAGE. An unrecognized event counts
                                    // here even though it is skipped just below.
                                    if (!messageSelected) {
                                        addedMessageID = messageID;
                                        messageSelected = true;
                                    } else {
                                        addedMessageID = null;
                                    }

                                    // Events whose type Message.getEventType does not recognize
                                    // are skipped and never stored.
                                    if (jsonMessage.has("event")) {
                                        String eventType = jsonMessage.getString("event");
                                        if (Message.getEventType(eventType) == null) {
                                            Log.warn("Skipping sync of unrecognized event of type " + eventType);
                                            continue;
                                        }
                                    }

                                    message = Message.createOrUpdate(messageID, this, jsonMessage, inSync);

                                    // The creator is read with ModelGet.CACHED; a null creator
                                    // counts as someone else, so the message can mark the
                                    // conversation unread.
                                    boolean messageCreatedByCurrentUser = false;
                                    User creator = message.getCreator(ModelGet.CACHED);
                                    if (creator != null && creator.isCurrentUser()) {
                                        messageCreatedByCurrentUser = true;
                                    }

                                    // With inSync, a message from someone else marks the
                                    // conversation unread only when USER_INVITED is set and
                                    // EXISTING_USER is not; without it, any message from someone
                                    // else does. Messages from the current user never change the
                                    // flag.
                                    if (inSync) {
                                        if (!messageCreatedByCurrentUser &&
                                                Preferences.getInstance().getBoolean("USER_INVITED") &&
                                                !Preferences.getInstance().getBoolean("EXISTING_USER")) {
                                            setUnread(true);
                                        }
                                    } else {
                                        if (!messageCreatedByCurrentUser) {
                                            setUnread(true);
                                        }
                                    }

                                    // The current user's own leave event removes the conversation
                                    // locally. delete() re-enters _postLock and this monitor,
                                    // which this thread already holds, and this method then
                                    // returns without applying later entries, timestamps or the
                                    // final save. The removal alert is queued only for group
                                    // conversations.
                                    if (message.getEvent() == Message.Event.USER_LEAVE && messageCreatedByCurrentUser) {
                                        delete();

                                        if (isGroup()) {
                                            //only show it for group chat-rooms
                                            Context applicationContext = MainApplication.getInstance().getApplicationContext();
                                            String title = applicationContext.getString(R.string.removed_from_conversation_alert, buildUserNames(applicationContext));
                                            MainApplication.getInstance().addStartupAlert(title);
                                        }

                                        Intent intentDelete = new Intent("co.prisator.marcopolo.models.CONVERSATION_DELETED");
                                        intentDelete.putExtra("ID", _id);
                                        modelLibrary.getModelBroadcastManager().sendBroadcast(intentDelete);
                                        if (!inSync) {
                                            ModelLibrary.getInstance().updateAllRemoteBadges();
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Server times are in seconds; multiplying by 1000 matches the local
                    // milliseconds, so 12 becomes 12000.
                    if (jsonData.has("created_at")) {
                        _createdAt = jsonData.getLong("created_at") * 1000;
                    }
                    if (jsonData.has("modified_at")) {
                        _modifiedAt = jsonData.getLong("modified_at") * 1000;
                    }

                    // Saves the row, unless the conversation is deleted, as for a deleted group
                    // whose payload had no messages key.
                    update();

                    // Exactly one new message produces CONVERSATION_ADDED_MESSAGE with its ID;
                    // every other case, including a payload with no messages, produces
                    // CONVERSATION_UPDATED.
                    if (addedMessageID != null) {
                        Intent intentUpdate = new Intent("co.prisator.marcopolo.models.CONVERSATION_ADDED_MESSAGE");
                        intentUpdate.putExtra("ID", _id);
                        intentUpdate.putExtra("MESSAGE_ID", addedMessageID);
                        modelLibrary.getModelBroadcastManager().sendBroadcast(intentUpdate);
                    } else {
                        Intent intentUpdate = new Intent("co.prisator.marcopolo.models.CONVERSATION_UPDATED");
                        intentUpdate.putExtra("ID", _id);
                        modelLibrary.getModelBroadcastManager().sendBroadcast(intentUpdate);
                    }

                    // Without inSync, remote badges are updated after every call; with inSync, the
                    // newest PROACTIVE_DOWNLOAD_LIMIT video messages are flagged for thumbnail
                    // download instead.
                    if (!inSync) {
                        ModelLibrary.getInstance().updateAllRemoteBadges();
                    }

                    if (inSync) {
                        // proactively schedule thumbnail downloads for the most recent video messages
                        List<Message> messages = getMessages(true, false, PROACTIVE_DOWNLOAD_LIMIT);
                        for (Message message : messages) {
                            Video video = message.getVideo(ModelGet.QUERY);
                            if (video != null) {
                                // A Video row is saved only when its flag actually changed, so
                                // already-flagged videos cost no write.
                                boolean updateVideo = false;
                                if (!video.isReadyForThumbDownload()) {
                                    Log.trace("Downloads: scheduling " + video.getID() + " for thumb download");
                                    video.setReadyForThumbDownload(true);
                                    updateVideo = true;
                                }
                                if (updateVideo) {
                                    video.update();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Rethrown unchecked, so it propagates out of syncAll as well, which catches
                    // only JSONException, skipping that method's final broadcast.
                    Log.error("Failed to update conversation", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Variant without inSync: any new message from someone else marks the conversation unread, and
     * badges are updated.
     */
    public void update(JSONObject jsonData) {
        update(jsonData, false);
    }

    /**
     * The inherited update() is routed through update(false), so ordinary callers never save a
     * deleted conversation.
     */
    @Override
    public int update() {
        return update(false);
    }

    /**
     * Saves through the CommonDaoManager queue instead of on the calling thread; createMessage and
     * getOrCreateConversationWithUsers use it.
     */
    public void updateAsynchronous() {
        ConversationUpdateRunnable saveConversationTask = new ConversationUpdateRunnable(this);
        CommonDaoManager.getInstance().queue(saveConversationTask);
    }

    /**
     * Clears the cached photo and the member cache before changing the join rows, so both are
     * rebuilt from the new membership.
     */
    public void addUser(User user) {
        ImageUtils.clearCachedPhoto(this);
        clearUsersCache();

        ConversationUser.addUser(this, user);
    }

    public void removeUser(User user) {
        ImageUtils.clearCachedPhoto(this);
        clearUsersCache();

        ConversationUser.removeUser(this, user);
    }

    public void clearUsers() {
        ImageUtils.clearCachedPhoto(this);
        clearUsersCache();

        ConversationUser.clearUsers(this);
    }

    /**
     * Sets _modifiedAt to now, the sort key of getAll(), and saves asynchronously, so the
     * conversation sorts first once the save has run.
     */
    public Message createMessage(User creator, String text) {
        Message message = Message.create(this, creator, text);
        _modifiedAt = System.currentTimeMillis();
        updateAsynchronous();
        return message;
    }

    public Message createMessage(User creator, String text, Video video) {
        Message message = Message.create(this, creator, text, video);
        _modifiedAt = System.currentTimeMillis();
        updateAsynchronous();
        return message;
    }

    public void clearMessages() {
        Message.clearMessages(this);
    }

    /**
     * Order matters. Analytics records the members before anything changes, then the deleted flag
     * is saved through update(true), because update() would refuse once _deleted is set. The clear
     * task starts next, and the server is told last, under _postLock, so that step cannot overlap
     * a post(). Returns 1 whether or not the save or the request succeeded.
     */
    @Override
    public int delete() {
        Analytics.groupLeave(this.getUsers());
        synchronized (this) {
            Log.debug("conversation " + _serverConversationID + " delete() called, post sent: " + _posted);
            _deleted = true;
            update(true);
        }

        new ConversationClearTask(this, "Conversation delete clearing users and messages").execute();

        synchronized (_postLock) {
            // An unposted or test-bot conversation skips both the DELETE on the "/me" path and the
            // runSyncService(false) call.
            if (_posted && !isTestBot()) {
                Map<String, Object> params = new HashMap<>();
                Request.create(getBaseURL() + "/me", RESTRequest.Method.DELETE, null, params);

                ModelLibrary.getInstance().runSyncService(false);
            }
        }

        return 1;
    }

    /**
     * Blocks until the upload state is COMPLETE or NO_ICON; the loop re-checks after every
     * wake-up. An interrupt is logged and the wait resumes, so only a state change ends it.
     */
    public void waitForIconUploadComplete() {
        synchronized (_iconUploadCompleteLock) {
            while (_iconUploadState != IconUploadState.COMPLETE && _iconUploadState != IconUploadState.NO_ICON) {
                try {
                    _iconUploadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_iconUploadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    /**
     * Same loop for the download state, woken by setIconDownloadState(COMPLETE).
     */
    public void waitForIconDownloadComplete() {
        synchronized (_iconDownloadCompleteLock) {
            while (_iconDownloadState != IconDownloadState.COMPLETE && _iconDownloadState != IconDownloadState.NO_ICON) {
                try {
                    _iconDownloadCompleteLock.wait();
                } catch (InterruptedException e) {
                    Log.trace("_iconDownloadCompleteLock.wait() interrupted");
                }
            }
        }
    }

    /**
     * Creates the conversation on the server with its member list, unless forceUpdate is false and
     * it is already posted or is the test bot. Results: CLIENT_ERROR when deleted or with no
     * response; SUCCESS when skipped or after a 201 or 400 body is applied; UNRECOVERABLE_ERROR
     * for a 400 whose error code is INPUT_FIELD_INVALID; SERVER_ERROR for other codes or an
     * unparsable body.
     */
    public ErrorCode post(boolean forceUpdate) {
        synchronized (_postLock) {
            ErrorCode result;

            synchronized (this) {
                // The deleted check holds the monitor only briefly; the rest runs under _postLock
                // alone, and the synchronized calls below take the monitor themselves.
                if (_deleted) {
                    return ErrorCode.CLIENT_ERROR;
                }
            }

            if (!forceUpdate && (_posted || isTestBot())) {
                result = ErrorCode.SUCCESS;
            } else {
                JSONArray jsonMembers = new JSONArray();

                try {
                    List<User> conversationUsers = getUsers();
                    if (conversationUsers.isEmpty()) {
                        Log.warn("Posting empty conversation: " + _serverConversationID);
                    }

                    // Each member carries whichever of user_id, first_name, last_name and phone
                    // are non-null. A JSONException stops building, and the request still goes out
                    // with the members added so far.
                    for (User user : conversationUsers) {
                        JSONObject jsonMember = new JSONObject();

                        String serverUserID = user.getServerUserID();
                        if (serverUserID != null) {
                            jsonMember.put("user_id", serverUserID);
                        }

                        String firstName = user.getFirstName();
                        if (firstName != null) {
                            jsonMember.put("first_name", firstName);
                        }

                        String lastName = user.getLastName();
                        if (lastName != null) {
                            jsonMember.put("last_name", lastName);
                        }

                        String phone = user.getPhone();
                        if (phone != null) {
                            jsonMember.put("phone", phone);
                        }

                        jsonMembers.put(jsonMember);
                    }
                } catch (JSONException e) {
                    Log.error("Failed creating member list", e);
                }


                String apiUrl = ModelLibrary.getInstance().getAPIURL();
                String url = apiUrl + "conversations";
                SignedRESTRequest rest = new SignedRESTRequest(url, RESTRequest.Method.POST);
                rest.addParam("members", jsonMembers);

                Bundle response = rest.executeSynchronous();
                if (response == null) {
                    Log.debug("conversation " + _id + " post failed");
                    result = ErrorCode.CLIENT_ERROR;
                } else {
                    int code = response.getInt("CODE");
                    // Both 201 and 400 carry a JSON body. A 400 with INPUT_FIELD_INVALID ends as
                    // UNRECOVERABLE_ERROR without marking the conversation posted; a 201 or any
                    // other 400 is applied through update(data), which re-enters _postLock on this
                    // thread, and then marks it posted.
                    if (code == 201 || code == 400) {
                        try {
                            JSONObject data = new JSONObject(response.getString("RESULT"));
                            if (code == 400) {
                                if (data.has("error")) {
                                    JSONObject jsonError = data.getJSONObject("error");
                                    String unrecoverableErrorCode = jsonError.getString("code");
                                    if (unrecoverableErrorCode != null  && unrecoverableErrorCode.equals("INPUT_FIELD_INVALID"))
                                        return ErrorCode.UNRECOVERABLE_ERROR;
                                }
                            }
                            update(data);
                        } catch (JSONException e) {
                            Log.error("conversation " + _id + " post failed to parse results", e);
                            return ErrorCode.SERVER_ERROR;
                        }

                        // _posted is set after update(data) and is written by this second save,
                        // which is skipped if the conversation is deleted by then.
                        _posted = true;
                        update();
                        result = ErrorCode.SUCCESS;
                    } else {
                        Log.debug("conversation " + _id + " post response code: ", code);
                        result = ErrorCode.SERVER_ERROR;
                    }
                }
            }

            return result;
        }
    }

    public ErrorCode post() {
        return post(false);
    }

    /**
     * Sends the current icon ID to the conversation endpoint. 201 and 400 both count as SUCCESS,
     * no response is CLIENT_ERROR and any other code is SERVER_ERROR; a deleted conversation
     * returns CLIENT_ERROR without a request.
     */
    public ErrorCode postIconID() {
        synchronized (this) {
            if (_deleted) {
                return ErrorCode.CLIENT_ERROR;
            }
        }

        SignedRESTRequest request = new SignedRESTRequest(getBaseURL(), RESTRequest.Method.POST);
        request.addParam("icon_id", _iconID);
        Bundle bundle = request.executeSynchronous();

        ErrorCode result;
        if (bundle == null) {
            Log.debug("conversation " + _id + " post iconID failed");
            result = ErrorCode.CLIENT_ERROR;
        } else {
            int responseCode = bundle.getInt("CODE");
            if (responseCode == 201 || responseCode == 400) {
                result = ErrorCode.SUCCESS;
            } else {
                Log.debug("conversation " + _id + " post iconID response code: ", responseCode);
                result = ErrorCode.SERVER_ERROR;
            }
        }

        return result;
    }

    /**
     * Shared save path: writes the row unless the conversation is deleted, with inDelete letting
     * delete() save the flag itself. Returns ORMLite's updated-row count, or 0 when skipped or on
     * SQLException.
     */
    synchronized private int update(boolean inDelete) {
        int count = 0;
        if (inDelete || !_deleted) {
            try {
                count = super.update();
            } catch (SQLException e) {
                Log.error("Failed to update conversation", e);
            }
        }

        return count;
    }

    /**
     * Loads by local ID; null when the row is absent or the query fails.
     */
    public static Conversation get(int conversationID) {
        Conversation model = null;

        try {
            Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
            model = dao.queryForId(conversationID);
        } catch (SQLException e) {
            Log.error("Failed to get conversation", e);
        }

        return model;
    }

    /**
     * First row with the given server ID, or null when none exists or the query fails.
     */
    public static Conversation getByServerConversationID(String serverConversationID) {
        Conversation model = null;

        try {
            Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
            QueryBuilder<Conversation, Integer> builder = dao.queryBuilder();
            Where<Conversation, Integer> where = builder.where();
            where.eq(Conversation.COLUMN_SERVER_CONVERSATION_ID, serverConversationID);
            model = builder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get conversation by conversation ID", e);
        }

        return model;
    }

    /**
     * Finds the one-on-one conversation with user by comparing member sets that include the
     * current user, e.g. {me, user}, using User equality. Deleted conversations are searched too,
     * newest modified first, and the first match wins. Members of every conversation are loaded,
     * so cost grows with the conversation count.
     */
    public static Conversation getByUser(User user) {
        Set<User> givenUsers = new HashSet<>();
        givenUsers.add(ModelLibrary.getInstance().getUser());
        givenUsers.add(user);

        List<Conversation> allConversations = getAll(0, true);
        for (Conversation conversation : allConversations) {
            Set<User> users = new HashSet<>();
            users.addAll(conversation.getUsersIncludingCurrent());

            if (users.equals(givenUsers)) {
                return conversation;
            }
        }

        return null;
    }

    /**
     * Synchronized on the class, like the other synchronized static methods here, so none of them
     * run at the same time on different threads. A single user reuses an existing one-on-one
     * conversation; any other count creates a new conversation, hidden if a member is
     * unregistered. The result is saved asynchronously.
     */
    synchronized public static Conversation getOrCreateConversationWithUsers(List<User> users) {
        Conversation conversation = null;

        // with a single other user, reuse an existing one-on-one conversation
        if (users.size() == 1) {
            conversation = getByUser(users.get(0));
            // The cleared deleted flag exists only in memory here and reaches the database through
            // updateAsynchronous() below.
            if (conversation != null && conversation.isDeleted()) {
                conversation.setDeleted(false);
            }
        }

        if (conversation == null) {
            conversation = createEmpty();

            boolean containsUnregistered = false;
            for (User user : users) {
                conversation.addUser(user);

                containsUnregistered |= !user.isRegistered();
            }

            conversation.setHidden(containsUnregistered);
        }

        if (conversation != null) {
            conversation.updateAsynchronous();
        }

        return conversation;
    }

    /**
     * Returns the stored conversation or inserts a new posted, hidden one with that server ID; no
     * network call is made.
     */
    synchronized public static Conversation getOrCreateByServerConversationID(String serverConversationID) {
        Conversation model = getByServerConversationID(serverConversationID);
        if (model == null) {
            model = createByServerConversationID(serverConversationID);
        }

        return model;
    }

    /**
     * Fetches from the server first. A failed fetch returns the stored conversation unchanged, or
     * null if there is none, and creates nothing; a successful fetch creates the row if needed and
     * applies the data with inSync false.
     */
    synchronized public static Conversation getOrCreateAndSyncByServerConversationID(String serverConversationID) {
        Conversation model = getByServerConversationID(serverConversationID);
        JSONObject jsonData = sync(serverConversationID);
        if (jsonData != null) {
            if (model == null) {
                model = createByServerConversationID(serverConversationID);
            }
            model.update(jsonData);
        }

        return model;
    }

    /**
     * Ordered by _modifiedAt, newest first; a limit of 0 or less returns all rows, and a query
     * error gives an empty list.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<Conversation> getAll(long limit, boolean includeDeleted) {
        List<Conversation> conversations;

        try {
            Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
            QueryBuilder<Conversation, Integer> builder = dao.queryBuilder();
            if (!includeDeleted) {
                builder.where().eq(Conversation.COLUMN_DELETED, false);
            }
            builder.orderBy(Conversation.COLUMN_MODIFIED_AT, false);
            if (limit > 0) {
                builder.limit(limit);
            }
            conversations = builder.query();
        } catch (SQLException e) {
            Log.error("Failed to get conversations", e);
            conversations = new LinkedList<>();
        }

        return conversations;
    }

    /**
     * All non-deleted conversations, newest modified first.
     */
    public static List<Conversation> getAll() {
        return getAll(0, false);
    }

    /**
     * Counts every row, deleted conversations included; 0 on a query error.
     */
    public static long getCount() {
        long count = 0;

        try {
            Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
            count = dao.queryBuilder().countOf();
        } catch (SQLException e) {
            Log.error("Failed to get count of conversations", e);
        }

        return count;
    }

    /**
     * Inserts a conversation with no server ID; it stays unposted until post() succeeds. Null if
     * the insert fails.
     */
    public static Conversation createEmpty() {
        Conversation model = new Conversation();
        return create(model);
    }

    /**
     * Get-or-create by server ID, then apply the JSON, passing inSync through to update().
     */
    public static Conversation createOrUpdateByServerConversationID(String serverConversationID, JSONObject jsonData, boolean inSync) {
        Conversation model = getOrCreateByServerConversationID(serverConversationID);
        model.update(jsonData, inSync);
        return model;
    }

    public static Conversation createOrUpdateByServerConversationID(String serverConversationID, JSONObject jsonData) {
        Conversation model = getOrCreateByServerConversationID(serverConversationID);
        model.update(jsonData);
        return model;
    }

    /**
     * Creates a one-on-one conversation for each registered user that has none yet and returns
     * only those new ones; the getByUser check here keeps existing conversations out of the
     * result.
     */
    public static List<Conversation> createForAllRegisteredUsers() {
        List<User> users = User.getAllRegistered();

        List<Conversation> newConversations = new LinkedList<>();
        for (final User user : users) {
            Conversation conversation = getByUser(user);
            if (conversation == null) {
                List<User> conversationUser = new ArrayList<>(1);
                conversationUser.add(user);
                conversation = Conversation.getOrCreateConversationWithUsers(conversationUser);
                newConversations.add(conversation);
            }
        }

        return newConversations;
    }

    /**
     * Pulls changed conversations page by page from conversations/sync, sending the stored
     * SYNC_TOKEN as t. A missing or empty token marks a first-time sync, which becomes the inSync
     * flag of each update. CONVERSATIONS_SYNCED is broadcast on success, with no connection, on a
     * failed request and on a non-200 code; a JSON parse error throws instead.
     */
    synchronized public static void syncAll() {
        ModelLibrary modelLibrary = ModelLibrary.getInstance();

        if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
            Log.trace("Syncing");
            Preferences preferences = Preferences.getInstance();
            String syncToken = preferences.getString("SYNC_TOKEN");
            // Captured once before the loop, so every page of this call counts as first-time even
            // after a token has been saved.
            boolean firstTimeSync = syncToken == null || syncToken.isEmpty();

            boolean moreToGet = true;

            long start = System.currentTimeMillis();
            // endNow holds the time the previous page finished, so each per-page log shows the
            // time since then: pages finishing 300 and 700 ms after start log 300 and 400.
            long startNow, endNow = start;

            while (moreToGet) {
                SignedRESTRequest request = new SignedRESTRequest(modelLibrary.getAPIURL() + "conversations/sync", RESTRequest.Method.GET);
                if (syncToken != null && !syncToken.isEmpty()) {
                    request.addParam("t", syncToken);
                }
                Bundle bundle = request.executeSynchronous();
                if (bundle == null) {
                    Log.debug("Conversations get failed");
                    Intent intentSynced = new Intent("co.prisator.marcopolo.models.CONVERSATIONS_SYNCED");
                    modelLibrary.getModelBroadcastManager().sendBroadcast(intentSynced);
                    return;
                } else {
                    int code = bundle.getInt("CODE");
                    if (code != 200) {
                        Log.debug("Conversations get response code: ", code);
                        Intent intentSynced = new Intent("co.prisator.marcopolo.models.CONVERSATIONS_SYNCED");
                        modelLibrary.getModelBroadcastManager().sendBroadcast(intentSynced);
                        return;
                    } else {
                        try {
                            JSONObject data = new JSONObject(bundle.getString("RESULT"));
                            JSONArray jsonConversations = data.getJSONArray("conversations");
                            int count = jsonConversations.length();
                            for (int i = 0; i < count; ++i) {
                                JSONObject jsonConversation = jsonConversations.getJSONObject(i);
                                createOrUpdateByServerConversationID(jsonConversation.getString("conversation_id"), jsonConversation, firstTimeSync);
                            }

                            // The token is saved after each page, so a later call resumes from the
                            // last saved page. An empty token is logged and not saved, and the
                            // next page of this call is then requested without a t parameter.
                            if (data.has("sync")) {
                                syncToken = data.getString("sync");
                                if (syncToken == null || syncToken.isEmpty()) {
                                    Log.error("Empty sync token", new Throwable());
                                } else {
                                    preferences.setString("SYNC_TOKEN", syncToken);
                                }
                            }
                            // The loop continues only while the server returns continue set to
                            // true.
                            if (data.has("continue") && data.getBoolean("continue")) {
                                moreToGet = true;
                            } else {
                                moreToGet = false;
                            }

                            startNow = System.currentTimeMillis();
                            Log.info("Sync time for " + count + " conversations: " + (startNow - endNow));
                            endNow = startNow;
                        } catch (JSONException e) {
                            Log.error("Conversations get failed to parse results", e);
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            Log.trace("Broadcasting successful update");
            Intent intentSynced = new Intent("co.prisator.marcopolo.models.CONVERSATIONS_SYNCED");
            modelLibrary.getModelBroadcastManager().sendBroadcast(intentSynced);

            // After a first-time sync, the newest PROACTIVE_DOWNLOAD_LIMIT video messages across
            // all conversations are flagged for full video download; a Video row is saved only
            // when its flag changed.
            if (firstTimeSync) {
                // proactively mark message videos for download
                List<Message> messages = Message.getAllVideoMessages(PROACTIVE_DOWNLOAD_LIMIT);
                for (Message message : messages) {
                    Video video = message.getVideo(ModelGet.QUERY);
                    if (video != null) {
                        boolean updateVideo = false;
                        if (!video.isReadyForVideoDownload()) {
                            Log.trace("Downloads: scheduling " + video.getID() + " for video download");
                            video.setReadyForVideoDownload(true);
                            updateVideo = true;
                        }
                        if (updateVideo) {
                            video.update();
                        }
                    }
                }
            }

            Analytics.getInstance().collectUsageProperties();

            Log.info("Sync time (total): " + (System.currentTimeMillis() - start));
        } else {
            Log.trace("Broadcasting failed update");
            Intent intentSynced = new Intent("co.prisator.marcopolo.models.CONVERSATIONS_SYNCED");
            modelLibrary.getModelBroadcastManager().sendBroadcast(intentSynced);
        }
    }

    /**
     * Builds the member list from members entries that have a phone, creating or updating each
     * User by phone. Entries without a phone are skipped, and a JSON error returns the users
     * collected so far.
     */
    private static List<User> getUserList(JSONObject jsonData) {
        List<User> users = new LinkedList<>();

        try {
            if (jsonData.has("members")) {
                JSONArray jsonUsers = jsonData.getJSONArray("members");
                for (int i = 0; i < jsonUsers.length(); ++i) {
                    JSONObject jsonUser = jsonUsers.getJSONObject(i);
                    if (jsonUser.has("phone")) {
                        User user = User.createOrUpdateByPhone(jsonUser.getString("phone"), jsonUser);
                        users.add(user);
                    }
                }
            }
        } catch (JSONException e) {
            Log.warn("Failed to get conversation members", e);
        }

        return users;
    }

    /**
     * Uses the server-ID constructor, so the new row is already marked posted and hidden.
     */
    private static Conversation createByServerConversationID(String serverConversationID) {
        Conversation model = new Conversation(serverConversationID);
        return create(model);
    }

    /**
     * Attaches the DAO, inserts the row, which fills the generated _id, and returns a fresh copy
     * read back by ID rather than model itself. Null on SQLException.
     */
    private static Conversation create(Conversation model) {
        Conversation result = null;
        try {
            Dao<Conversation, Integer> dao = CommonDaoManager.getInstance().getConversationDao();
            model.setDao(dao);
            model.create();
            result = get(model.getID());
        } catch (SQLException e) {
            Log.error("Failed to create conversation", e);
        }

        return result;
    }

    /**
     * GET for one conversation with its messages, sending the sync token when one is stored.
     * Returns null when offline, with no response, on a non-200 code or for unparsable JSON.
     */
    private static JSONObject sync(String serverConversationID) {
        ModelLibrary modelLibrary = ModelLibrary.getInstance();
        JSONObject jsonData = null;

        if (NetworkUtils.hasInternetConnection(modelLibrary.getContext())) {
            String url = modelLibrary.getAPIURL() + "conversations/" + serverConversationID;

            SignedRESTRequest request = new SignedRESTRequest(url, RESTRequest.Method.GET);
            request.addParam("with_messages", 1);
            String syncToken = Preferences.getInstance().getString("SYNC_TOKEN");
            if (syncToken != null && !syncToken.isEmpty()) {
                request.addParam("t", syncToken);
            }
            Bundle bundle = request.executeSynchronous();
            if (bundle == null) {
                Log.debug("conversation " + serverConversationID + " get failed");
            } else {
                int code = bundle.getInt("CODE");
                if (code != 200) {
                    Log.debug("conversation " + serverConversationID + " get response code: ", code);
                } else {
                    try {
                        jsonData = new JSONObject(bundle.getString("RESULT"));
                    } catch (JSONException e) {
                        Log.error("conversation " + serverConversationID + " get failed to parse results", e);
                    }
                }
            }
        }

        return jsonData;
    }

}
