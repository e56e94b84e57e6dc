/*
 * Provides the Android side of the native platform callbacks: threads, temporary files, HTTP
 * connections, and posting work to the main looper or to an AsyncTask. initialize must run first,
 * because it registers the single instance with native code through PlatformIntf, and runOnMain
 * needs Hbmx to already hold a Context.
 */
package co.prisator.hbmx;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;

public class PlatformImpl extends PlatformCallbackIntf
{
    private static PlatformImpl _instance = null;

    /**
     * Creates the instance only once but registers it on every call, so calling again is harmless
     * and re-sends the same object.
     */
    public static void initialize()
    {
        if (_instance == null)
        {
            _instance = new PlatformImpl();
        }
        _instance.setCallbacks();
    }

    public void setCallbacks()
    {
        PlatformIntf.CppProxy.setCallbacks(this);
    }

    @Override
    public void startThread(final RunnableIntf runnable)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }).start();
    }

    @Override
    public void startHighPriorityThread(final RunnableIntf runnable)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });
        // Thread.MAX_PRIORITY is 10, so these threads run at 9, one step below the maximum.
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
    }

    @Override
    public String createTempFile()
    {
        String result = null;
        try
        {
            // A null suffix makes File use ".tmp"; the file is created in the default temp
            // directory, and only its absolute path is returned.
            File file = File.createTempFile("hbcore", null);
            result = file.getAbsolutePath();
        }
        catch (Exception e)
        {
            // Callers get null rather than an exception when the file cannot be created.
            result = null;
        }
        return result;
    }

    @Override
    public HttpConnectionIntf createHttpConnection(final String url)
    {
        return new PlatformHttpConnection(url);
    }

    @Override
    public void runOnMain(final RunnableIntf runnable)
    {
        // A new Handler on the main looper is made per call, and the task runs later on the UI
        // thread, not inside this method. Hbmx.getContext() must return a non-null Context by
        // then.
        new Handler(Hbmx.getContext().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
            }
        });
    }

    @Override
    public void runOnWorker(final RunnableIntf runnable)
    {
        // execute() uses AsyncTask's default serial executor, so worker tasks run one after
        // another, not in parallel.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                runnable.run();
                return null;
            }
        }
        .execute();
    }

    @Override
    public String pathForResource(String name)
    {
        // Always returns null; no resource lookup happens on this platform.
        return null;
    }

    @Override
    public AudioOutputIntf getAudioOutput()
    {
        // Always returns null, so native callers receive no audio output object from here.
        return null;
    }
}
