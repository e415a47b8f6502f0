/*
 * Builds the EncodeConfig for a recording id at a fixed 10 fps with a 2-second hold on the last
 * frame. It first lists the frames, then reads only the first frame's bounds to take the
 * recording's size.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.List;

/**
 * Makes the encode settings of a recording. The frames are written by the game's recorder.
 */
class RecordingSessionFactory {
    private static final int FRAME_RATE = 10;
    // Milliseconds the last frame is held
    private static final int LAST_FRAME_DELAY = 2000;

    private final Context context;

    RecordingSessionFactory(Context context) {
        this.context = context;
    }

    /**
     * Width and height are the first frame's; no last-frame overlay is set.
     */
    EncodeConfig getEncodeConfig(RecordingConfig recordingConfig) {
        // Only getFrames is used from this config, and it reads neither width nor height.
        List<File> frames = new EncodeConfig(recordingConfig.getId(), 0, 0, FRAME_RATE, LAST_FRAME_DELAY, 0, null).getFrames(context);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, so no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        if (!frames.isEmpty()) {
            BitmapFactory.decodeFile(frames.get(0).getAbsolutePath(), bounds);
        }
        // With no frames or an unreadable first frame, the size comes out as 0 by 0, since max
        // turns a negative bound into 0.
        return new EncodeConfig(recordingConfig.getId(), Math.max(bounds.outWidth, 0), Math.max(bounds.outHeight, 0),
                FRAME_RATE, LAST_FRAME_DELAY, 0, null);
    }
}
