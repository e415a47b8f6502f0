/*
 * Base for the per-format encoders. A subclass turns an ordered frame list into one file, reports
 * whether that file already exists, and names its MediaFormat, which also fixes the output path.
 * The shared helper prepares the decode options.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/**
 * Encodes a recording's frames into one file of its format.
 */
abstract class RecordingEncoder {

    /**
     * Returns the encoded file, or null when encoding failed.
     */
    @Nullable
    abstract File encode(@NonNull Context context, @NonNull EncodeConfig config, @NonNull List<File> framePaths);

    abstract boolean hasEncodedFile(@NonNull Context context, @NonNull String filename);

    abstract MediaFormat getType();

    /**
     * Frames are decoded unscaled, as ARGB_8888, into one reused bitmap of the recording's size.
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inMutable = true;
        // inBitmap makes every decode reuse this one bitmap sized to the recording, so each decode
        // overwrites the previous frame's pixels.
        options.inBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return options;
    }
}
