/*
 * Lists the encodings a share produces and makes a new encoder for each one through
 * constant-specific createEncoder bodies.
 */
package co.garlador.garlador;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * An encoding made for each share of a recording.
 */
enum ShareEncoding {
    GIF {
        @Override
        RecordingEncoder createEncoder() {
            return new GifRecordingEncoder();
        }
    },
    MP4 {
        @Override
        RecordingEncoder createEncoder() {
            return new Mp4Encoder();
        }
    };

    /**
     * Every constant has to override this, and each call returns a fresh encoder.
     */
    abstract RecordingEncoder createEncoder();

    /**
     * GIF, and MP4 where MediaMuxer is there (API 18).
     */
    static List<ShareEncoding> getEncodings() {
        // A new mutable list is built on each call with GIF always first, so a caller can change
        // it without affecting others.
        List<ShareEncoding> encodings = new ArrayList<>();
        encodings.add(GIF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            encodings.add(MP4);
        }
        return encodings;
    }
}
