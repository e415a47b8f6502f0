// Stand-in for the native GIF library, written with the JDK's javax.imageio.
package co.garlador.garlador;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

/** One GIF at a time, complete on disk after every frame. Only the per-frame palette mode exists. */
class JNI {
    private static final String FORMAT = "javax_imageio_gif_image_1.0";
    private static ImageWriter writer;
    private static ImageOutputStream out;
    private static int width, height, frames;
    private static boolean failed;

    static synchronized void fab(int width, int height, String filename, int colorTable) {
        close();
        JNI.width = width;
        JNI.height = height;
        frames = 0;
        failed = false;
        try {
            RandomAccessFile file = new RandomAccessFile(filename, "rw");
            file.setLength(0);
            out = new FileImageOutputStream(file);
            writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
        } catch (IOException e) {
            fail(e);
        }
    }

    static synchronized void fab(byte[] rgbaPixels) {
        fab(rgbaPixels, 0);
    }

    /** delay is in milliseconds. */
    static synchronized void fab(byte[] rgbaPixels, int delay) {
        if (writer == null || failed || rgbaPixels.length < width * height * 4) {
            Logger.error("GIF frame dropped: no open GIF, earlier error or short pixel data");
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] rgb = new int[width * height];
        for (int i = 0, j = 0; i < rgb.length; i++, j += 4) {
            rgb[i] = (rgbaPixels[j] & 255) << 16 | (rgbaPixels[j + 1] & 255) << 8 | rgbaPixels[j + 2] & 255;
        }
        image.setRGB(0, 0, width, height, rgb, 0, width);
        try {
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(FORMAT);
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("delayTime", Integer.toString(delay / 10));
            if (frames == 0) {
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[]{1, 0, 0}); // loop forever
                child(root, "ApplicationExtensions").appendChild(loop);
            }
            metadata.setFromTree(FORMAT, root);
            writer.writeToSequence(new IIOImage(image, null, metadata), null);
            // Trailer keeps the file complete; the next frame overwrites it.
            long end = out.getStreamPosition();
            out.write(0x3B);
            out.flushBefore(end);
            out.seek(end);
            frames++;
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Whether at least one frame was written without error. */
    static synchronized boolean fab() {
        return frames > 0 && !failed;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (parent.item(i).getNodeName().equals(name)) return (IIOMetadataNode) parent.item(i);
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        parent.appendChild(node);
        return node;
    }

    private static void fail(IOException e) {
        Logger.error("Unable to write GIF", e);
        failed = true;
    }

    private static void close() {
        if (writer != null) writer.dispose();
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        writer = null;
        out = null;
    }
}
