/*
 * Holds one ORMLite DAO per model class. All of them are built with object caching from the
 * connection source of a DatabaseOpenHelper obtained through OpenHelperManager. The static
 * initialize(Context) must run before getInstance, which otherwise logs an error and throws.
 * getDaoByName finds a DAO by reflection from a name, and queue hands runnables to a single worker
 * thread. setUpgradedDb records the schema upgrade range that the open helper reports during
 * onUpgrade.
 */
package co.prisator.marcopolo.backend.ormlite;

import android.content.Context;

import co.prisator.marcopolo.backend.models.Conversation;
import co.prisator.marcopolo.backend.models.ConversationUser;
import co.prisator.marcopolo.backend.models.Message;
import co.prisator.marcopolo.backend.models.Request;
import co.prisator.marcopolo.backend.models.User;
import co.prisator.marcopolo.backend.models.Video;
import co.prisator.marcopolo.backend.models.VideoType;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonDaoManager extends DaoManager {
    private final static Logger Log = LoggerFactory.getLogger(CommonDaoManager.class);
    private static CommonDaoManager _instance;

    /**
     * Gives the queue's worker thread a numbered "Database Worker" name.
     */
    private final static ThreadFactory sThreadFactory = new WorkerThreadFactory();

    private DatabaseOpenHelper _helper;

    private Dao<Conversation, Integer> _conversationDao;
    private Dao<ConversationUser, Integer> _conversationUserDao;
    private Dao<Message, String> _messageDao;
    private Dao<Request, Integer> _requestDao;
    private Dao<User, Integer> _userDao;
    private Dao<Video, String> _videoDao;
    private Dao<VideoType, Integer> _videoTypeDao;

    /**
     * With a single thread, queued runnables never overlap and run one after another in order of
     * their due time; a delay of 0 runs a job as soon as the jobs due before it finish.
     */
    private final ScheduledThreadPoolExecutor _queue = new ScheduledThreadPoolExecutor(1, sThreadFactory);

    /**
     * -1 means no upgrade has been recorded. These fields are volatile, so values written by
     * setUpgradedDb are visible to other threads.
     */
    private volatile int _upgradedDbFrom = -1;
    private volatile int _upgradedDbTo = -1;

    private CommonDaoManager(Context context) {
        _helper = OpenHelperManager.getHelper(context, DatabaseOpenHelper.class);
        initialize();
    }

    /**
     * Releases the helper that the constructor obtained from OpenHelperManager.
     */
    @Override
    public void finalize() throws Throwable {
        if (_helper != null) {
            OpenHelperManager.releaseHelper();
        }
        super.finalize();
    }

    public Dao<Conversation, Integer> getConversationDao() {
        return _conversationDao;
    }

    public Dao<ConversationUser, Integer> getConversationUserDao() {
        return _conversationUserDao;
    }

    public Dao<Message, String> getMessageDao() {
        return _messageDao;
    }

    public Dao<Request, Integer> getRequestDao() {
        return _requestDao;
    }

    public Dao<User, Integer> getUserDao() {
        return _userDao;
    }

    public Dao<Video, String> getVideoDao() {
        return _videoDao;
    }

    public Dao<VideoType, Integer> getVideoTypeDao() {
        return _videoTypeDao;
    }

    public void setUpgradedDb(int from, int to) {
        Crashlytics.setInt("UpgradedDbFrom", from);
        Crashlytics.setInt("UpgradedDbTo", to);

        _upgradedDbFrom = from;
        _upgradedDbTo = to;
    }

    /**
     * Builds the getter name from the argument, e.g. "Video" resolves to getVideoDao. A name that
     * does not match a public getter gives NoSuchMethodException, which is rethrown as a
     * RuntimeException.
     */
    public Dao<?, Serializable> getDaoByName(String daoName) {
        try {
            java.lang.reflect.Method getter = this.getClass().getMethod("get" + daoName + "Dao");
            return (Dao<?, Serializable>) getter.invoke(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public void queue(Runnable r, long delayMs) {
        _queue.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    public void queue(Runnable r) {
        queue(r, 0);
    }

    /**
     * With caching on, each DAO returns the same object instance for an id while that object is
     * cached. A SQLException is logged and rethrown unchecked, so the constructor fails.
     */
    private void initialize() {
        try {
            ConnectionSource connectionSource = _helper.getConnectionSource();

            _conversationDao = createDao(connectionSource, Conversation.class);
            _conversationUserDao = createDao(connectionSource, ConversationUser.class);
            _messageDao = createDao(connectionSource, Message.class);
            _requestDao = createDao(connectionSource, Request.class);
            _userDao = createDao(connectionSource, User.class);
            _videoDao = createDao(connectionSource, Video.class);
            _videoTypeDao = createDao(connectionSource, VideoType.class);

            _conversationDao.setObjectCache(true);
            _conversationUserDao.setObjectCache(true);
            _messageDao.setObjectCache(true);
            _requestDao.setObjectCache(true);
            _userDao.setObjectCache(true);
            _videoDao.setObjectCache(true);
            _videoTypeDao.setObjectCache(true);

        } catch (SQLException e) {
            Log.error("Failed to intialize ORMLite database helper", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first call creates the instance; later calls are ignored, even with a different
     * Context.
     */
    public static synchronized void initialize(Context context) {
        if (_instance == null) {
            _instance = new CommonDaoManager(context);
        }
    }

    public static synchronized CommonDaoManager getInstance() {
        if (_instance == null) {
            Throwable t = new Throwable("Getting the CommonDaoManager before it's been initialized");
            Log.error(t.getMessage(), t);

            throw new RuntimeException(t.getMessage());
        }

        return _instance;
    }
}
