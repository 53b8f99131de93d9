/*
 * Nothing is asserted; the test prints each step and passes unless a call throws. The calls follow
 * the order an app needs: init then initialize before any feature is set, recycleOutput before
 * cleanUp, and destroy last.
 */
package com.veltatix.nveffectkit.example;

import android.content.Context;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.veltatix.nveffectkit.NveEffectKit;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.render.NveImageBuffer;
import com.veltatix.nveffectkit.render.NveRenderConfig;
import com.veltatix.nveffectkit.render.NveRenderInput;
import com.veltatix.nveffectkit.render.NveRenderOutput;
import com.veltatix.nveffectkit.render.NveSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * The effect kit as an app uses it: init, initialize, a beauty and a filter, then one 8x4 NV21
 * frame rendered buffer to buffer. Run it with `mvn -q test -Dtest=NveEffectKitExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class NveEffectKitExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NveEffectKit kit = NveEffectKit.getInstance();
        System.out.println("init (licence verified): " + kit.init(context, "assets:/app.lic"));
        kit.initialize();

        NveBeauty beauty = new NveBeauty();
        beauty.setEnable(true);
        beauty.setBlurIntensity(0.6f);
        beauty.setWhiteningIntensity(0.3f);
        kit.setBeauty(beauty);
        System.out.println("beauty: blur " + beauty.getBlurIntensity() + ", whitening " + beauty.getWhiteningIntensity());

        // A filter is an installed effect package; its file name gives its package id.
        File packageFile = new File(context.getCacheDir(), "warm-filter.videofx");
        packageFile.createNewFile();
        // installAssetPackage fills this builder with the package id instead of returning it.
        StringBuilder packageId = new StringBuilder();
        NvsEffectSdkContext.getInstance().getAssetPackageManager()
                .installAssetPackage(packageFile.getPath(), null, 0, true, packageId);
        NveFilter filter = new NveFilter(packageId.toString());
        kit.addFilter(filter);
        filter.setFilterIntensity(0.8f);
        System.out.println("filter: " + filter.getPackageID() + " at " + filter.getFilterIntensity());

        // NV21 takes 12 bits a pixel: 8×4 = 32 luma bytes plus 16 bytes of interleaved chroma
        // gives 48.
        byte[] frame = new byte[8 * 4 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // A ramp that wraps past 127, such as 26 × 5 = 130 stored as -126, so the printed
            // bytes show whether the frame came back unchanged.
            frame[i] = (byte) (i * 5);
        }
        NveImageBuffer buffer = new NveImageBuffer();
        buffer.setData(frame);
        buffer.setSize(new NveSize(8, 4));
        NveRenderInput input = new NveRenderInput();
        // Only a buffer is set; buffer to buffer mode needs no texture.
        input.getConfig().setRenderMode(NveRenderConfig.NveRenderMode.BUFFER_BUFFER);
        input.setImageBuffer(buffer);
        NveRenderOutput output = kit.renderEffect(input);

        System.out.println("render: " + output.getErrorCode() + ", " + output.getImageBuffer().getData().length
                + " bytes out: " + Arrays.toString(Arrays.copyOf(output.getImageBuffer().getData(), 12)) + " ...");
        // The output goes back to the kit before cleanUp and destroy.
        kit.recycleOutput(output);
        kit.cleanUp();
        kit.destroy();
    }
}
