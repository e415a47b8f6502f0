/*
 * Encodes a list of image files into an H.264 MP4 file, using MediaCodec with a Surface as input
 * and MediaMuxer for output. encode runs encodeWithSettings once with a profile and level taken
 * from the encoder's capabilities. If that returns null while a custom profile was actually
 * applied, it runs once more without one. Each attempt builds a MediaFormat, creates and
 * configures the codec, wraps its input surface, attaches an optional last-frame overlay, and
 * opens the muxer. It then alternates between drawing decoded frames and draining encoded output
 * until end of stream, and releases everything in a finally block. The instance fields hold state
 * that these steps share within one attempt.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Mp4Encoder extends RecordingEncoder {
    /**
     * Capacity 6 with load factor 1 holds the six AVC profiles without rehashing. Only these
     * profiles are candidates when a custom profile is chosen.
     */
    private static final Set<Integer> supportedProfiles = new HashSet<>(6, 1);

    static {
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
    }

    private MediaCodec.BufferInfo bufferInfo;
    private volatile EncodeConfig config;
    /**
     * Set for each attempt, and cleared by createMediaFormat when no supported profile/level was
     * found. This lets encode skip a pointless retry.
     */
    private boolean customProfile;
    private int frameCount;
    /**
     * True only after an overlay bitmap was decoded and handed to the surface. It is passed to
     * drawFrame for the last frame and for the trailing frames.
     */
    private boolean hasOverlay;
    private InputSurface inputSurface;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private ByteBuffer[] outputBuffers;
    private int trackIndex;

    @Nullable
    @Override
    File encode(@NonNull Context context, @NonNull EncodeConfig config, @NonNull List<File> framePaths) {
        File recording = encodeWithSettings(context, config, framePaths, true);
        // A null result can also come from failures unrelated to the profile. The second attempt
        // runs whenever customProfile is still true, which means a profile and level were written
        // into the format.
        if (recording == null && customProfile) {
            Logger.warn("Failed to encode with custom profile/level combination. Attempting again without these settings");
            recording = encodeWithSettings(context, config, framePaths, false);
        }
        return recording;
    }

    /**
     * Setting `customProfile` tries to create a recording using the MediaFormat.KEY_PROFILE and
     * MediaFormat.KEY_LEVEL keys. Set `customProfile` to false to bypass this.
     */
    @Nullable
    private File encodeWithSettings(@NonNull Context context, @NonNull EncodeConfig config, @NonNull List<File> framePaths, boolean customProfile) {
        boolean lastFrameQueued = false;
        long start = System.nanoTime();

        // These fields are reset on every attempt, so the retry does not inherit the frame count
        // or track index from the failed run.
        this.config = config;
        this.trackIndex = 0;
        this.frameCount = 0;
        this.customProfile = customProfile;

        try {
            MediaFormat mediaFormat = createMediaFormat(config.getWidth(), config.getHeight(), config.getFrameRate(), customProfile);
            if (mediaFormat == null) {
                Logger.warn(new Exception("Unable to create MediaFormat"));
                return null;
            }
            codec = createEncoder(mediaFormat);
            if (codec == null) {
                return null;
            }
            // The input surface is created after configure and before start, as MediaCodec
            // requires. addOverlay needs it to exist because it calls setOverlay.
            inputSurface = new InputSurface(codec.createInputSurface());
            addOverlay(context);
            codec.start();

            File recording = getType().getFile(context, config.getFilename());
            // A failed delete is only logged, and encoding continues with the same path.
            if (!FileUtils.deleteIfExists(recording)) {
                Logger.warn("Unable to delete previous MP4 file.");
            }
            try {
                muxer = new MediaMuxer(recording.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException e) {
                Logger.error("MP4 output isn't supported on this device", e);
                return null;
            } catch (IOException e) {
                Logger.warn("Error creating MP4 file: %s", Logger.stackTrace(e));
                return null;
            }

            inputSurface.makeCurrent();
            BitmapFactory.Options options = createBitmapOptions(config.getWidth(), config.getHeight());

            outputBuffers = codec.getOutputBuffers();
            int frameIndex = 0;
            // Each pass queues at most one frame and then drains once. After the last frame is
            // queued, passes only drain until a buffer carries END_OF_STREAM. With 3 frames,
            // passes 1–3 queue frame indexes 0, 1 and 2 (index 2 is last), and later passes just
            // drain. A drain timeout returns false, so the loop keeps going.
            for (boolean finished = false; !finished; finished = drainEncoder()) {
                if (!lastFrameQueued) {
                    lastFrameQueued = encodeFrame(options, framePaths, frameIndex);
                    frameIndex++;
                }
            }
            Logger.logDuration("MP4Encode", start);
            // Frames that were skipped because they could not be decoded don't count. If none were
            // drawn, the attempt returns null.
            return this.frameCount > 0 ? recording : null;
        } catch (RuntimeException e) {
            Logger.error("Exception during encoding", e);
            return null;
        } finally {
            releaseResources();
        }
    }

    @Override
    boolean hasEncodedFile(@NonNull Context context, @NonNull String filename) {
        File recording = getType().getFile(context, filename);
        // A file of zero length counts as not encoded.
        return recording.exists() && recording.length() > 0;
    }

    private void addOverlay(Context context) {
        InputStream inputStream = null;
        hasOverlay = false;
        if (config.hasLastFrameOverlay()) {
            Bitmap overlay = null;
            // A non-zero resource id takes priority over an asset name. If opening the asset
            // fails, the method returns early with hasOverlay still false.
            if (config.getLastFrameOverlayResource() != 0) {
                overlay = BitmapFactory.decodeResource(context.getResources(), config.getLastFrameOverlayResource());
            } else if (config.getLastFrameOverlayAsset() != null && !config.getLastFrameOverlayAsset().isEmpty()) {
                try {
                    inputStream = context.getAssets().open(config.getLastFrameOverlayAsset());
                } catch (IOException e) {
                    Logger.warn("Unable to open stream to last frame overlay image %s", config.getLastFrameOverlayAsset());
                    return;
                }
                overlay = BitmapFactory.decodeStream(inputStream);
                FileUtils.closeQuietly(inputStream);
            }

            if (overlay == null) {
                Logger.error("Unable to decode overlay image to bitmap, creating recording without overlay");
            } else {
                inputSurface.setOverlay(overlay);
                hasOverlay = true;
            }
        }
    }

    /**
     * Returns first AVC encoder
     */
    @Nullable
    private MediaCodecInfo findAvcEncoder() {
        int numCodecs = MediaCodecList.getCodecCount();
        // Returns the first encoder, in MediaCodecList order, that lists the AVC MIME type.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        return codecInfo;
                    }
                }
            }
        }
        Logger.warn(new Exception("Unable to get MediaCodecInfo"));
        return null;
    }

    @Nullable
    MediaFormat createMediaFormat(
            int width, int height, int framerate, boolean customProfile) {
        MediaCodecInfo codecInfo = findAvcEncoder();
        if (codecInfo == null) {
            return null;
        }

        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        int bestProfile = -1;
        int bestLevel = -1;

        if (customProfile) {
            // Picks the entry with the numerically highest supported profile constant and takes
            // the level from that same entry. For example, Baseline (1) and High (8) give High.
            // Because the comparison is strict, a profile listed several times keeps the level of
            // its first entry.
            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : capabilities.profileLevels) {
                if (!supportedProfiles.contains(codecProfileLevel.profile)) {
                    continue;
                }
                if (codecProfileLevel.profile > bestProfile) {
                    bestProfile = codecProfileLevel.profile;
                    bestLevel = codecProfileLevel.level;
                }
            }
        }

        MediaFormat format =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, alignTo16(width), alignTo16(height));
        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Uses a fixed 1 Mbps bitrate and a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (bestProfile > -1 && bestLevel > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, bestProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, bestLevel);
        } else {
            // Clearing the field here stops encode from retrying when no profile was set.
            this.customProfile = false;
        }
        return format;
    }

    @Nullable
    MediaCodec createEncoder(@NonNull MediaFormat mediaFormat) {
        // This one BufferInfo is reused by every drainEncoder call in the attempt.
        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec encoder;
        try {
            encoder =
                    MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            Logger.error("Unable to create H.264 codec on this device", e);
            return null;
        }
        try {
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            String errorMessage = "Unable to configure MP4 codec on this device";
            // The error code and diagnostic info are only read on API 23 and later. On other
            // versions only the generic message is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                Logger.warn(
                        "Caught codec exception during configuration %d: %s\n %s",
                        codecException.getErrorCode(),
                        codecException.getDiagnosticInfo(),
                        Logger.stackTrace(e));
                errorMessage += "\n" + "Exception code: " + codecException.getErrorCode();
                errorMessage += "\n" + "Diagnostic info: " + codecException.getDiagnosticInfo();
            }
            Logger.error(errorMessage, e);
            return null;
        }
        return encoder;
    }

    /**
     * Returns whether this is the last frame of the recording
     */
    private boolean encodeFrame(BitmapFactory.Options options, List<File> framePaths, int frameIndex) {
        // With an empty list, last is false and the get below throws. That exception is caught in
        // encodeWithSettings.
        boolean last = frameIndex == framePaths.size() - 1;
        Bitmap frame = BitmapFactory.decodeFile(framePaths.get(frameIndex).getAbsolutePath(), options);
        // A frame that cannot be decoded leaves frameCount unchanged. If it is the last frame, end
        // of stream is still signalled so the drain loop can finish, but no trailing frames are
        // written.
        if (frame == null) {
            Logger.warn("Unable to decode frame to bitmap, skipping");
            if (last) {
                codec.signalEndOfInputStream();
            }
            return last;
        }

        if (inputSurface == null) throw new IllegalStateException("InputSurface doesn't exist");
        // Generate a timestamp for this frame based on its index
        long framePresentationTimeNs = frameTimeNs(frameCount, config.getFrameRate());
        // The overlay is drawn only on the last frame. frameCount grows only when drawFrame
        // reports success.
        if (inputSurface.drawFrame(frame, framePresentationTimeNs, hasOverlay && last)) {
            ++frameCount;
        }

        // If this is the last frame, output trailing frames a short time later
        if (last) {
            writeTrailingFrames(framePresentationTimeNs);
            // End of stream is signalled after the trailing frames, so they are included in the
            // output.
            codec.signalEndOfInputStream();
        }

        return last;
    }

    /**
     * Render a pair of frames with no new image to extend the video duration.
     *
     * @param start The presentation time of the last frame in nanoseconds
     */
    private void writeTrailingFrames(long start) {
        // The delay is in milliseconds. Zero or negative values add no trailing frames.
        if (config.getLastFrameDelay() < 1) {
            return;
        }

        // Half a frame duration; 1e6 because nanoseconds per millisecond
        long halfFrameNs = 1000 / config.getFrameRate() * 500000L;

        // For example, a 500 ms delay after a last frame at 1,000,000,000 ns starts the trailing
        // frames at 1,500,000,000 ns. At 30 fps they end at 1,516,500,000 ns.
        long trailingFramesStart = config.getLastFrameDelay() * 1000000L + start;

        long trailingFramesEnd = halfFrameNs + trailingFramesStart;

        // Each draw is surrounded by drains, so encoded output is pulled out while the trailing
        // frames are produced.
        drainEncoder();
        inputSurface.drawFrame(null, trailingFramesStart, hasOverlay);
        drainEncoder();
        inputSurface.drawFrame(null, trailingFramesEnd, hasOverlay);
        drainEncoder();
    }

    /**
     * Returns true if the encoder has been flushed, signalled EOS reached.
     */
    private boolean drainEncoder() {
        long timeoutUs = 500000L;
        // Waits up to 0.5 s, since the timeout is in microseconds.
        int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // Read before the index is handled. Status codes return false regardless, so stale flags
        // on those paths have no effect.
        boolean flushed = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
            return false;
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer gets its track and starts only once the codec reports its real output
            // format. trackIndex is used by every later writeSampleData call.
            trackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
            return false;
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Logger.warn("Timed out waiting for OutputBuffer, requeueing");
            return false;
        }
        if (index < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }
        // Codec config data is not written as a sample
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size > 0) {
            // Position and limit narrow the buffer to exactly the bytes of this sample.
            outputBuffers[index].position(bufferInfo.offset);
            outputBuffers[index].limit(bufferInfo.offset + bufferInfo.size);

            muxer.writeSampleData(trackIndex, outputBuffers[index], bufferInfo);
        }

        // Every dequeued buffer is released, whether it was written or not, including the one that
        // carries end of stream.
        codec.releaseOutputBuffer(index, false);

        return flushed;
    }

    /**
     * Release encoder resources. May be called after partial / failed initialization.
     */
    private void releaseResources() {
        // The surface, muxer and codec are each released in their own try block, so a failure in
        // one is logged and the later ones still run.
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException e) {
                Logger.error("Caught exception trying to release input surface", e);
            }
        }
        if (muxer != null) {
            try {
                // stop throws if the muxer was never started. The catch keeps codec release
                // reachable, and finally releases the muxer.
                muxer.stop();
            } catch (RuntimeException e) {
                Logger.error("Caught exception trying to release media muxer", e);
            } finally {
                muxer.release();
            }
        }
        if (codec != null) {
            try {
                // The codec is flushed and stopped before release. release in finally runs even if
                // either call throws.
                codec.flush();
                codec.stop();
            } catch (RuntimeException e) {
                Logger.error("Caught exception trying to release codec", e);
            } finally {
                codec.release();
            }
        }
    }

    @Override
    co.garlador.garlador.MediaFormat getType() {
        return co.garlador.garlador.MediaFormat.MP4;
    }

    private static long frameTimeNs(int frameIndex, int frameRate) {
        // 1e9 is nanoseconds per second
        return frameIndex * 1000000000L / frameRate;
    }

    /*
     * Try to ensure width and height are divisible by 16 to ensure encoder compatibility.
     */
    static int alignTo16(int value) {
        // Rounds down to the nearest multiple of 16: 1080 becomes 1072, and 720 stays 720.
        return value - (value % 16);
    }
}
