/*
 * Static file helpers used across the SDK. They cover the media folder layout under the app's
 * private files dir and copying resources and paths into that folder. They also provide extension
 * and sort utilities and a Handler on its own looper thread. getMediaDir is the root that every
 * other path is built on, and each folder getter creates its folder when called.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileUtils {

    /**
     * A handler on a new, started thread of that name.
     */
    static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, which is why start
        // must come first.
        return new Handler(thread.getLooper());
    }

    /**
     * The SDK's media folder, served by GarladorFileProvider.
     */
    static File getMediaDir(Context context) {
        File dir = new File(context.getFilesDir(), "garlador");
        // The mkdirs result is ignored. It is false when the folder already exists, which is the
        // usual case.
        dir.mkdirs();
        return dir;
    }

    /**
     * Where media waits for its upload, as "<shareId><extension>".
     */
    static File getSharesDir(Context context) {
        File dir = new File(getMediaDir(context), "shares");
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies a raw resource into the media folder, under the resource's file name.
     */
    @Nullable
    static File fromResource(Context context, int resourceId) {
        TypedValue value = new TypedValue();
        // Resolving with true fills value.string with the resource's file path, whose last segment
        // becomes the name of the copy.
        context.getResources().getValue(resourceId, value, true);
        try {
            return copy(context.getResources().openRawResource(resourceId), new File(value.string.toString()).getName(), context);
        } catch (IOException e) {
            Logger.error("Unable to copy resource", e);
            return null;
        }
    }

    /**
     * Copies a file into the media folder, so that the file provider can serve it.
     */
    @Nullable
    static File fromPath(Context context, String path) {
        File source = new File(path);
        try {
            // The input stream is closed inside copy, also when copying fails.
            return copy(new FileInputStream(source), source.getName(), context);
        } catch (IOException e) {
            Logger.error("Unable to copy " + path, e);
            return null;
        }
    }

    private static File copy(InputStream in, String name, Context context) throws IOException {
        // FileOutputStream truncates, so an existing file of that name is overwritten.
        File target = new File(getMediaDir(context), name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed here, so callers hand over ownership of the input stream.
            closeQuietly(in);
            closeQuietly(out);
        }
        return target;
    }

    /**
     * The extension with its dot, e.g. ".gif", or "" when there is none.
     */
    @NonNull
    static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // lastIndexOf takes the final dot: "a.tar.gz" gives ".gz".
        return dot < 0 ? "" : name.substring(dot);
    }

    static List<File> sortByLastModified(List<File> files, final boolean oldestFirst) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                // Long.compare returns -1, 0 or 1, so negating it reverses the order to newest
                // first.
                return oldestFirst ? order : -order;
            }
        });
        return files;
    }

    /**
     * False only when the file exists and could not be deleted.
     */
    static boolean deleteIfExists(File file) {
        return !file.exists() || file.delete();
    }

    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Close failures are only logged, so this never throws.
                Logger.warn("Unable to close stream: %s", e.getMessage());
            }
        }
    }
}
