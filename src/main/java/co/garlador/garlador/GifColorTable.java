/*
 * Maps a color table mode to the integer the GIF library expects, which is kept in libValue.
 */
package co.garlador.garlador;

/**
 * Color table modes of the GIF library.
 */
enum GifColorTable {
    // A palette built for each frame
    DYNAMIC(0);

    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
