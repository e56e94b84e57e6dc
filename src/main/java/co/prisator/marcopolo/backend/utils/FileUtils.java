/*
 * Small file helpers: making a file name from a blob key, a Base64 MD5 of a byte range, free
 * space, and copying streams into files. Both copy methods pass through copy, which drains the
 * input in 1 KB chunks. The copy and space methods report failure through return values or
 * fallbacks. The MD5 methods throw instead.
 */
package co.prisator.marcopolo.backend.utils;

import android.content.Context;
import android.os.StatFs;
import android.util.Base64;

import co.prisator.marcopolo.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger Log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * "a/b" becomes "a+b". Keys that already contain '+' cannot be told apart after the mapping.
     */
    public static String getFilenameFromKey(String key) {
        // Replace "/" in the blob key so it can be used as a file name
        return key.replace('/', '+');
    }

    /**
     * Hashes contentLen bytes starting at startPos. For contentLen 7000, the first read of 5000
     * leaves 2000 to go; a second full read drives the count to -3000, so only 5000-3000=2000 of
     * those bytes are hashed. If the file ends early, fewer bytes are hashed.
     */
    public static String getBase64EncodedMd5(RandomAccessFile raf, int startPos, int contentLen) throws NoSuchAlgorithmException, IOException {
        final MessageDigest md = MessageDigest.getInstance("MD5");

        md.reset();

        raf.seek(startPos);
        int contentRead = contentLen;
        byte[] tmpContent = new byte[5000];
        while (true) {
            int incRead = raf.read(tmpContent);
            if (incRead != -1) {
                contentRead -= incRead;
                if (contentRead < 0) {
                    md.update(tmpContent, 0, incRead + contentRead);
                    break;

                } else {
                    md.update(tmpContent, 0, incRead);

                }
            } else {
                break;
            }
        }
        byte[] digest = md.digest();
        // Base64.DEFAULT adds a trailing newline to the result, unlike the NO_WRAP encoding used
        // for block ids.
        return Base64.encodeToString(digest, 0, digest.length, Base64.DEFAULT);
    }

    public static String getBase64EncodedMd5(RandomAccessFile raf) throws NoSuchAlgorithmException, IOException {
        // Hashes the whole file from offset 0.
        return getBase64EncodedMd5(raf, 0, (int) raf.length());
    }

    /**
     * Block size and available blocks are held as longs before multiplying, so large volumes do
     * not overflow int. Any failure, including a bad path, returns Double.MAX_VALUE, which passes
     * every minimum free-space check.
     */
    public static double getFreeSpaceMB(File mountPoint) {
        double deviceFreeSpace;
        try {
            StatFs stat = new StatFs(mountPoint.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            deviceFreeSpace = bytesToMB(blockSize * availableBlocks);
        } catch(Throwable t) {
            deviceFreeSpace = Double.MAX_VALUE;
            Log.warn("Failed to get free space on device");
        }
        return deviceFreeSpace;
    }

    public static double bytesToMB(double bytes) {
        // Divides by 1024 × 1024, so 5242880 bytes gives 5.0.
        return bytes / 1048576.0;
    }

    public static boolean copyRawResourceToFile(int resourceID, String outputFileName, Context ctx) {
        Log.info("Copying resource to " + outputFileName);
        boolean copySuccess = false;
        // The destination is under MainApplication's files directory, not ctx's. FileOutputStream
        // truncates any existing file there.
        File destFile = new File(MainApplication.getInstance().getFilesDir(), outputFileName);
        try {
            InputStream inStream = ctx.getResources().openRawResource(resourceID);
            OutputStream outStream = new FileOutputStream(destFile);
            copy(inStream, outStream);
            copySuccess = true;
        } catch (IOException e) {
            Log.error("Failed to copy resource to " + destFile.getPath(), e);
        }
        return copySuccess;
    }

    public static boolean copyFile(File sourceFile, File destinationFile) {
        Log.info("Copying file from: " + sourceFile + " to: " + destinationFile);
        boolean copySuccess = false;
        try {
            InputStream inStream = new FileInputStream(sourceFile);
            OutputStream outStream = new FileOutputStream(destinationFile);
            copy(inStream, outStream);
            copySuccess = true;
        } catch (IOException e) {
            Log.error("Failed to copy file to " + destinationFile.getPath(), e);
        }
        return copySuccess;
    }

    private static void copy(InputStream srcStream, OutputStream destStream) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream. A 0-byte read just loops again with an empty write.
        while ((len = srcStream.read(buf, 0, buf.length)) >= 0) {
            destStream.write(buf, 0, len);
        }
        srcStream.close();
        // Flushing before close pushes any buffered bytes out before the stream is released.
        destStream.flush();
        destStream.close();
    }

}
