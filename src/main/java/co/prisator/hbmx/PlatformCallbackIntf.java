/*
 * Lists the platform services that native code calls back into: starting threads, temporary files,
 * HTTP connections, posting tasks to the main or worker thread, resource paths and audio output.
 */
package co.prisator.hbmx;

public abstract class PlatformCallbackIntf
{
    public abstract void startThread(RunnableIntf task);
    public abstract void startHighPriorityThread(RunnableIntf task);
    public abstract String createTempFile();
    public abstract HttpConnectionIntf createHttpConnection(String url);
    public abstract void runOnMain(RunnableIntf task);
    public abstract void runOnWorker(RunnableIntf task);
    public abstract String pathForResource(String name);
    public abstract AudioOutputIntf getAudioOutput();
}
