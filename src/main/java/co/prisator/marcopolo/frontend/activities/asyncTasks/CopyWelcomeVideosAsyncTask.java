/*
 * Copies each walkthrough's raw resource into app-private storage on a background thread, one at a
 * time in list order. After each copy it releases that walkthrough's latch so that code waiting on
 * it can proceed. A file that already exists is skipped. A failed copy is logged and its partial
 * file is deleted, but the latch is still counted down.
 */
package co.prisator.marcopolo.frontend.activities.asyncTasks;

import android.content.Context;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.tasks.BackgroundTask;
import co.prisator.marcopolo.frontend.activities.WalkthroughActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyWelcomeVideosAsyncTask extends BackgroundTask {

    private static final Logger Log = LoggerFactory.getLogger(CopyWelcomeVideosAsyncTask.class);

    private final Context _context;
    /**
     * Holds the target of the copy in progress. It is reassigned for each walkthrough, so its
     * value only means something inside copyRawToFile.
     */
    private File _file;

    public CopyWelcomeVideosAsyncTask(Context context) {
        super("Copy welcome videos");
        _context = context;
    }

    @Override
    protected void doInBackground() {
        for (WalkthroughActivity.Walkthrough walkthrough : MainApplication.getInstance().getWalkthroughs()) {
            copyRawToFile(walkthrough._res, walkthrough._filename);
            // Exceptions are caught inside copyRawToFile, so this runs after every copy attempt,
            // and waiters are not left blocked by a failed copy.
            walkthrough._readyLatch.countDown();
        }
    }

    private void copyRawToFile(int id, String fileName) {
        _file = new File(_context.getFilesDir(), fileName);
        if (!_file.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = _context.getResources().openRawResource(id);
                out = _context.openFileOutput(_file.getName(), Context.MODE_PRIVATE);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.error("tag", e.getMessage());
                _file.delete();
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
