/*
 * Singleton that owns every GL texture it creates, tracking the ids in a list so destroyGlTexture
 * can refuse others and releaseTexture can free them all at once. convertOesToTexture2D lazily
 * builds a shader program, a framebuffer and one output texture, then draws the external texture
 * into that output with the rotation and flips from textureCoords. Those three objects persist
 * between calls and are torn down only by releaseTexture, after which the next conversion rebuilds
 * them.
 */
package com.veltatix.nveffectkit.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and frees the kit's GL textures, and converts OES (camera) textures to 2D ones. Every
 * texture it creates is tracked until destroyGlTexture or releaseTexture frees it; ids it did not
 * create are never deleted. Must be called on the thread that holds the GL context.
 */
public class NveTextureHelper {
    private static final String TAG = "NveTextureHelper";

    /**
     * Passes each corner's clip position straight through and hands its texture coordinate to the
     * fragment stage.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";
    /**
     * The extension directive must precede other code for samplerExternalOES to compile; the
     * shader copies the sampled colour unchanged.
     */
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    // Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Ids created here and not yet freed; the conversion's output texture is among them.
     */
    private final List<Integer> mTextures = new ArrayList<>();
    /**
     * 0 until the first conversion builds it, and again after releaseTexture or a failed link.
     */
    private int mOesProgram;
    private int mFrameBuffer;
    /**
     * -1 or an id from createGlTexture; its width and height are kept alongside to detect a size
     * change.
     */
    private int mOesOutputTexture = -1;
    private int mOesOutputWidth;
    private int mOesOutputHeight;

    public static NveTextureHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private NveTextureHelper() {
    }

    /**
     * Creates an empty RGBA 2D texture of the given size and returns its id.
     */
    public int createGlTexture(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null data allocates storage without filling it, so the content is undefined until
        // something draws into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        EGLHelper.checkGlError("createGlTexture");
        // Recorded so destroyGlTexture accepts this id and releaseTexture frees it.
        mTextures.add(textures[0]);
        return textures[0];
    }

    /**
     * Ids of 0 or below, and ids this helper did not create (or already freed), are ignored.
     */
    public void destroyGlTexture(int textureId) {
        // Integer.valueOf makes this remove(Object): a plain int would call remove(int) and drop
        // the entry at that index instead, so id 3 would remove the fourth element.
        if (textureId <= 0 || !mTextures.remove(Integer.valueOf(textureId))) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        // Forgets the conversion target, so the next conversion creates a new texture rather than
        // drawing into a deleted id.
        if (textureId == mOesOutputTexture) {
            mOesOutputTexture = -1;
        }
    }

    /**
     * Draws the OES texture into a 2D texture of the same size, rotated by orientation (degrees)
     * and flipped as asked, and returns the 2D texture's id. The 2D texture is kept and reused
     * while the size stays the same. The caller's framebuffer and viewport are restored.
     */
    public int convertOesToTexture2D(int oesTextureId, int width, int height, int orientation, boolean mirror, boolean verticalMirror) {
        // Built on first use; if linking fails createProgram returns 0 and the next call tries
        // again.
        if (mOesProgram == 0) {
            mOesProgram = createProgram(VERTEX_SHADER, OES_FRAGMENT_SHADER);
        }
        if (mFrameBuffer == 0) {
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            mFrameBuffer = frameBuffers[0];
        }
        // Recreated on first use, after the id was freed, or on a size change: converting at
        // 720x1280 then at 1080x1920 frees the first texture and makes a new one. On first use
        // destroyGlTexture gets -1 and ignores it.
        if (mOesOutputTexture <= 0 || mOesOutputWidth != width || mOesOutputHeight != height) {
            destroyGlTexture(mOesOutputTexture);
            mOesOutputTexture = createGlTexture(width, height);
            mOesOutputWidth = width;
            mOesOutputHeight = height;
        }
        // Read before this helper's framebuffer is bound, since afterwards the query would return
        // ours.
        int[] oldFrameBuffer = new int[1];
        int[] oldViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, oldFrameBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldViewport, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mOesOutputTexture, 0);
        // The viewport must match the output size, or the quad would not fill exactly the output
        // texture.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mOesProgram);
        int positionHandle = GLES20.glGetAttribLocation(mOesProgram, "aPosition");
        int coordHandle = GLES20.glGetAttribLocation(mOesProgram, "aTextureCoord");
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, toFloatBuffer(VERTICES));
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Only the texture coordinates carry the rotation and flips; the quad itself never
        // changes.
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 0,
                toFloatBuffer(textureCoords(orientation, mirror, verticalMirror)));
        GLES20.glEnableVertexAttribArray(coordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        // Sampler set to unit 0 to match the GL_TEXTURE0 made active just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mOesProgram, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attribute arrays, the external texture binding and the program are cleared so the
        // caller's later GL work does not inherit them.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFrameBuffer[0]);
        GLES20.glViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
        EGLHelper.checkGlError("convertOesToTexture2D");
        // The same id comes back on every call while the size holds, so each conversion overwrites
        // the previous result.
        return mOesOutputTexture;
    }

    /**
     * Frees every texture created here, the framebuffer and the shader program.
     */
    public void releaseTexture() {
        if (!mTextures.isEmpty()) {
            // Copied into an int array so one glDeleteTextures call frees them all.
            int[] textures = new int[mTextures.size()];
            for (int i = 0; i < textures.length; i++) {
                textures[i] = mTextures.get(i);
            }
            GLES20.glDeleteTextures(textures.length, textures, 0);
            mTextures.clear();
        }
        // The output texture was in the list and is now deleted; -1 makes the next conversion
        // create a new one, whatever the stored width and height.
        mOesOutputTexture = -1;
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
            mFrameBuffer = 0;
        }
        if (mOesProgram != 0) {
            GLES20.glDeleteProgram(mOesProgram);
            mOesProgram = 0;
        }
        EGLHelper.checkGlError("releaseTexture");
    }

    /**
     * Texture coordinates of the quad's corners: each corner is turned by orientation degrees
     * about the centre, then mirrored left-right and/or top-bottom, and mapped to 0..1.
     */
    private static float[] textureCoords(int orientation, boolean mirror, boolean verticalMirror) {
        double radians = Math.toRadians(orientation);
        // Rounding makes cos and sin exactly -1, 0 or 1, so coordinates land exactly on 0 or 1
        // instead of carrying tiny errors such as cos 90° giving about 6e-17.
        float cos = Math.round(Math.cos(radians));
        float sin = Math.round(Math.sin(radians));
        float[] coords = new float[VERTICES.length];
        for (int i = 0; i < VERTICES.length; i += 2) {
            // Trace for 90 degrees (cos 0, sin 1): corner (-1,-1) becomes x = 1, y = -1, so the
            // bottom-left vertex samples texture point (1, 0); with mirror it samples (0, 0).
            float x = VERTICES[i] * cos - VERTICES[i + 1] * sin;
            float y = VERTICES[i] * sin + VERTICES[i + 1] * cos;
            coords[i] = ((mirror ? -x : x) + 1f) / 2f;
            coords[i + 1] = ((verticalMirror ? -y : y) + 1f) / 2f;
        }
        return coords;
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // Four bytes per float, native byte order, and position 0 so GL reads from the first
        // value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link is logged and the program deleted; 0 tells the caller nothing was built.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            NveLog.e(TAG, "createProgram: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged; the shader is still returned, so the failure shows up
        // as a link failure in createProgram.
        if (compiled[0] != GLES20.GL_TRUE) {
            NveLog.e(TAG, "loadShader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization runs once even across threads.
     */
    private static class InstanceHolder {
        private static final NveTextureHelper INSTANCE = new NveTextureHelper();
    }
}
