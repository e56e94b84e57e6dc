/*
 * Stores contacts and app users as ORMLite rows keyed in practice by phone number. It merges two
 * sources into them: device address-book data through createOrUpdateByPhone, and server user
 * records through update(JSONObject). The getAll variants query the table, always leaving out the
 * row whose server ID is POLO_USER_SERVER_ID, and optionally the current user's phone and a
 * registered filter. updateUnregisteredContacts sends unregistered users to the server's
 * users/search endpoint in batches and marks every returned user as registered. compareTo gives an
 * in-memory name-based order, while equals and hashCode go by row ID alone.
 */
package co.prisator.marcopolo.backend.models;

import android.os.Bundle;

import co.prisator.marcopolo.backend.ModelLibrary;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.net.SignedRESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseDaoEnabled<User, Integer> implements Comparable<User> {
    static final Logger Log = LoggerFactory.getLogger(User.class);
    public static final String HOME_TYPE = "Home";
    public static final String MAIN_TYPE = "Main";
    public static final String MOBILE_TYPE = "Mobile";
    /**
     * Every getAll query excludes the row carrying this server user ID.
     */
    public static final String POLO_USER_SERVER_ID = "@@@POLO@@@";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEVICE_RAW_ID = "_deviceRawID";
    public static final String COLUMN_DEVICE_CONTACT_ID = "_deviceContactID";
    public static final String COLUMN_SERVER_USER_ID = "_serverUserID";
    public static final String COLUMN_PHONE = "_phone";
    public static final String COLUMN_PHONE_TYPE = "_phoneType";
    public static final String COLUMN_FIRST_NAME = "_firstName";
    public static final String COLUMN_LAST_NAME = "_lastName";
    public static final String COLUMN_REGISTERED = "_registered";
    /**
     * Upper bound on entries per users/search request. For example, 1200 unregistered users are
     * sent as three requests of 500, 500 and 200.
     */
    private static final int MAX_USER_SEARCH_BATCH = 500;

    /**
     * ALL skips the _registered condition in getAll. REGISTERED and UNREGISTERED match true and
     * false respectively.
     */
    public static enum Option {
        ALL,
        REGISTERED,
        UNREGISTERED
    }

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private volatile int _deviceRawID;

    @DatabaseField
    private volatile String _deviceContactID;

    @DatabaseField
    private volatile String _serverUserID;

    @DatabaseField
    private volatile String _phone;

    @DatabaseField
    private volatile String _phoneType;

    @DatabaseField
    volatile String _firstName;

    @DatabaseField
    volatile String _lastName;

    @DatabaseField
    private volatile boolean _registered;

    /**
     * No-argument constructor used by ORMLite to build rows read from the table.
     */
    private User() {
    }

    private User(String phone) {
        _phone = phone;
    }

    public int getID() {
        return _id;
    }

    public int getDeviceRawID() {
        return _deviceRawID;
    }

    public void setDeviceRawID(int deviceRawID) {
        _deviceRawID = deviceRawID;
    }

    public String getDeviceContactID() {
        return _deviceContactID;
    }

    public void setDeviceContactID(String deviceContactID) {
        _deviceContactID = deviceContactID;
    }

    public String getServerUserID() {
        return _serverUserID;
    }

    public void setServerUserID(String serverUserID) {
        _serverUserID = serverUserID;
    }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        _phone = phone;
    }

    public String getPhoneType() {
        return _phoneType;
    }

    public void setPhoneType(String phoneType) {
        _phoneType = phoneType;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public boolean isRegistered() {
        return _registered;
    }

    public void setRegistered(boolean registered) {
        _registered = registered;
    }

    public String getFullName() {
        return buildName(this.getFirstName(), this.getLastName(), false);
    }

    public String getShortName() {
        return buildName(this.getFirstName(), this.getLastName(), true);
    }

    /**
     * Compares server user IDs only. It is false if this user has no server ID or the argument is
     * null, so two rows without server IDs never match, even the same row.
     */
    public boolean isSameUser(final User user) {
        return _serverUserID != null && user != null && _serverUserID.equals(user.getServerUserID());
    }

    public boolean isCurrentUser() {
        return isSameUser(ModelLibrary.getInstance().getUser());
    }

    /**
     * With "Ana" and "Diaz", the full name is "Ana Diaz" and the short name is "Ana". With an
     * empty first name the result is the last name. With both names null or empty it falls back to
     * the phone number.
     */
    private String buildName(String firstName, String lastName, boolean skipLastName) {
        if (firstName != null && !firstName.isEmpty()) {
            if (!skipLastName && lastName != null && !lastName.isEmpty())
                firstName += " " + lastName;
        } else {
            firstName = lastName != null && !lastName.isEmpty() ? lastName : this.getPhone();
        }

        return firstName;
    }

    /**
     * Orders by first-name kind, then first name, last name, phone type, phone, device contact ID
     * and finally device raw ID. Each step runs only while the earlier ones tie and both sides
     * have the value.
     */
    public int compareTo(User user) {
        int rv = 0;

        if (_firstName != null && _firstName.length() > 0 && user.getFirstName() != null && user.getFirstName().length() > 0) {
            // Applies only when both first names are non-empty. A name starting with a letter
            // sorts before one that does not: "Ana" against "7even" gives -1 and "7even" against
            // "Ana" gives 1. Two names of the same kind leave 0 for the later steps.
            if (!Character.isLetter(_firstName.charAt(0)) || Character.isLetter(user.getFirstName().charAt(0))) {
                if (!Character.isLetter(_firstName.charAt(0)) && Character.isLetter(user.getFirstName().charAt(0))) {
                    rv = 1;
                }
            } else {
                rv = -1;
            }
        }

        // Case-insensitive comparison first, in the default locale, then case-sensitive as a
        // tie-break. "ana" and "Ana" are equal ignoring case but are then ordered by their exact
        // characters.
        if (rv == 0 && _firstName != null && user.getFirstName() != null) {
            rv = _firstName.toLowerCase(Locale.getDefault()).compareTo(user.getFirstName().toLowerCase(Locale.getDefault()));

            if (rv == 0) {
                rv = _firstName.compareTo(user.getFirstName());
            }
        }

        if (rv == 0 && _lastName != null && user.getLastName() != null) {
            rv = _lastName.toLowerCase(Locale.getDefault()).compareTo(user.getLastName().toLowerCase(Locale.getDefault()));

            if (rv == 0) {
                rv = _lastName.compareTo(user.getLastName());
            }
        }

        // Phone types compare as plain strings, so "Home" sorts before "Main" and "Mobile".
        if (rv == 0 && _phoneType != null && user.getPhoneType() != null) {
            rv = _phoneType.compareTo(user.getPhoneType());
        }

        if (rv == 0 && _phone != null && user.getPhone() != null) {
            rv = _phone.compareTo(user.getPhone());
        }

        if (rv == 0 && _deviceContactID != null && user.getDeviceContactID() != null) {
            rv = _deviceContactID.compareTo(user.getDeviceContactID());
        }

        if (rv == 0) {
            // Last resort when all the earlier fields tie or are missing: the difference of the
            // raw IDs, for example 7 - 3 gives a positive result.
            rv = _deviceRawID - user.getDeviceRawID();
        }

        return rv;
    }

    /**
     * Only keys present with a non-null value overwrite fields, so a partial server record keeps
     * the other stored values. A JSONException escapes the callable, and the outer catch only logs
     * it. Setters that already ran stay applied in memory, but the row is not written.
     */
    public void update(final JSONObject object) {
        CommonDaoManager manager = CommonDaoManager.getInstance();

        try {
            manager.getUserDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        if (!object.isNull("user_id")) {
                            User.this.setServerUserID(object.getString("user_id"));
                        }

                        if (!object.isNull("phone")) {
                            User.this.setPhone(object.getString("phone"));
                        }

                        if (!object.isNull("first_name")) {
                            User.this.setFirstName(object.getString("first_name"));
                        }

                        if (!object.isNull("last_name")) {
                            User.this.setLastName(object.getString("last_name"));
                        }

                        if (!object.isNull("is_registered")) {
                            User.this.setRegistered(object.getBoolean("is_registered"));
                        }

                        User.this.update();

                    } catch (JSONException e) {
                        Log.error("Failed to update user", e);
                        throw new RuntimeException(e);
                    }

                    return null;
                }
            });

        } catch (Exception e) {
            Log.error("Exception while batch updating", e);
        }
    }

    /**
     * Phone type, raw ID and contact ID are always overwritten. Names are filled only while still
     * null, so names already set, for example from a server record, are not replaced by
     * address-book names.
     */
    public void update(final String phoneType, final int deviceRawID, final String deviceContactID, final String firstName, final String lastName) {
        CommonDaoManager manager = CommonDaoManager.getInstance();

        try {
            manager.getUserDao().callBatchTasks(new Callable<Void>() {
                public Void call() {
                    User.this.setPhoneType(phoneType);
                    User.this.setDeviceRawID(deviceRawID);
                    User.this.setDeviceContactID(deviceContactID);

                    if (User.this._firstName == null) {
                        User.this.setFirstName(firstName);
                    }

                    if (User.this._lastName == null) {
                        User.this.setLastName(lastName);
                    }

                    User.this.update();

                    return null;
                }
            });

        } catch (Exception e) {
            Log.error("Exception while batch updating", e);
        }
    }

    /**
     * Returns the count of updated rows, or 0 after logging an SQLException.
     */
    public int update() {
        int rv = 0;
        try {
            rv = super.update();
        } catch(SQLException e) {
            Log.error("Failed to update user", e);
        }
        return rv;
    }

    public void updateAsynchronous() {
        CommonDaoManager.getInstance().queue(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Returns null both when no row has this ID and when the query fails.
     */
    public static User get(int id) {
        User rv;

        try {
            rv = CommonDaoManager.getInstance().getUserDao().queryForId(id);

        } catch (SQLException e) {
            Log.error("Failed to get user", e);
            rv = null;
        }

        return rv;
    }

    /**
     * queryForFirst returns the first match or null, so with duplicate server IDs only one row is
     * returned.
     */
    public static User getByServerUserID(String userID) {
        User rv;

        try {
            QueryBuilder<User, Integer> queryBuilder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_SERVER_USER_ID, userID);
            rv = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.error("Failed to get user by user ID", e);
            rv = null;
        }

        return rv;
    }

    public static User getByPhone(String phone) {
        User rv;

        try {
            QueryBuilder<User, Integer> queryBuilder = CommonDaoManager.getInstance().getUserDao().queryBuilder();
            queryBuilder.where().eq(COLUMN_PHONE, phone);
            rv = queryBuilder.queryForFirst();

        } catch (SQLException e) {
            Log.error("Failed to get user by phone", e);
            rv = null;
        }

        return rv;
    }

    /**
     * Lookup and insert run in one callBatchTasks call. The result is null if the insert itself
     * failed, and any exception from the batch is rethrown unchecked.
     */
    public static User getOrCreateByPhone(final String phone) {
        CommonDaoManager manager = CommonDaoManager.getInstance();

        try {
            return manager.getUserDao().callBatchTasks(new Callable<User>() {
                @Override
                public final User call() {
                    User rv = getByPhone(phone);

                    if (rv == null)
                        rv = createByPhone(phone);

                    return rv;
                }
            });

        } catch (Exception e) {
            Log.error("Exception while batch creating user", e);
            throw new RuntimeException(e);
        }
    }

    public static List<User> getAll() {
        return getAll(false, Option.ALL);
    }

    /**
     * Includes the current phone. removeAll goes through equals, so users are excluded by row ID,
     * not by phone or name.
     */
    public static List<User> getAll(List<User> exclude) {
        List<User> users = getAll(true, Option.ALL);

        if (exclude != null) {
            users.removeAll(exclude);
        }

        return users;
    }

    public static List<User> getAllIncludingCurrentPhone() {
        return getAll(true, Option.ALL);
    }

    public static List<User> getAllRegistered() {
        return getAll(false, Option.REGISTERED);
    }

    public static List<User> getAllUnregistered() {
        return getAll(false, Option.UNREGISTERED);
    }

    public static List<User> getAllRegisteredIncludingCurrentPhone() {
        return getAll(true, Option.REGISTERED);
    }

    /**
     * Issues one conversation-count query per registered user.
     */
    public static List<User> getRegisteredNotInConversation() {
        List<User> rv = new LinkedList<User>();

        for (User user : getAllRegistered()) {
            if (ConversationUser.getConversationCount(user) == 0) {
                rv.add(user);
            }
        }

        return rv;
    }

    public static long getCount() {
        long rv;

        try {
            rv = CommonDaoManager.getInstance().getUserDao().queryBuilder().countOf();

        } catch (SQLException e) {
            Log.error("Failed to get count of users", e);
            rv = 0;
        }

        return rv;
    }

    public static long getRegisteredCountNotInConversation() {
        long rv = 0;

        for (User user : getAllRegistered()) {
            if (ConversationUser.getConversationCount(user) == 0) {
                rv += 1;
            }
        }

        return rv;
    }

    /**
     * The server record is applied whenever the row exists or was created; unlike the overload
     * below, no phone-type check applies.
     */
    public static User createOrUpdateByPhone(String phone, JSONObject jsonObject) {
        User user = getOrCreateByPhone(phone);
        user.update(jsonObject);
        return user;
    }

    /**
     * Address-book data is applied only when the new phone type ranks at least as high as the
     * stored one. For example, a "Home" entry does not overwrite a user stored as "Mobile".
     */
    public static User createOrUpdateByPhone(String phone, String phoneType, int deviceRawID, String deviceContactID, String firstName, String lastName) {
        User user = getOrCreateByPhone(phone);

        if (phoneTypeMoreImportant(phoneType, user.getPhoneType())) {
            user.update(phoneType, deviceRawID, deviceContactID, firstName, lastName);
        }

        return user;
    }

    /**
     * Builds one WHERE clause step by step: and() joins each later condition to the clause built
     * so far. The rows come back ordered by first name in SQL order, which is not the compareTo
     * order. On an SQLException the result is an empty list, never null.
     */
    private static List<User> getAll(boolean includeCurrentPhone, Option filter) {
        List<User> rv;

        try {
            QueryBuilder<User, Integer> queryBuilder = CommonDaoManager.getInstance().getUserDao().queryBuilder();

            // The isNull branch is needed because in SQL a NULL server ID does not satisfy the
            // not-equals test. Without it, users never matched on the server would drop out.
            Where<User, Integer> where = queryBuilder.where();
            where.or(
                where.isNull(COLUMN_SERVER_USER_ID),
                where.ne(COLUMN_SERVER_USER_ID, POLO_USER_SERVER_ID)
            );

            // The current user's phone is excluded only when a current user with a phone is known.
            // Otherwise nothing is filtered on phone.
            if (!includeCurrentPhone) {
                User user = ModelLibrary.getInstance().getUser();

                if (user != null && user.getPhone() != null) {
                    where.and().ne(COLUMN_PHONE, user.getPhone());
                }
            }

            if (filter != Option.ALL) {
                where.and().eq(COLUMN_REGISTERED, filter == Option.REGISTERED);
            }

            queryBuilder.orderBy(COLUMN_FIRST_NAME, true);
            rv = queryBuilder.query();

        } catch (SQLException e) {
            Log.error("Failed to query all phone recipients", e);
            rv = new LinkedList<User>();
        }

        return rv;
    }

    // Priority order: Mobile, then Main, then Home
    private static boolean phoneTypeMoreImportant(String proposedType, String existingType) {
        boolean rv = true;

        // True whenever either type is null. Two equal types rank the same and also give true. For
        // example, proposed "Home" with existing "Main" gives false, while two unknown types such
        // as "Other" and "Other" fall through every branch and stay true.
        if (proposedType != null && existingType != null) {
            if (proposedType.equals(MOBILE_TYPE)) {
                rv = true;

            } else if (existingType.equals(MOBILE_TYPE)) {
                rv = false;

            } else if (proposedType.equals(MAIN_TYPE)) {
                rv = true;

            } else if (existingType.equals(MAIN_TYPE)) {
                rv = false;

            } else if (proposedType.equals(HOME_TYPE)) {
                rv = true;

            } else if (existingType.equals(HOME_TYPE)) {
                rv = false;
            }
        }

        return rv;
    }

    /**
     * Inserts without checking for an existing row with this phone. getOrCreateByPhone does the
     * lookup first.
     */
    static User createByPhone(String phone) {
        return create(new User(phone));
    }

    /**
     * Inserting fills _id from the generated key, and the row is read back so callers get the
     * stored copy. The result is null if either step fails.
     */
    private static User create(User user) {
        User rv;

        try {
            user.setDao(CommonDaoManager.getInstance().getUserDao());
            user.create();
            rv = get(user.getID());

        } catch (SQLException e) {
            Log.error("Failed to create user", e);
            rv = null;
        }

        return rv;
    }

    /**
     * Returns the users found registered across every batch that succeeded. A null response or a
     * non-200 code stops all remaining batches, but users already processed stay in the result.
     */
    public static List<User> updateUnregisteredContacts() {
        List<User> rv = new LinkedList<User>();
        List<User> defaultRecipients = User.getAllUnregistered();

        int contactsIndex = 0;

        while (contactsIndex < defaultRecipients.size()) {
            JSONArray query = new JSONArray();
            int contactCount = 0;

            try {
                while (contactsIndex < defaultRecipients.size() && contactCount < MAX_USER_SEARCH_BATCH) {
                    User user = defaultRecipients.get(contactsIndex);
                    JSONObject queryObject = new JSONObject();
                    String userId = user.getServerUserID();

                    // The server ID is preferred over the phone. A user with neither still adds an
                    // empty object to the batch, so the batch count still advances.
                    if (userId != null) {
                        queryObject.put("user_id", userId);

                    } else {
                        String phone = user.getPhone();

                        if(phone != null) {
                            queryObject.put("phone", phone);
                        }
                    }

                    query.put(queryObject);
                    ++contactsIndex;
                    ++contactCount;
                }

            } catch(JSONException e) {
                Log.error("Failed creating member list", e);
            }

            String apiUrl = ModelLibrary.getInstance().getAPIURL();
            String url = apiUrl + "users/search";
            SignedRESTRequest request = new SignedRESTRequest(url, RESTRequest.Method.POST);
            request.addParam("query", query);

            // Blocks until the request completes. The returned Bundle carries the HTTP status
            // under "CODE" and the response body under "RESULT".
            Bundle resultBundle = request.executeSynchronous();

            if (resultBundle != null) {
                int code = resultBundle.getInt("CODE");

                if (code == 200) {
                    try {
                        JSONObject json = new JSONObject(resultBundle.getString("RESULT"));

                        if (json.has("results")) {
                            JSONArray users = json.getJSONArray("results");

                            for (int i = 0; i < users.length(); ++i) {
                                JSONObject userJsonObject = users.getJSONObject(i);

                                // Results without a phone are skipped. Each match is merged from
                                // the server record, then forced to registered and written again.
                                if (userJsonObject.has("phone")) {
                                    User user = User.createOrUpdateByPhone(userJsonObject.getString("phone"), userJsonObject);
                                    user.setRegistered(true);
                                    user.update();
                                    rv.add(user);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.warn("Failed to update result members", e);
                    }
                } else {
                    Log.debug("query post response code: ", code);
                    break;
                }
            } else {
                Log.debug("query post failed");
                break;
            }
        }

        return rv;
    }

    /**
     * Equality and hash use only the generated row ID, so copies of one row read at different
     * times are equal. Unsaved users all share ID 0 and therefore compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof User && ((User)obj).getID() == getID();
    }

    @Override
    public int hashCode() {
        return getID();
    }
}
