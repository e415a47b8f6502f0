/*
 * Runs one encoding per call on its own named thread. The thread reads the recording's frames,
 * then reuses an already encoded file or encodes a new one. It may then meet the other encoding
 * threads at a shared CyclicBarrier, and finally passes the file to ShareTracker.trackFile. The
 * only state the threads share is the barrier and the tracker.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * Encodes a share's recording in the background and hands the file to the tracker.
 */
class ChannelShareSender {
    private final Context context;

    ChannelShareSender(Context context) {
        this.context = context;
    }

    /**
     * A recording already encoded is not encoded again. With a barrier, the thread waits there
     * for the other encodings, also when its own failed, before the file goes to the tracker.
     */
    void startEncoding(@NonNull final ShareEncoding encoding, @NonNull final EncodeConfig encodeConfig, @NonNull ShareConfig shareConfig,
                       @NonNull final Share share, @NonNull final ShareTracker shareTracker, @Nullable final CyclicBarrier barrier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecordingEncoder encoder = encoding.createEncoder();
                File file = null;
                try {
                    List<File> frames = encodeConfig.getFrames(context);
                    // No frames means no file, yet the thread still reaches the barrier in the
                    // finally block, so the other parties are not left waiting.
                    if (frames.isEmpty()) {
                        Logger.warn("No recording to encode for %s", encoding);
                    } else if (encoder.hasEncodedFile(context, encodeConfig.getFilename())) {
                        file = encoder.getType().getFile(context, encodeConfig.getFilename());
                    } else {
                        file = encoder.encode(context, encodeConfig, frames);
                    }
                } catch (RuntimeException e) {
                    Logger.error("Unable to encode " + encoding, e);
                } finally {
                    // The await sits in finally so that a RuntimeException from encoding still
                    // counts this party; otherwise the other threads at a barrier sized for all
                    // encodings would wait on it.
                    if (barrier != null) {
                        try {
                            barrier.await();
                        } catch (InterruptedException | BrokenBarrierException e) {
                            Logger.warn("Encoding barrier broken: %s", e);
                        }
                    }
                }
                // Tracking happens after the barrier, so with a barrier no file is tracked until
                // every encoding has finished or failed.
                if (file != null) {
                    shareTracker.trackFile(context, encoder.getType(), file, share);
                }
            }
        }, "Encode" + encoding).start();
    }
}
