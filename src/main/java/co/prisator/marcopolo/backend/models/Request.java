/*
 * Keeps outgoing REST calls as database rows so they can be replayed later, each with a URL, HTTP
 * method, headers and parameters stored as JSON text, an optional callback target and a
 * READY/COMPLETE state. The create methods insert a row and hand back the copy re-read from the
 * table. queueTasks loads every row that is not COMPLETE and starts a RequestTask for each READY
 * one. taskFinished clears the running task and writes the row back. queueTask and taskFinished
 * synchronize on the same instance to keep that task slot consistent.
 */
package co.prisator.marcopolo.backend.models;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.net.RESTRequest;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.tasks.QueueableBaseTask;
import co.prisator.marcopolo.backend.tasks.RequestTask;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite row type; create() and update() work only after a DAO has been attached through setDao.
 */
public class Request extends BaseDaoEnabled<Request, Integer> {
    private static final Logger Log = LoggerFactory.getLogger(Request.class);
    /**
     * Column names match the field names and are used by queries such as the one in queueTasks.
     */
    public static final String COLUMN_URL = "_url";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_HEADERS = "_headers";
    public static final String COLUMN_PARAMS = "_params";
    public static final String COLUMN_CALLBACK_ID = "_callbackID";
    public static final String COLUMN_CALLBACK_MODEL = "_callbackModel";
    public static final String COLUMN_CALLBACK_METHOD = "_callbackMethod";
    public static final String COLUMN_STATE = "_state";
    public static final String COLUMN_ID = "_id";

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField
    private final String _url;

    @DatabaseField
    private final RESTRequest.Method _type;

    @DatabaseField
    private final String _headers;

    @DatabaseField
    private final String _params;

    /**
     * Stored as a serialized value so one column can hold either a String or a boxed Integer
     * callback ID.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private final Serializable _callbackID;

    @DatabaseField
    private final String _callbackModel;

    @DatabaseField
    private final String _callbackMethod;

    /**
     * Volatile because it is read inside the synchronized queueTask while setState is not
     * synchronized.
     */
    @DatabaseField
    private volatile State _state;

    /**
     * Not a column. It is non-null while a task for this request has been queued and has not yet
     * called taskFinished.
     */
    private volatile QueueableBaseTask _task;

    /**
     * ORMLite builds rows through a no-argument constructor and fills the columns afterwards. The
     * placeholder values here let the final fields be assigned.
     */
    private Request(
    ) {
        this._url = null;
        this._type = RESTRequest.Method.GET;
        this._headers = null;
        this._params = null;
        this._callbackID = null;
        this._callbackModel = null;
        this._callbackMethod = null;
    }

    private Request(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params, String callbackID, String callbackModel, String callbackMethod) {
        _url = url;
        _type = type;
        // A null map is stored as "{}", so getHeaders and getParams always parse valid JSON and
        // return an empty map rather than null.
        _headers = headers != null ? new JSONObject(headers).toString() : new JSONObject().toString();
        _params = params != null ? new JSONObject(params).toString() : new JSONObject().toString();
        _callbackID = callbackID;
        _callbackModel = callbackModel;
        _callbackMethod = callbackMethod;
        _state = State.READY;
    }

    /**
     * Same as the String overload except the int callback ID is autoboxed to Integer before being
     * stored.
     */
    private Request(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params, int callbackID, String callbackModel, String callbackMethod) {
        _url = url;
        _type = type;
        _headers = headers != null ? new JSONObject(headers).toString() : new JSONObject().toString();
        _params = params != null ? new JSONObject(params).toString() : new JSONObject().toString();
        _callbackID = callbackID;
        _callbackModel = callbackModel;
        _callbackMethod = callbackMethod;
        _state = State.READY;
    }

    /**
     * Request with no callback: the three callback columns stay null.
     */
    private Request(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params) {
        this(url, type, headers, params, null, null, null);
    }

    public int getID() {
        return _id;
    }

    public String getURL() {
        return _url;
    }

    public RESTRequest.Method getType() {
        return _type;
    }

    /**
     * Re-parses the stored JSON on every call and returns a new read-only map. Changing the result
     * throws UnsupportedOperationException and never touches the row.
     */
    public Map<String, String> getHeaders() {
        return toMap(_headers, new String());
    }

    public Map<String, Object> getParams() {
        return toMap(_params, new Object());
    }

    public Serializable getCallbackID() {
        return _callbackID;
    }

    public String getCallbackModel() {
        return _callbackModel;
    }

    public String getCallbackMethod() {
        return _callbackMethod;
    }

    public State getState() {
        return _state;
    }

    public void setState(State state) {
        _state = state;
    }

    /**
     * Drops the task reference so a later queueTasks call can queue this request again, then
     * persists the current state synchronously.
     */
    public synchronized void taskFinished(ErrorCode errorCode) {
        _task = null;
        update();
    }

    /**
     * Returns the number of rows ORMLite updated, or 0 after logging an SQLException.
     */
    public int update() {
        int rv = 0;
        try {
            rv = super.update();
        } catch(SQLException e) {
            Log.error("Failed to update request", e);
        }
        return rv;
    }

    /**
     * Defers the write to the manager's queue so the caller does not block on the database.
     */
    public void updateAsynchronous() {
        CommonDaoManager.getInstance().queue(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Queues at most one task per instance: nothing happens while a task is held or once the state
     * is COMPLETE. If queue(0) returns null the slot is reset, so the next queueTasks pass can
     * retry.
     */
    private synchronized void queueTask() {
        if (_task == null && _state != State.COMPLETE) {
            if (_state == State.READY) {
                _task = new RequestTask(this);
                if (_task.queue(0) == null)
                    _task = null;
            }
        }
    }

    /**
     * Returns null both when no row has this ID and when the query fails.
     */
    public static Request get(Integer id) {
        Request rv;

        try {
            rv = CommonDaoManager.getInstance().getRequestDao().queryForId(id);

        } catch (SQLException e) {
            Log.error("Failed to get request", e);
            rv = null;
        }

        return rv;
    }

    public static Request create(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params, String callbackID, String callbackModel, String callbackMethod) {
        return create(new Request(url, type, headers, params, callbackID, callbackModel, callbackMethod));
    }

    public static Request create(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params, int callbackID, String callbackModel, String callbackMethod) {
        return create(new Request(url, type, headers, params, callbackID, callbackModel, callbackMethod));
    }

    public static Request create(String url, RESTRequest.Method type, Map<String, String> headers, Map<String, Object> params) {
        return create(new Request(url, type, headers, params));
    }

    /**
     * The second argument only fixes the type T. Values come back as whatever JSONObject.get
     * returns, for example a nested JSONObject for an object-valued parameter, and the cast does
     * not convert them.
     */
    private static <T> Map<String, T> toMap(String json, T obj) {
        try {
            Map<String, T> map = new HashMap<String, T>();
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.names();

            // names() gives null for "{}", which yields an empty map.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    String key = jsonArray.getString(i);
                    map.put(key, (T) jsonObject.get(key));
                }
            }

            return Collections.unmodifiableMap(map);

        } catch (JSONException e) {
            Log.error("Failed to turn json into map", e);
            // Malformed stored JSON is rethrown unchecked, so getHeaders and getParams either
            // succeed or throw.
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests are visited in descending callback ID order. A failed query is logged and nothing
     * is queued.
     */
    public static void queueTasks() {
        try {
            QueryBuilder queryBuilder = CommonDaoManager.getInstance().getRequestDao().queryBuilder();
            queryBuilder.where().ne(COLUMN_STATE, State.COMPLETE);
            queryBuilder.orderBy(COLUMN_CALLBACK_ID, false);
            List<Request> requests = queryBuilder.query();

            for (Request request : requests) {
                request.queueTask();
            }

        } catch (SQLException e) {
            Log.error("Failed to queue tasks", e);
        }
    }

    /**
     * Inserting fills _id from the generated key. The row is then read back by that ID, so callers
     * get the stored copy. The result is null if the insert or the read fails.
     */
    private static Request create(Request request) {
        Request rv;

        try {
            request.setDao(CommonDaoManager.getInstance().getRequestDao());
            request.create();
            rv = get(request.getID());

        } catch (SQLException e) {
            Log.error("Failed to create request", e);
            rv = null;
        }

        return rv;
    }

    /**
     * Only READY rows get a task. COMPLETE rows are skipped by both queueTasks and queueTask.
     */
    public static enum State {
        READY,
        COMPLETE
    }
}
