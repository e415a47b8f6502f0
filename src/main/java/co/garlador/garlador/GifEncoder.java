/*
 * Wraps static native calls for building a GIF: the constructor sends the size, output filename
 * and color table value, then RGBA frames are fed in, optionally with a delay, and readiness is
 * polled.
 */
package co.garlador.garlador;

/**
 * API for accessing the gif encoding JNI bindings.
 */
class GifEncoder {
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;
    final GifColorTable colorTable;

    GifEncoder(int width, int height, String filename) {
        // Copies the static default once, so later changes to defaultColorTable leave this
        // encoder's table unchanged.
        colorTable = defaultColorTable;
        JNI.fab(width, height, filename, colorTable.libValue);
    }

    public void addFrame(byte[] rgbaPixels) {
        JNI.fab(rgbaPixels);
    }

    public void addFrameWithDelay(byte[] rgbaPixels, int delay) {
        JNI.fab(rgbaPixels, delay);
    }

    public boolean isReady() {
        return JNI.fab();
    }
}
