/*
 * Tests the encoding path with Robolectric. It checks the GIF frames and delays produced by a real
 * share, and that failing encodings still reach their shared barrier. It also checks the profile,
 * level and width that MP4 picks from a fake AVC encoder, and when an MP4 counts as encoded.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

public class EncodingTest extends TestSupport {
    @Test
    public void shareEncodesRecordingToGifOnce() throws Exception {
        writeFrames("level-1", 3, 40, 30);
        // Shares with score 7 and no callback; the intent that gets started carries the new share
        // id.
        Garlador.sharingManager.share(new ShareConfig().recordingId("level-1"), "7", null);
        String shareId = startedIntent().getStringExtra("EXTRA_SHARE_ID");
        waitFor(() -> api.uploads.get(shareId));

        File gif = MediaFormat.GIF.getFile(game, "level-1");
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Three frames were written and three images are read back, each 40 by 30.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                assertEquals(40, reader.getWidth(i));
                assertEquals(30, reader.getHeight(i));
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays count hundredths of a second: every frame but the last has 10, that
                // is 0.1 s, and the last holds 200, that is 2 s.
                assertEquals(i == 2 ? "200" : "10", control.getAttribute("delayTime"));
            }
        }
        // An old modification time marks the file; if the second share re-encoded the GIF, this
        // time would change.
        assertTrue(gif.setLastModified(1000000L));
        Garlador.sharingManager.share(new ShareConfig().recordingId("level-1"), "7", null);
        String secondId = startedIntent().getStringExtra("EXTRA_SHARE_ID");
        waitFor(() -> api.uploads.get(secondId));
        assertEquals(1000000L, gif.lastModified());
    }

    @Test
    public void encodingsMeetAtTheBarrierWhenTheyFail() throws Exception {
        writeFrames("broken", 1, 8, 8);
        // No frame written: not ready. No size: the GIF encoding throws.
        assertNull(new GifRecordingEncoder().encode(game, new EncodeConfig("broken", 8, 8, 10, 0, 0, null), Collections.emptyList()));
        EncodeConfig config = new EncodeConfig("broken", 0, 0, 10, 0, 0, null);

        // Three parties: the two encodings and this thread. await with a timeout throws
        // TimeoutException unless both encodings arrive, so the test passes only if each failing
        // encoding still reaches the barrier.
        CyclicBarrier barrier = new CyclicBarrier(3);
        ChannelShareSender sender = new ChannelShareSender(game);
        ShareTracker tracker = new ShareTracker(game, api.url(), "test-id", "test-key", new ShareJsonMapper());
        sender.startEncoding(ShareEncoding.GIF, config, new ShareConfig(), new Share("broken", null), tracker, barrier);
        sender.startEncoding(ShareEncoding.MP4, config, new ShareConfig(), new Share("broken", null), tracker, barrier);
        barrier.await(10, TimeUnit.SECONDS);
    }

    private static void addAvcEncoder(int... profileLevels) {
        // Arguments are profile, level pairs; an odd trailing value is dropped by the integer
        // division.
        CodecProfileLevel[] levels = new CodecProfileLevel[profileLevels.length / 2];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profileLevels[2 * i];
            levels[i].level = profileLevels[2 * i + 1];
        }
        // Registers one encoder named avc.encoder for AVC at 320 by 240, with the surface color
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setIsEncoder(true).setProfileLevels(levels).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface}).build()).build());
    }

    @Test
    public void mp4TakesTheHighestSupportedProfileAtItsFirstLevel() {
        // Offers Baseline 3.1, High 4, High 5.1 and Constrained High 5.2. The expected result is
        // High at level 4, the first level listed for High.
        addAvcEncoder(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel31,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51,
                CodecProfileLevel.AVCProfileConstrainedHigh, CodecProfileLevel.AVCLevel52);
        android.media.MediaFormat format = new Mp4Encoder().createMediaFormat(1080, 720, 10, true);
        assertEquals(CodecProfileLevel.AVCProfileHigh, format.getInteger(android.media.MediaFormat.KEY_PROFILE));
        assertEquals(CodecProfileLevel.AVCLevel4, format.getInteger(android.media.MediaFormat.KEY_LEVEL));
        // 1080 rounds down to a multiple of 16: 1080 / 16 = 67.5, and 67 × 16 = 1072. 720 is
        // already 45 × 16. alignTo16(15) likewise gives 0.
        assertEquals(1072, format.getInteger(android.media.MediaFormat.KEY_WIDTH));
        assertEquals(0, Mp4Encoder.alignTo16(15));
    }

    @Test
    public void mp4WithoutMatchingProfileIsNotRetriedWithIt() {
        addAvcEncoder(CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCLevel31);
        Mp4Encoder encoder = new Mp4Encoder();
        // Sets the private flag directly. With only Constrained Baseline offered, the format has
        // no profile key and the flag ends up cleared.
        ReflectionHelpers.setField(encoder, "customProfile", true);
        assertFalse(encoder.createMediaFormat(320, 240, 10, true).containsKey(android.media.MediaFormat.KEY_PROFILE));
        assertFalse((Boolean) ReflectionHelpers.getField(encoder, "customProfile"));
    }

    @Test
    public void mp4NeedsAnAvcEncoderAndANonEmptyFile() throws Exception {
        File frames = writeFrames("level-1", 1, 16, 16);
        EncodeConfig config = new RecordingSessionFactory(game).getEncodeConfig(new RecordingConfig().id("level-1"));
        Mp4Encoder encoder = new Mp4Encoder();
        // This test registers no AVC encoder, so encoding the single frame returns null.
        assertNull(encoder.encode(game, config, Collections.singletonList(new File(frames, "0.png"))));

        File mp4 = MediaFormat.MP4.getFile(game, "level-1");
        mp4.createNewFile();
        // An empty file does not count as encoded; a file with one written byte does.
        assertFalse(encoder.hasEncodedFile(game, "level-1"));
        new FileOutputStream(mp4).write(1);
        assertTrue(encoder.hasEncodedFile(game, "level-1"));
    }
}
