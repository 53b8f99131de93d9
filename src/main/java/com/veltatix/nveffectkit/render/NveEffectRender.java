/*
 * Renders one frame through the effect render core in one of three modes: texture to texture, CPU
 * buffer uploaded to a texture, or buffer to buffer. It returns an NveRenderOutput that holds the
 * resulting texture or bytes and an error code. setupRenderWithContext must run first, to create
 * the core and start listening to device orientation. The core itself is initialized lazily,
 * either by renderEffects once the input has passed validation and the no-effect pass-through, or
 * by getEffectRenderCore. Outputs are pooled: callers return them with recycleOutput and a later
 * render reuses one, while cleanUp frees textures, the core and pooled outputs.
 */
package com.veltatix.nveffectkit.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.view.OrientationEventListener;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsVideoFrameInfo;
import com.meicam.sdk.NvsVideoResolution;
import com.veltatix.nveffectkit.render.enumeration.NveCoreFlags;
import com.veltatix.nveffectkit.render.enumeration.NveFormatType;
import com.veltatix.nveffectkit.render.enumeration.NveRenderError;
import com.veltatix.nveffectkit.render.enumeration.NveTextureLayout;
import com.veltatix.nveffectkit.render.enumeration.NveTextureType;
import com.veltatix.nveffectkit.utils.EGLHelper;
import com.veltatix.nveffectkit.utils.NveBufferHelper;
import com.veltatix.nveffectkit.utils.NveLog;
import com.veltatix.nveffectkit.utils.NveTextureHelper;
import com.veltatix.nveffectkit.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 效果渲染器类
 * 用于处理视频效果的渲染和输出
 */
public class NveEffectRender {
    private static final String TAG = "NveEffectRender";
    /**
     * Used only to compute the physical orientation when the input supplies none; it is null if
     * setup received a null context.
     */
    private Context mContext;
    // 设备方向
    private int mDeviceOrientation = 0;
    /**
     * Writes device rotation in degrees into mDeviceOrientation. It is created only when setup
     * gets a non-null context, and enabled only if the sensor can detect orientation.
     */
    private OrientationEventListener mOrientationListener;
    // 视频分辨率
    private NvsVideoResolution mVideoResolution;
    // 渲染核心
    private NvsEffectRenderCore mEffectRenderCore;
    // 渲染核心标志
    private int mRenderCoreFlags = -1;
    // 渲染开始时间
    private long renderStartTime = 0;

    /**
     * Returns null before setupRenderWithContext or after cleanUp. Otherwise it first tries to
     * initialize the core, and still returns the core if that initialization fails.
     */
    public NvsEffectRenderCore getEffectRenderCore() {
        if (mEffectRenderCore == null) {
            return null;
        }

        if (!hasInitRenderCore) {
            initRenderCore();
        }
        return mEffectRenderCore;
    }

    // 设置渲染核心标志
    public void setRenderCoreFlags(int flags) {
        mRenderCoreFlags = flags;
    }

    /**
     * 设置渲染上下文
     * 
     * @param context 应用上下文
     * @param effectSdkContext 效果SDK上下文
     */
    public void setupRenderWithContext(Context context, NvsEffectSdkContext effectSdkContext) {
        mContext = context;
        // Creates a new core on every call. imagePAR is fixed at 1:1, while image width and height
        // are set per frame in renderEffects.
        mEffectRenderCore = effectSdkContext.createEffectRenderCore();
        mVideoResolution = new NvsVideoResolution();
        mVideoResolution.imagePAR = new NvsRational(1, 1);

        if (context != null) {
            mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int rotation) {
                    // Values arrive in degrees, or as OrientationEventListener.ORIENTATION_UNKNOWN
                    // (-1) when the device is close to flat, and are passed on unchanged to the
                    // orientation calculation.
                    mDeviceOrientation = rotation;
                }
            };
            if (mOrientationListener.canDetectOrientation()) {
                mOrientationListener.enable();
            }
        }
    }

    // 是否已经初始化渲染核心
    private boolean hasInitRenderCore = false;


    // 初始化渲染核心
    private void initRenderCore() {
        if (!hasInitRenderCore) {
            // A negative value means no flags were set through setRenderCoreFlags, so 4K support
            // is requested by default.
            if (mRenderCoreFlags < 0) {
                mRenderCoreFlags = NveCoreFlags.NVE_CORE_FLAGS_SUPPORT_4K.getFlags();
            }

            boolean initialize = mEffectRenderCore.initialize(mRenderCoreFlags);
            // On failure hasInitRenderCore stays false, so the next render or getEffectRenderCore
            // call tries again.
            if (!initialize) {
                NveLog.e(TAG, "initRenderCore: initialize is failed!");
                return;
            }
            hasInitRenderCore = true;
            // The clock for the fallback render timestamp starts here. Timestamps therefore count
            // from the first successful initialization, and start again after cleanUp.
            renderStartTime = System.currentTimeMillis();
        }
    }

    // 渲染输出容器
    private final List<NveRenderOutput> mOutputContainer = new ArrayList<>();

    /**
     * 渲染效果
     * 
     * @param renderInput 渲染输入
     * @param renderEffects 渲染效果列表
     * @return 渲染输出
     */
    public NveRenderOutput renderEffects(NveRenderInput renderInput, List<NvsEffect> renderEffects) {
        // The output is taken from the recycle pool before validation, so even an invalid-input
        // result reuses a pooled object.
        NveRenderOutput renderOutput = createRenderOutput();

        if (renderInput == null) {
            NveLog.e(TAG, "renderEffects: NvRenderInput is null!");
            renderOutput.setErrorCode(NveRenderError.INVALID_INPUT_PARAM);
            return renderOutput;
        }

        NveRenderConfig renderConfig = renderInput.getConfig();
        if (renderConfig == null) {
            NveLog.e(TAG, "renderEffects: NvRenderConfig is null!");
            renderOutput.setErrorCode(NveRenderError.INVALID_INPUT_PARAM);
            return renderOutput;
        }

        NveRenderConfig.NveRenderMode renderMode = renderConfig.getRenderMode();
        // Texture input needs a texture with an id of 0 or more, and the buffer modes need image
        // bytes. If either check fails, INVALID_INPUT_PARAM is returned without touching the
        // render core.
        if (renderMode == NveRenderConfig.NveRenderMode.TEXTURE_TEXTURE
                && (renderInput.getTexture() == null || renderInput.getTexture().getTextureId() < 0)) {
            NveLog.e(TAG, "renderEffects: input texture error");
            renderOutput.setErrorCode(NveRenderError.INVALID_INPUT_PARAM);
            return renderOutput;
        }

        if ((renderMode == NveRenderConfig.NveRenderMode.BUFFER_TEXTURE
                || renderMode == NveRenderConfig.NveRenderMode.BUFFER_BUFFER) &&
                (renderInput.getImageBuffer() == null || renderInput.getImageBuffer().getData() == null)) {
            NveLog.e(TAG, "renderEffects: input image buffer is null!");
            renderOutput.setErrorCode(NveRenderError.INVALID_INPUT_PARAM);
            return renderOutput;
        }

        // With no effects, texture-to-texture and buffer-to-buffer pass the input straight through
        // without initializing the core. Buffer-to-texture is not included here because it still
        // has to upload the buffer into a texture.
        if ((renderMode == NveRenderConfig.NveRenderMode.TEXTURE_TEXTURE
                || renderMode == NveRenderConfig.NveRenderMode.BUFFER_BUFFER) && (renderEffects == null || renderEffects.isEmpty())) {
            renderOutput.cleanup();
            NveTexture outputTexture = renderOutput.getTexture();
            // A buffer-to-buffer input may carry no texture; the output then keeps a fresh one.
            if (renderInput.getTexture() != null) {
                outputTexture.setMirror(renderInput.getTexture().isMirror());
                outputTexture.setTextureId(renderInput.getTexture().getTextureId());
                outputTexture.setTextureType(renderInput.getTexture().getTextureType());
                outputTexture.setTextureLayout(renderInput.getTexture().getTextureLayout());
                outputTexture.setSize(renderInput.getTexture().getSize());
            }
            renderOutput.setImageBuffer(renderInput.getImageBuffer());
            // false marks the output as not owning its texture, since that id belongs to the
            // caller's input.
            renderOutput.updateReleaseState(false);
            renderOutput.setErrorCode(NveRenderError.NO_ERROR);
            return renderOutput;
        }

        // 初始化渲染核心
        initRenderCore();

        // Mirror comes from the texture in texture mode and from the image buffer in the other
        // modes. displayRotation is 0 when no buffer is given.
        boolean mirror = getMirror(renderMode, renderInput);
        int displayRotation = renderInput.getImageBuffer() == null ? 0 : renderInput.getImageBuffer().getDisplayRotation();
        int physicalOrientation = getPhysicalOrientation(renderInput, mDeviceOrientation, mirror);
        // Converts milliseconds since initialization to microseconds, the unit of render
        // timestamps: 40 ms gives 40000 us. A caller timestamp of 0 or more overrides this value.
        long elapsedTimeUs = (System.currentTimeMillis() - renderStartTime) * 1000;
        long renderTimestamp = renderInput.getRenderTimestamp() >= 0 ? renderInput.getRenderTimestamp() : elapsedTimeUs;
        NvsVideoFrameInfo videoFrameInfo = new NvsVideoFrameInfo();
        videoFrameInfo.displayRotation = displayRotation;
        videoFrameInfo.flipHorizontally = mirror;
        // Every frame is described to the core as BT.601, full-range YUV.
        videoFrameInfo.isRec601 = true;
        videoFrameInfo.isFullRangeYuv = true;
        videoFrameInfo.pixelFormat = renderInput.getPixelFormat();

        NveImageBuffer imageBuffer = renderInput.getImageBuffer();
        if (imageBuffer != null) {
            videoFrameInfo.frameWidth = imageBuffer.getSize().getWidth();
            videoFrameInfo.frameHeight = imageBuffer.getSize().getHeight();
            int pixelFormat = renderInput.getPixelFormat();
            // Row pitches are passed only for NV21, YUV420 and NV12; other formats leave the frame
            // info's defaults.
            boolean isYuv = pixelFormat == NveFormatType.VIDEO_FRAME_PIXEL_FROMAT_NV21.getType() ||
                    pixelFormat == NveFormatType.VIDEO_FRAME_PIXEL_FROMAT_YUV420.getType() ||
                    pixelFormat == NveFormatType.VIDEO_FRAME_PIXEL_FROMAT_NV12.getType();
            if (isYuv) {
                videoFrameInfo.rowPitchY = imageBuffer.getRowPitchY();
                videoFrameInfo.rowPitchUV = imageBuffer.getRowPitchUV();
            }
        } else {
            // Texture input without a buffer gets an empty placeholder, so imageBuffer.getData()
            // below can still be called and returns null.
            imageBuffer = new NveImageBuffer();
        }

        // Holds the framebuffer that was bound before the core runs; restoreFboBuffer rebinds it
        // at the end.
        int[] value = new int[1];
        switch (renderConfig.getRenderMode()) {
            case TEXTURE_TEXTURE: {
                NveTexture inputTexture = renderInput.getTexture();
                NveSize inputTexSize = inputTexture.getSize();
                // Texture mode renders at the size of the input texture.
                mVideoResolution.imageWidth = inputTexSize.getWidth();
                mVideoResolution.imageHeight = inputTexSize.getHeight();

                if (renderOutput != null && renderOutput.getTexture() != null) {
                    NveTexture outputTexture = renderOutput.getTexture();
                    int templateTextureWidth = outputTexture.getSize().getWidth();
                    int templateTextureHeight = outputTexture.getSize().getHeight();
                    if (templateTextureWidth != inputTexSize.getWidth() || templateTextureHeight != inputTexSize.getHeight()) {
                        // 尺寸和输入尺寸不一样，需要重新创建纹理，下面的if分支会创建，所以这里移除掉该纹理
                        NveTextureHelper.getInstance().destroyGlTexture(outputTexture.getTextureId());
                        outputTexture.setTextureId(-1);
                    }
                }
                // A new output texture is also created when the reused id equals the input
                // texture's id, so the core never renders into the texture it reads from.
                if (renderOutput.getTexture().getTextureId() <= 0 ||
                        inputTexture.getTextureId() == renderOutput.getTexture().getTextureId()) {
                    renderOutput.getTexture().setTextureId(
                            NveTextureHelper.getInstance().createGlTexture(inputTexSize.getWidth(), inputTexSize.getHeight()));
                    // 记录输出纹理，已经在内部创建了，记录需要在内部释放
                    renderOutput.updateReleaseState(true);
                }

                // The core is given a 2D texture. An OES input is converted, passing its
                // orientation and both mirror flags, and the caller's NveTexture is changed to
                // point at the converted id.
                if (inputTexture.getTextureType() == NveTextureType.NV_OES_TEXTURE) {
                    inputTexture.setTextureId(NveTextureHelper.getInstance().convertOesToTexture2D(
                            inputTexture.getTextureId(),
                            inputTexSize.getWidth(),
                            inputTexSize.getHeight(),
                            inputTexture.getOrientation(),
                            mirror,
                            inputTexture.isVerticalMirror()));
                }
                // Saved before any core call, so the binding can be put back after rendering and
                // readback.
                saveFboBuffer(value);
                texture2bitmap(renderConfig, renderInput.getTexture().getTextureId(), inputTexSize.getWidth(), inputTexSize.getHeight());
                // DOWN_SIDE_UP maps to 0 and every other layout maps to 1, passed as the core's
                // last argument.
                int inputTextureLayout = (renderInput.getTexture().getTextureLayout() == NveTextureLayout.DOWN_SIDE_UP) ? 0 : 1;
                // Returns 0 on success; convertErrorCode below maps the code onto NveRenderError.
                int renderEffectTextureRet = mEffectRenderCore.renderEffects(
                        renderEffects.toArray(new NvsEffect[0]),
                        renderInput.getTexture().getTextureId(),
                        NveBufferHelper.byteToByteBuffer(imageBuffer.getData()),
                        videoFrameInfo,
                        physicalOrientation,
                        mVideoResolution,
                        renderOutput.getTexture().getTextureId(),
                        renderTimestamp,
                        inputTextureLayout);
                texture2bitmap(renderConfig, renderOutput.getTexture().getTextureId(), inputTexSize.getWidth(), inputTexSize.getHeight());
                if (renderEffectTextureRet != 0) {
                    NveLog.e(TAG, "renderEffects: renderEffects texture error:" + renderEffectTextureRet);
                }
                renderOutput.setErrorCode(convertErrorCode(renderEffectTextureRet));
                // Size and layout are copied from the input, so callers can read the output the
                // same way as the input texture.
                renderOutput.getTexture().setSize(renderInput.getTexture().getSize());
                renderOutput.getTexture().setTextureLayout(renderInput.getTexture().getTextureLayout());
                break;
            }

            case BUFFER_TEXTURE: {
                NveSize size = renderInput.getImageBuffer().getSize();
                // At 90 or 270 degrees, width and height are swapped in a new NveSize, leaving the
                // caller's own object as it is. For example, 1280x720 becomes 720x1280.
                // videoFrameInfo already holds the unswapped dimensions.
                if (displayRotation == 90 || displayRotation == 270) {
                    size = new NveSize(size.getHeight(), size.getWidth());
                }
                mVideoResolution.imageWidth = size.getWidth();
                mVideoResolution.imageHeight = size.getHeight();
                // An existing output texture of the same size is reused as the upload target; one
                // of another size is destroyed, so the check below creates one of this size.
                NveSize outputSize = renderOutput.getTexture().getSize();
                if (outputSize.getWidth() != size.getWidth() || outputSize.getHeight() != size.getHeight()) {
                    NveTextureHelper.getInstance().destroyGlTexture(renderOutput.getTexture().getTextureId());
                    renderOutput.getTexture().setTextureId(-1);
                }
                // The size is recorded only when a texture is created; a reused texture already
                // matched it at the check above.
                if (renderOutput.getTexture().getTextureId() <= 0) {
                    renderOutput.getTexture().setTextureId(
                            NveTextureHelper.getInstance().createGlTexture(size.getWidth(), size.getHeight()));
                    renderOutput.getTexture().setSize(new NveSize(size.getWidth(), size.getHeight()));
                    // 记录输出纹理，已经在内部创建了，记录需要在内部释放
                    renderOutput.updateReleaseState(true);
                }
                saveFboBuffer(value);

                if (renderConfig.isOpenTestDownload()) {
                    Utils.getBitmapImageFromYUV(imageBuffer.getData(), size.getHeight(), size.getWidth());
                }

                // The raw frame is first uploaded into the output texture, using videoFrameInfo
                // for format, pitches and rotation.
                int textureState = mEffectRenderCore.uploadVideoFrameToTexture(
                        imageBuffer.getData(),
                        videoFrameInfo,
                        renderOutput.getTexture().getTextureId());
                if (textureState != 0) {
                    NveLog.e(TAG, "renderEffects: uploadVideoFrameToTexture texture error:" + textureState);
                }
                if (renderEffects != null && !renderEffects.isEmpty()) {
                    // Effects render from the uploaded texture into a second texture of the same
                    // size. The upload texture is then deleted and the output adopts the new id,
                    // so its recorded size stays valid.
                    int destTexId = NveTextureHelper.getInstance().createGlTexture(size.getWidth(), size.getHeight());
                    textureState = mEffectRenderCore.renderEffects(
                            renderEffects.toArray(new NvsEffect[0]),
                            renderOutput.getTexture().getTextureId(),
                            NveBufferHelper.byteToByteBuffer(imageBuffer.getData()),
                            videoFrameInfo,
                            physicalOrientation,
                            mVideoResolution,
                            destTexId,
                            renderTimestamp,
                            0);
                    NveTextureHelper.getInstance().destroyGlTexture(renderOutput.getTexture().getTextureId());
                    renderOutput.getTexture().setTextureId(destTexId);
                }
                texture2bitmap(renderConfig, renderOutput.getTexture().getTextureId(), size.getWidth(), size.getHeight());
                if (textureState != 0) {
                    NveLog.e(TAG, "renderEffects: renderEffects texture error:" + textureState);
                }
                // textureState holds the effect result when effects ran, and the upload result
                // otherwise.
                renderOutput.setErrorCode(convertErrorCode(textureState));
                break;
            }

            case BUFFER_BUFFER: {
                renderOutput.cleanup();
                if (imageBuffer.getData() == null) {
                    NveLog.e(TAG, "renderEffects: input buffer is null!");
                    return null;
                }

                saveFboBuffer(value);
                // This overload returns the rendered frame as a ByteBuffer in the input's pixel
                // format, instead of drawing to a texture.
                ByteBuffer buffer = mEffectRenderCore.renderEffects(
                        renderEffects.toArray(new NvsEffect[0]),
                        imageBuffer.getData(),
                        videoFrameInfo,
                        physicalOrientation,
                        renderInput.getPixelFormat(),
                        true,
                        renderTimestamp,
                        0);
                // A null result is reported as ERROR_UNKNOWN.
                if (buffer == null) {
                    NveLog.e(TAG, "renderEffects: renderEffects out buffer is null!");
                    renderOutput.setErrorCode(NveRenderError.ERROR_UNKNOWN);
                    renderOutput.updateReleaseState(true);
                    return renderOutput;
                }
                renderOutput.setErrorCode(NveRenderError.NO_ERROR);
                // The ByteBuffer is copied into a byte array inside a new NveImageBuffer. Only its
                // data is set, so its size stays 0x0 and its rotation stays 0.
                NveImageBuffer outputBuffer = new NveImageBuffer();
                outputBuffer.setData(NveBufferHelper.bufferToByte(buffer));
                renderOutput.setImageBuffer(outputBuffer);
                break;
            }
            default:
                renderOutput.setErrorCode(NveRenderError.INVALID_INPUT_PARAM);
                renderOutput.updateReleaseState(true);
                break;
        }

        // Rebinds the framebuffer saved before the core ran, so the caller's GL state targets the
        // same framebuffer as before.
        restoreFboBuffer(value);
        return renderOutput;
    }

    /**
     * Takes the last entry of the pool, cleans up every other pooled output and empties the pool,
     * so at most one object is reused per call. Example: recycling A and then B leaves [B, A]; A
     * is reused and B is cleaned up.
     */
    private NveRenderOutput createRenderOutput() {
        NveRenderOutput renderOutput;
        if (mOutputContainer.isEmpty()) {
            renderOutput = new NveRenderOutput();
        } else {
            renderOutput = mOutputContainer.get(mOutputContainer.size() - 1);
            mOutputContainer.remove(mOutputContainer.size() - 1);
            for (NveRenderOutput nvRenderOutput : mOutputContainer) {
                if (nvRenderOutput != null) {
                    nvRenderOutput.cleanup();
                }
            }
            mOutputContainer.clear();
            if (renderOutput == null) {
                renderOutput = new NveRenderOutput();
            }
        }
        return renderOutput;
    }

    /**
     * 保存当前绑定的FBO缓冲区
     * 
     * @param value 用于存储原始FBO的数组
     */
    private void saveFboBuffer(int[] value) {
        // Stores the current framebuffer id in value[0]; 0 means the default framebuffer.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);
        EGLHelper.checkGlError("glGetIntegerv");
    }

    /**
     * 恢复FBO缓冲区
     * 
     * @param value 包含原始FBO的数组
     */
    private void restoreFboBuffer(int[] value) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, value[0]);
    }

    /**
     * 获取镜像标志
     * 
     * @param renderMode 渲染模式
     * @param renderInput 渲染输入
     * @return 是否镜像
     */
    private boolean getMirror(NveRenderConfig.NveRenderMode renderMode, NveRenderInput renderInput) {
        // A missing texture or buffer counts as not mirrored.
        if (renderMode == NveRenderConfig.NveRenderMode.TEXTURE_TEXTURE) {
            return renderInput.getTexture() != null && renderInput.getTexture().isMirror();
        } else {
            return renderInput.getImageBuffer() != null && renderInput.getImageBuffer().isMirror();
        }
    }

    /**
     * 计算物理方向
     * 
     * @param renderInput 渲染输入
     * @param deviceOrientation 设备方向
     * @param isMirror 是否镜像
     * @return 物理方向
     */
    private int getPhysicalOrientation(NveRenderInput renderInput, int deviceOrientation, boolean isMirror) {
        // A caller-supplied orientation of 0 or more is used as it is. The input's default of -1
        // falls back to computing it from the camera angle, the latest device rotation and the
        // mirror flag.
        if (renderInput.getPhysicalOrientation() >= 0) {
            return renderInput.getPhysicalOrientation();
        }
        NveRenderConfig config = renderInput.getConfig();
        return Utils.calcPreviewBufferPhysicalOrientation(mContext, config.getCameraOrientation(), deviceOrientation, isMirror);
    }

    // 转化渲染错误码
    private NveRenderError convertErrorCode(int renderErrorCode) {
        NveRenderError renderError;
        // 0 means success and -2 an invalid texture; every other core code, negative or positive,
        // becomes ERROR_UNKNOWN.
        switch (renderErrorCode) {
            case 0:
                renderError = NveRenderError.NO_ERROR;
                break;
            case -2:
                renderError = NveRenderError.INVALID_TEXTURE;
                break;
            default:
                renderError = NveRenderError.ERROR_UNKNOWN;
                break;
        }
        return renderError;
    }

    /**
     * 回收输出对象
     * 
     * @param renderOutput 要回收的渲染输出
     */
    public void recycleOutput(NveRenderOutput renderOutput) {
        if (renderOutput == null) {
            return;
        }
        // Inserted at the front, so createRenderOutput, which takes from the end, reuses the
        // earliest returned output.
        mOutputContainer.add(0, renderOutput);
    }

    /**
     * 清理资源
     * 释放所有纹理和渲染核心
     */
    public void cleanUp() {
        // The order is: the listener is stopped, helper textures are released, and the core's
        // caches and the core are torn down. Then each pooled output is marked as owning its
        // textures and cleaned up.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        // 释放所有已创建的纹理
        NveTextureHelper.getInstance().releaseTexture();

        if (mEffectRenderCore != null) {
            mEffectRenderCore.clearCacheResources();
            mEffectRenderCore.cleanUp();
            // With the core set to null, getEffectRenderCore returns null until setup runs again.
            mEffectRenderCore = null;
        }
        for (NveRenderOutput nvRenderOutput : mOutputContainer) {
            if (nvRenderOutput == null) {
                continue;
            }
            nvRenderOutput.updateReleaseState(true);
            nvRenderOutput.cleanup();
        }
        mOutputContainer.clear();
        // Reset so that the core created by a later setup is initialized again.
        hasInitRenderCore = false;
    }

    /**
     * 将纹理下载为位图（仅用于测试）
     * 
     * @param renderConfig 渲染配置
     * @param texId 纹理ID
     * @param width 纹理宽度
     * @param height 纹理高度
     */
    private void texture2bitmap(NveRenderConfig renderConfig, int texId, int width, int height) {
        // Test-only readback: it returns immediately unless openTestDownload is set.
        if (!renderConfig.isOpenTestDownload()) {
            return;
        }
        NvsVideoResolution bufferResolution = new NvsVideoResolution();
        bufferResolution.imageWidth = width;
        bufferResolution.imageHeight = height;
        bufferResolution.imagePAR = new NvsRational(1, 1);
        int[] value = new int[1];
        // The framebuffer binding is saved before the download and rebound after it, so the
        // readback leaves the binding unchanged.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);

        ByteBuffer buffer = mEffectRenderCore.downloadFromTexture(
                texId,
                bufferResolution,
                2,
                0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, value[0]);
        // The bitmap is filled from the downloaded pixels and recycled straight away, so nothing
        // outlives this call.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap.recycle();
    }

}
