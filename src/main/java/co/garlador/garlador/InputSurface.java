/*
 * Wraps a MediaCodec input Surface in an EGL window surface and draws each bitmap as a textured
 * full-screen quad, optionally blending an overlay on top. It then stamps a presentation time and
 * swaps, so the frame reaches the encoder. The constructor sets up EGL, and makeCurrent must run
 * on the drawing thread before drawFrame. The first makeCurrent builds the GL program, the vertex
 * buffer and two textures, and uploads the overlay just once, so setOverlay only has an effect
 * before that first call. release tears down EGL and releases the Surface.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** EGL window surface over a MediaCodec input Surface, drawing bitmaps as a full-screen quad. */
class InputSurface {
    /**
     * Recordable attribute, requested so that the chosen config can render into a video encoder's
     * input Surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // x, y, s, t per strip vertex. Bitmap rows upload top-down, so t = 0 maps to the top.
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
    /**
     * Passes each vertex position through and hands its texture coordinate to the fragment shader,
     * which samples the sampler's default unit 0.
     */
    private static final String VERTEX =
            "attribute vec4 p;attribute vec2 c;varying vec2 v;void main(){gl_Position=p;v=c;}";
    private static final String FRAGMENT =
            "precision mediump float;varying vec2 v;uniform sampler2D s;void main(){gl_FragColor=texture2D(s,v);}";

    private final Surface surface;
    /**
     * textures[0] receives each frame and textures[1] the overlay.
     */
    private final int[] textures = new int[2];
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Bitmap overlay;
    // Kept alive: GL reads this client-side vertex array at every draw.
    private FloatBuffer quad;

    InputSurface(Surface surface) {
        this.surface = surface;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            // v receives the EGL major and minor version; only success matters here.
            check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, v, 0, v, 1), "eglInitialize");
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for at most one config; v[0] counts the matches, and zero means no RGBA8888
            // GLES2 recordable config exists.
            check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, v, 0) && v[0] > 0, "eglChooseConfig");
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            check(context != EGL14.EGL_NO_CONTEXT, "eglCreateContext");
            // The window surface renders into the encoder's Surface passed to the constructor.
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            check(eglSurface != EGL14.EGL_NO_SURFACE, "eglCreateWindowSurface");
        } catch (RuntimeException e) {
            // The caller never gets an instance to release, so clean up here.
            release();
            throw e;
        }
    }

    private static void check(boolean ok, String op) {
        // eglGetError reports the last EGL error on the calling thread.
        if (!ok) throw new RuntimeException(op + " failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    void setOverlay(Bitmap overlay) {
        this.overlay = overlay;
    }

    /** Binds the context to this thread; the first call also sets up the program and textures. */
    void makeCurrent() {
        check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context), "eglMakeCurrent");
        // A non-null quad marks setup as done, so later calls only rebind the context.
        if (quad != null) return;
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shader compile status is read nowhere else, so this is the only GL status check in
        // setup.
        if (linked[0] == 0) throw new RuntimeException("GL link failed: " + GLES20.glGetProgramInfoLog(program));
        GLES20.glUseProgram(program);
        // A direct, native-order buffer, as GL needs for client-side arrays: 16 floats at 4 bytes
        // each make 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD);
        // The position reads floats 0 and 1 of each vertex, and the texture coordinate reads
        // floats 2 and 3.
        attrib(program, "p", 0);
        attrib(program, "c", 2);
        GLES20.glGenTextures(2, textures, 0);
        // Non-power-of-two textures need no mipmaps and edge clamping in GLES 2.
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // The loop leaves textures[1] bound, so the overlay lands in the overlay texture.
        if (overlay != null) GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
        // Bitmap pixels are premultiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void attrib(int program, String name, int offset) {
        int location = GLES20.glGetAttribLocation(program, name);
        quad.position(offset);
        // The 16-byte stride is the four floats of one vertex, and the buffer's current position
        // sets where this attribute starts.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(location);
    }

    /** Draws frame (or the previous one when null), returning whether the buffer was swapped. */
    boolean drawFrame(@Nullable Bitmap frame, long presentationTimeNs, boolean withOverlay) {
        // The frame texture comes first; with a null frame, its last upload is drawn again.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        if (frame != null) GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Four vertices as a strip make the two triangles of the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (withOverlay && overlay != null) {
            // Blending is on only for the overlay pass, so the frame itself fully replaces the
            // cleared color.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Set before the swap so that the encoder receives this frame with its timestamp.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeNs);
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first so that the surface and context can be destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Resetting the handles makes a repeated call skip the EGL teardown.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // The Surface is released here as well, so the caller gives up ownership of it at
        // construction.
        surface.release();
    }
}
