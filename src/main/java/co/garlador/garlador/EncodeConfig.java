/*
 * Holds the fixed settings of one recording's encode and finds its frame files under the media
 * folder's recordings/<recordingId>. getFrames keeps only names made of digits, a dot and an
 * extension, then orders them by number. The encoders and hasRecording rely on that order.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A recording to encode: the numbered frame images ("0.png", "1.png", ...) in its own folder, and
 * the settings to encode them with.
 */
class EncodeConfig {
    private final String recordingId;
    private final int width;
    private final int height;
    private final int frameRate;
    private final int lastFrameDelay;
    private final int lastFrameOverlayResource;
    private final String lastFrameOverlayAsset;

    EncodeConfig(@Nullable String recordingId, int width, int height, int frameRate, int lastFrameDelay,
                 int lastFrameOverlayResource, @Nullable String lastFrameOverlayAsset) {
        this.recordingId = recordingId;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.lastFrameDelay = lastFrameDelay;
        this.lastFrameOverlayResource = lastFrameOverlayResource;
        this.lastFrameOverlayAsset = lastFrameOverlayAsset;
    }

    /**
     * The frames in their order; empty when there is no recording.
     */
    @NonNull
    List<File> getFrames(@NonNull Context context) {
        List<File> frames = new ArrayList<>();
        // A null id or a missing folder, where listFiles returns null, gives an empty list.
        File[] files = recordingId == null ? null : new File(FileUtils.getMediaDir(context), "recordings/" + recordingId).listFiles();
        if (files == null) {
            return frames;
        }
        for (File file : files) {
            // The whole name must match, e.g. "12.png" but not "a.png" or "12". This guarantees
            // that frameNumber finds a dot with only digits before it.
            if (file.getName().matches("[0-9]+\\..+")) {
                frames.add(file);
            }
        }
        // Numeric order, not name order: "10.png" sorts after "9.png", while a string sort would
        // put it before "2.png".
        Collections.sort(frames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(frameNumber(a), frameNumber(b));
            }
        });
        return frames;
    }

    private static int frameNumber(File frame) {
        // Parses the digits before the first dot, e.g. "12.png" gives 12.
        return Integer.parseInt(frame.getName().substring(0, frame.getName().indexOf('.')));
    }

    boolean hasRecording(@NonNull Context context) {
        // Lists and sorts the folder again on every call.
        return !getFrames(context).isEmpty();
    }

    @Nullable
    String getRecordingId() {
        return recordingId;
    }

    /**
     * The name of the encoded files, without extension.
     */
    String getFilename() {
        // Same value as the recording id, so a null id gives a null name.
        return recordingId;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getFrameRate() {
        return frameRate;
    }

    /**
     * How long the last frame is held, in milliseconds.
     */
    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    boolean hasLastFrameOverlay() {
        // Either a resource id other than 0 or a non-null asset name counts as an overlay.
        return lastFrameOverlayResource != 0 || lastFrameOverlayAsset != null;
    }

    int getLastFrameOverlayResource() {
        return lastFrameOverlayResource;
    }

    @Nullable
    String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }
}
