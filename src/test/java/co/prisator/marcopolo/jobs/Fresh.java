package co.prisator.marcopolo.jobs;

import co.prisator.cleo.CLMainApplication;
import co.prisator.marcopolo.backend.ormlite.CommonDaoManager;
import co.prisator.marcopolo.backend.utils.Preferences;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Robolectric keeps static fields from test to test: binds the program's preferences and database to this test's application. */
final class Fresh {
    /** Replaced managers stay referenced: CommonDaoManager.finalize releases whichever helper is current. */
    private static final List<Object> _replaced = new ArrayList<>();

    static CLMainApplication app() throws Exception {
        CLMainApplication app = (CLMainApplication) RuntimeEnvironment.getApplication();
        set(Preferences.class, "_instance", null);
        Preferences.init(app);
        Object manager = set(CommonDaoManager.class, "_instance", null);
        if (manager != null) {
            _replaced.add(manager);
            OpenHelperManager.releaseHelper();
        }
        return app;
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
