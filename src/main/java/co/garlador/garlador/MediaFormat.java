/*
 * Each format pairs a file extension with a MIME type. getFile builds the format's file in the
 * media folder from a base name, and isSupported gates a format on the platform level.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * The formats a recording is encoded to.
 */
enum MediaFormat {
    GIF(".gif", "image/gif"),
    MP4(".mp4", "video/mp4");

    final String extension;
    final String mimeType;

    MediaFormat(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    /**
     * MP4 needs MediaMuxer, from API 18.
     */
    boolean isSupported(@NonNull Context context) {
        // GIF is always supported. The context argument is not read.
        return this != MP4 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * The encoded file for the given name, in the SDK's media folder.
     */
    @NonNull
    File getFile(@NonNull Context context, String name) {
        // Example: name "abc" with GIF gives garlador/abc.gif under the app's files dir; a null
        // name becomes "null.gif".
        return new File(FileUtils.getMediaDir(context), name + extension);
    }
}
