/*
 * Decodes each frame file into one reused ARGB bitmap and copies its pixels as raw bytes. It feeds
 * those bytes to GifEncoder with a per-frame delay, writing into the format's file in the media
 * folder.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes a recording into a GIF through GifEncoder.
 */
class GifRecordingEncoder extends RecordingEncoder {

    @Nullable
    @Override
    File encode(@NonNull Context context, @NonNull EncodeConfig config, @NonNull List<File> framePaths) {
        long start = System.nanoTime();
        File recording = getType().getFile(context, config.getFilename());
        GifEncoder encoder = new GifEncoder(config.getWidth(), config.getHeight(), recording.getAbsolutePath());
        BitmapFactory.Options options = createBitmapOptions(config.getWidth(), config.getHeight());
        // Delay in milliseconds from the frame rate: 10 fps gives 100 ms, and integer division
        // truncates, so 3 fps gives 333.
        int frameDelay = 1000 / config.getFrameRate();
        for (int i = 0; i < framePaths.size(); i++) {
            Bitmap frame = BitmapFactory.decodeFile(framePaths.get(i).getAbsolutePath(), options);
            // A frame that cannot be decoded is logged and skipped, and encoding goes on with the
            // rest.
            if (frame == null) {
                Logger.warn("Unable to decode frame to bitmap, skipping");
                continue;
            }
            // For ARGB_8888 the byte count is width*height*4, so a 320x240 frame fills a
            // 307200-byte buffer.
            ByteBuffer rgbaPixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(rgbaPixels);
            // The last frame is held for the last-frame delay.
            encoder.addFrameWithDelay(rgbaPixels.array(), i == framePaths.size() - 1 ? config.getLastFrameDelay() : frameDelay);
        }
        Logger.logDuration("GIFEncode", start);
        // Null tells the caller that the encoder did not reach a ready state.
        return encoder.isReady() ? recording : null;
    }

    @Override
    boolean hasEncodedFile(@NonNull Context context, @NonNull String filename) {
        // A missing file has length 0, so only a non-empty file counts as encoded.
        return getType().getFile(context, filename).length() > 0;
    }

    @Override
    MediaFormat getType() {
        return MediaFormat.GIF;
    }
}
