// Stand-in for the effect SDK's NvsEffectRenderCore (the SDK and its GPU renderer can't be had here): a
// plain renderer that checks what it is given and hands frames back unchanged. Buffer rendering returns
// a copy of the input frame; texture rendering and upload succeed for valid textures; a download gives
// an empty RGBA frame of the asked size.
package com.meicam.effect.sdk;

import com.meicam.sdk.NvsVideoFrameInfo;
import com.meicam.sdk.NvsVideoResolution;

import java.nio.ByteBuffer;

public class NvsEffectRenderCore {
    private static final int NO_ERROR = 0;
    private static final int ERROR_UNKNOWN = -1;
    private static final int ERROR_INVALID_TEXTURE = -2;

    private boolean initialized;

    NvsEffectRenderCore() {
    }

    public boolean initialize(int coreFlags) {
        initialized = true;
        return true;
    }

    public int renderEffects(NvsEffect[] effects, int inputTexId, ByteBuffer inputFrameBuffer, NvsVideoFrameInfo info,
                             int physicalOrientation, NvsVideoResolution resolution, int outputTexId, long timestampUs, int flags) {
        if (!canRender(effects)) {
            return ERROR_UNKNOWN;
        }
        if (inputTexId <= 0 || outputTexId <= 0) {
            return ERROR_INVALID_TEXTURE;
        }
        // Nothing is drawn into outputTexId in this stub; the SDK's render core renders the
        // effects into that texture.
        return NO_ERROR;
    }

    public ByteBuffer renderEffects(NvsEffect[] effects, byte[] inputData, NvsVideoFrameInfo info, int physicalOrientation,
                                    int outputPixelFormat, boolean upsideDownOutput, long timestampUs, int flags) {
        if (!canRender(effects) || inputData == null) {
            return null;
        }
        ByteBuffer output = ByteBuffer.allocateDirect(inputData.length);
        output.put(inputData);
        output.flip();
        return output;
    }

    public int uploadVideoFrameToTexture(byte[] data, NvsVideoFrameInfo info, int texId) {
        if (!initialized || data == null) {
            return ERROR_UNKNOWN;
        }
        return texId > 0 ? NO_ERROR : ERROR_INVALID_TEXTURE;
    }

    public ByteBuffer downloadFromTexture(int texId, NvsVideoResolution resolution, int pixelFormat, int flags) {
        if (!initialized || texId <= 0 || resolution == null) {
            return null;
        }
        return ByteBuffer.allocateDirect(resolution.imageWidth * resolution.imageHeight * 4);
    }

    /** The stand-in keeps no GPU resources per effect or in a cache. */
    public void clearEffectResources(NvsEffect effect) {
    }

    public void clearCacheResources() {
    }

    public void cleanUp() {
        initialized = false;
    }

    private boolean canRender(NvsEffect[] effects) {
        if (!initialized || effects == null) {
            return false;
        }
        for (NvsEffect effect : effects) {
            if (effect == null || effect.isReleased()) {
                return false;
            }
        }
        return true;
    }
}
