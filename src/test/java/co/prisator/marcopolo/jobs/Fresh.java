package co.prisator.marcopolo.jobs;

import co.prisator.cleo.CLMainApplication;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.Preferences;
import co.prisator.marcopolo.frontend.camera.CameraManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields from test to test: binds the program's preferences, camera manager and database to this test's
 * application, and unbinds them afterwards so that the next test's application binds its own.
 */
public final class Fresh extends ExternalResource {
    /** Replaced managers stay referenced: CommonDaoManager.finalize releases whichever helper is current. */
    private static final List<Object> _replaced = new ArrayList<>();

    static CLMainApplication app() {
        return (CLMainApplication) RuntimeEnvironment.getApplication();
    }

    @Override
    protected void before() throws Exception {
        rebind();
    }

    /** Binds the preferences and database to this test's application. */
    public static void rebind() throws Exception {
        unbind();
        Preferences.init(app());
    }

    @Override
    protected void after() {
        try {
            unbind();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the database and forgets the preferences. */
    static void unbind() throws Exception {
        set(Preferences.class, "_instance", null);
        set(CameraManager.class, "_instance", null);
        Object manager = set(CommonDaoManager.class, "_instance", null);
        if (manager != null) {
            _replaced.add(manager);
            OpenHelperManager.releaseHelper();
        }
    }

    /** Reads a field of an object. */
    static Object get(Object owner, Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sets a static field, returning the old value. */
    static Object set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
