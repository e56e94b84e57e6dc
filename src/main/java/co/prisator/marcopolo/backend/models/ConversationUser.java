/*
 * Maps the join rows that link conversations to users through ORMLite, and answers membership
 * questions with IN-subqueries over those rows. The static helpers are the entry points. addUser
 * goes through the class-locked getOrCreate, which looks a row up by both foreign ids and inserts
 * one only if none is found. removeUser and clearUsers delete rows, and getUsers, getConversations
 * and the two count methods share one query builder per direction. Every database method catches
 * SQLException, logs it and returns null, zero or nothing instead of throwing.
 */
package co.prisator.marcopolo.backend.models;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A join table that tracks users and their conversations.
 */
public class ConversationUser extends BaseDaoEnabled<ConversationUser, Integer> {

    private static final Logger Log = LoggerFactory.getLogger(ConversationUser.class);
    /**
     * ORMLite derives these column names: the generated id keeps its field name, and a foreign
     * field gets "_id" appended, so _conversation becomes _conversation_id. Renaming a field
     * breaks every query that uses these strings.
     */
    static final String COLUMN_ID = "_id";
    static final String COLUMN_CONVERSATION_ID = "_conversation_id";
    static final String COLUMN_USER_ID = "_user_id";
    @DatabaseField(generatedId = true) private int _id;
    // The foreign objects are only fully loaded on demand by getConversation / getUser.
    @DatabaseField(foreign = true) private volatile Conversation _conversation = null;
    @DatabaseField(foreign = true) private volatile User _user = null;
    /**
     * Each flag is set after the first reload of its foreign object, and only getConversation or
     * getUser touch it, under the instance lock.
     */
    private boolean _conversationCached;
    private boolean _userCached;

    private ConversationUser() {
        //Every table needs a parameter-less constructor
    }

    /**
     * Only create calls this, and the new object has no DAO until create sets one.
     */
    private ConversationUser(final Conversation conversation, final User user) {
        _conversation = conversation;
        _user = user;
    }

    int getID() {
        return this._id;
    }

    synchronized Conversation getConversation(final ModelGet mode) {
        // QUERY reloads on every call, while any other mode reloads only on the first call and
        // then returns the stored object. A row with no conversation returns null without a
        // lookup.
        if (_conversation != null && (mode == ModelGet.QUERY || !this._conversationCached)) {
            // Replaces the foreign object, which ORMLite fills with only its id, with whatever
            // Conversation.get returns for that id.
            _conversation = Conversation.get(_conversation.getID());
            this._conversationCached = true;
        }
        return this._conversation;
    }

    synchronized User getUser(final ModelGet mode) {
        // Same rules as getConversation, applied to the user field.
        if (_user != null && (mode == ModelGet.QUERY || !this._userCached)) {
            _user = User.get(_user.getID());
            this._userCached = true;
        }
        return this._user;
    }

    /**
     * Returns ORMLite's changed-row count, or 0 if the update threw, so callers can't tell a
     * failure from no matching row.
     */
    @Override public int update() {
        int result = 0;

        try {
            result = super.update();
        } catch (SQLException e) {
            Log.error("Failed to update conversation user", e);
        }

        return result;
    }

    // Queues the update on the DAO manager instead of running it here.
    void updateAsynchronous() {
        // The task keeps a reference to this object. The values written are the ones it holds when
        // the queue runs the task, and any failure is only logged by update().
        final ConversationUserUpdateRunnable task = new ConversationUserUpdateRunnable(this);
        CommonDaoManager.getInstance().queue(task);
    }

    /**
     * Returns 0 on failure, like update.
     */
    @Override public int delete() {
        int result = 0;

        try {
            result = super.delete();
        } catch (SQLException e) {
            Log.error("Failed to delete", e);
        }

        return result;
    }

    static ConversationUser get(final int id) {
        ConversationUser result = null;

        try {
            result =
                    CommonDaoManager.getInstance().getConversationUserDao().queryForId(id);
        } catch (SQLException e) {
            Log.error("Failed to get conversation user", e);
        }

        return result;
    }

    /**
     * Matches on both foreign ids. If several rows match, only the first is returned, so
     * removeUser deletes just that one.
     */
    static ConversationUser get(final Conversation conversation, final User user) {
        ConversationUser result = null;
        try {
            final QueryBuilder<ConversationUser, Integer> queryBuilder =
                    CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            final Where<ConversationUser, Integer> where = queryBuilder.where();
            where.and(
                    where.eq(COLUMN_CONVERSATION_ID, conversation.getID()),
                    where.eq(COLUMN_USER_ID, user.getID()));
            result = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.error("Failed to get conversation user", e);
        }

        return result;
    }

    /**
     * Locked on the class, so two callers can't both miss the lookup and then both insert a row
     * for the same pair.
     */
    static synchronized ConversationUser getOrCreate(
            final Conversation conversation, final User user) {
        ConversationUser result = ConversationUser.get(conversation, user);

        if (result == null) {
            result = ConversationUser.create(conversation, user);
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when building or running the query fails. The list leaves
     * out the logged-in user.
     */
    static List<User> getUsers(final Conversation conversation) {
        List<User> result = null;

        final QueryBuilder<User, Integer> queryBuilder =
                ConversationUser.createUsersQueryBuilder(conversation);
        if (queryBuilder != null) {
            try {
                result = queryBuilder.query();
            } catch (SQLException e) {
                Log.error("Failed to get users of conversation", e);
            }
        }
        return result;
    }

    static List<Conversation> getConversations(User user) {
        List<Conversation> result = null;
        final QueryBuilder<Conversation, Integer> queryBuilder =
                createConversationsQueryBuilder(user);
        if (queryBuilder != null) {
            try {
                result = queryBuilder.query();
            } catch (final SQLException e) {
                Log.error("Failed to get conversations for user", e);
            }
        }
        return result;
    }

    /**
     * Counts the same set getUsers returns, so the logged-in user isn't counted, and 0 also
     * signals failure.
     */
    static long getUserCount(final Conversation conversation) {
        long result = 0;

        final QueryBuilder<User, Integer> queryBuilder =
                ConversationUser.createUsersQueryBuilder(conversation);
        if (queryBuilder != null) {
            try {
                result = queryBuilder.countOf();
            } catch (SQLException e) {
                Log.error("Failed to get count of users for conversation", e);
            }
        }

        return result;
    }

    /**
     * Counts every conversation the user belongs to, and 0 also covers failure.
     */
    static long getConversationCount(final User user) {
        long result = 0;

        final QueryBuilder<Conversation, Integer> queryBuilder =
                createConversationsQueryBuilder(user);
        if (queryBuilder != null) {
            try {
                result = queryBuilder.countOf();
            } catch (SQLException e) {
                Log.error("Failed to get count of conversations for user", e);
            }
        }

        return result;
    }

    static void addUser(final Conversation conversation, final User user) {
        ConversationUser.getOrCreate(conversation, user);
    }

    static void removeUser(final Conversation conversation, final User user) {
        final ConversationUser conversationUser = ConversationUser.get(conversation, user);
        if (conversationUser != null) {
            conversationUser.delete();
        }
    }

    /**
     * Deletes every row for the conversation in one statement, including the logged-in user's row,
     * which getUsers would not list.
     */
    static void clearUsers(final Conversation conversation) {
        try {
            final DeleteBuilder<ConversationUser, Integer> deleteBuilder =
                    CommonDaoManager.getInstance().getConversationUserDao().deleteBuilder();
            deleteBuilder.where().eq(COLUMN_CONVERSATION_ID, conversation.getID());
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.error("Failed to remove users from a conversation", e);
        }
    }

    /**
     * Inserts a new row, then reads it back by the id ORMLite assigned during create(). Returns
     * null if either step throws.
     */
    private static ConversationUser create(final Conversation conversation, final User user) {
        ConversationUser result;

        final ConversationUser conversationUser = new ConversationUser(conversation, user);
        try {
            // The private constructor leaves the DAO unset, and BaseDaoEnabled.create() needs one.
            conversationUser.setDao(CommonDaoManager.getInstance().getConversationUserDao());
            conversationUser.create();
            result = ConversationUser.get(conversationUser.getID());
        } catch (SQLException e) {
            Log.error("Failed to create conversation user", e);
            result = null;
        }

        return result;
    }

    /**
     * Builds "users whose _id is IN (user ids of this conversation's rows, minus the logged-in
     * user)". Example: rows for users 1, 2 and 3 with user 2 logged in give users 1 and 3, so
     * getUserCount returns 2. With no logged-in user, all three are included. Returns null if
     * building throws.
     */
    private static QueryBuilder<User, Integer> createUsersQueryBuilder(final Conversation conversation) {
        QueryBuilder<User, Integer> result = null;
        try {
            // subquery: _user_id of the rows belonging to this conversation
            final QueryBuilder<ConversationUser, Integer> conversationUserQuery =
                    CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            final Where<ConversationUser, Integer> where = conversationUserQuery.where();
            where.eq(ConversationUser.COLUMN_CONVERSATION_ID, conversation.getID());

            // exclude the logged-in user
            final User loggedInUser = ModelLibrary.getInstance().getUser();
            if (loggedInUser != null) {
                where.and().ne(COLUMN_USER_ID, loggedInUser.getID());
            }

            // The subquery selects only the user id column, so the IN clause compares _id against
            // a single column.
            conversationUserQuery.selectColumns(ConversationUser.COLUMN_USER_ID);

            // users whose _id is in the subquery above
            final QueryBuilder<User, Integer> userQuery =
                    CommonDaoManager.getInstance().getUserDao().queryBuilder();
            userQuery.where().in("_id", conversationUserQuery);

            result = userQuery;
        } catch (SQLException e) {
            Log.error("Failed to get user count for conversation", e);
        }

        return result;
    }

    /**
     * Same shape in the other direction, with no exclusion: conversations whose _id is IN the
     * conversation ids of this user's rows. Returns null if building throws.
     */
    private static QueryBuilder<Conversation, Integer> createConversationsQueryBuilder(
            final User user) {

        QueryBuilder<Conversation, Integer> result = null;

        try {
            // subquery: _conversation_id of the rows belonging to this user
            final QueryBuilder<ConversationUser, Integer> conversationUserQuery =
                    CommonDaoManager.getInstance().getConversationUserDao().queryBuilder();
            conversationUserQuery.where().eq(ConversationUser.COLUMN_USER_ID, user.getID());
            conversationUserQuery.selectColumns(ConversationUser.COLUMN_CONVERSATION_ID);

            // conversations whose _id is in the subquery above
            final QueryBuilder<Conversation, Integer> conversationQuery =
                    CommonDaoManager.getInstance().getConversationDao().queryBuilder();
            conversationQuery.where().in("_id", conversationUserQuery);

            result = conversationQuery;
        } catch (SQLException e) {
            Log.error("Failed to get conversation count for user", e);
        }

        return result;
    }

}
