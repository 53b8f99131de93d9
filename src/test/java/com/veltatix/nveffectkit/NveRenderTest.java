/*
 * Drives renderEffect in texture to texture, buffer to texture and buffer to buffer modes. It
 * checks error codes, the pass-through when no effect is active, the fixed order of the effect
 * chain, the deferred release of removed effects and the reuse of recycled outputs. The render
 * core here only checks texture ids and copies buffer frames. The tests therefore assert on
 * texture ids, sizes, object identity and the list of rendered effect names rather than on pixels.
 */
package com.veltatix.nveffectkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meicam.effect.sdk.NvsEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.entity.EffectContent;
import com.veltatix.nveffectkit.entity.Filter;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.makeup.NveComposeMakeup;
import com.veltatix.nveffectkit.makeup.NveMakeup;
import com.veltatix.nveffectkit.render.NveRenderConfig.NveRenderMode;
import com.veltatix.nveffectkit.render.NveRenderInput;
import com.veltatix.nveffectkit.render.NveRenderOutput;
import com.veltatix.nveffectkit.render.NveSize;
import com.veltatix.nveffectkit.render.enumeration.NveRenderError;
import com.veltatix.nveffectkit.render.enumeration.NveTextureLayout;
import com.veltatix.nveffectkit.render.enumeration.NveTextureType;
import com.veltatix.nveffectkit.segmentation.NveSegmentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** renderEffect in each mode, the render order, and recycled outputs. */
@RunWith(RobolectricTestRunner.class)
public class NveRenderTest extends KitTestBase {

    @Test
    public void textureToTextureWithoutEffectsHandsBackTheInputTexture() {
        NveRenderInput input = textureInput(7, 64, 32);

        // With no effect active the kit skips rendering and hands back the input texture id
        // together with its very size object.
        NveRenderOutput output = kit.renderEffect(input);

        assertEquals(NveRenderError.NO_ERROR, output.getErrorCode());
        assertEquals(7, output.getTexture().getTextureId());
        assertSame(input.getTexture().getSize(), output.getTexture().getSize());
    }

    @Test
    public void textureToTextureConvertsOesAndRendersIntoANewTexture() throws Exception {
        kit.addFilter(new NveFilter(install("filter-uuid")));
        NveRenderInput input = textureInput(7, 64, 32);
        // Marked as OES, the input is converted to another texture before the filter renders.
        input.getTexture().setTextureType(NveTextureType.NV_OES_TEXTURE);

        NveRenderOutput output = kit.renderEffect(input);

        assertEquals(NveRenderError.NO_ERROR, output.getErrorCode());
        // The converted texture id is written back into the input, so the input's id now differs
        // from 7, and the output lies in a third texture.
        int converted = input.getTexture().getTextureId();
        assertNotEquals(7, converted);
        assertTrue(output.getTexture().getTextureId() > 0);
        assertNotEquals(converted, output.getTexture().getTextureId());
        assertEquals(64, output.getTexture().getSize().getWidth());
    }

    @Test
    public void textureErrorsAreReported() throws Exception {
        // A null input gives null rather than an output carrying an error code; a negative texture
        // id is rejected by the kit itself.
        assertNull(kit.renderEffect(null));
        assertEquals(NveRenderError.INVALID_INPUT_PARAM, kit.renderEffect(textureInput(-1, 8, 8)).getErrorCode());
        // The filter makes the kit reach the render core; with no effect active, texture 0 would
        // come back unrendered instead.
        kit.addFilter(new NveFilter(install("filter-uuid")));
        // Texture 0 passes the kit's check; the render core rejects it.
        assertEquals(NveRenderError.INVALID_TEXTURE, kit.renderEffect(textureInput(0, 8, 8)).getErrorCode());
    }

    @Test
    public void bufferToTextureSwapsTheSizeOfARotatedFrameInItsOutputOnly() throws Exception {
        kit.addFilter(new NveFilter(install("filter-uuid")));
        NveRenderInput input = bufferInput(NveRenderMode.BUFFER_TEXTURE, 16, 8);
        // A 90 degree rotation makes the 16x8 frame come out as 8x16.
        input.getImageBuffer().setDisplayRotation(90);

        // The caller hands in the same buffer every frame, and every frame is rotated alike.
        for (int frame = 0; frame < 2; frame++) {
            NveRenderOutput output = kit.renderEffect(input);
            assertEquals(NveRenderError.NO_ERROR, output.getErrorCode());
            assertTrue(output.getTexture().getTextureId() > 0);
            NveSize size = output.getTexture().getSize();
            assertEquals(8, size.getWidth());
            assertEquals(16, size.getHeight());
        }
        // Had the kit swapped the input's own size, the second frame would have swapped 8x16 back
        // to 16x8; the input still reports width 16.
        assertEquals(16, input.getImageBuffer().getSize().getWidth());
    }

    @Test
    public void bufferToBufferHandsBackTheFrame() throws Exception {
        NveRenderInput input = bufferInput(NveRenderMode.BUFFER_BUFFER, 8, 4);
        // Without effects the input buffer object itself comes back. Clearing the texture does not
        // change that in buffer to buffer mode.
        assertSame(input.getImageBuffer(), kit.renderEffect(input).getImageBuffer());
        input.setTexture(null);
        assertSame(input.getImageBuffer(), kit.renderEffect(input).getImageBuffer());

        kit.addFilter(new NveFilter(install("filter-uuid")));
        NveRenderOutput output = kit.renderEffect(input);

        assertEquals(NveRenderError.NO_ERROR, output.getErrorCode());
        // With a filter the output is a new buffer. Its bytes equal the input's because the render
        // core here returns a copy of the frame.
        assertNotSame(input.getImageBuffer(), output.getImageBuffer());
        assertArrayEquals(input.getImageBuffer().getData(), output.getImageBuffer().getData());
    }

    @Test
    public void effectsRenderInTheirOrderWithTheFlipLast() throws Exception {
        kit.addFilter(new NveFilter(install("filter-uuid")));
        kit.addEffect(createEffect(install("custom-b")));
        kit.insertEffect(createEffect(install("custom-a")), 0);
        // With two custom effects, index 3 lies past the end, so this insert is dropped and
        // custom-ignored never renders. Index 0 put custom-a before custom-b.
        kit.insertEffect(createEffect(install("custom-ignored")), 3);
        NveMakeup makeup = new NveMakeup();
        makeup.setEnable(true);
        makeup.setComposeMakeup(composeWithFilter(install("makeup-filter")));
        kit.setMakeup(makeup);
        NveSegmentation segmentation = new NveSegmentation();
        segmentation.setEnable(true);
        kit.setSegmentation(segmentation);
        NveBeauty beauty = new NveBeauty();
        beauty.setEnable(true);
        kit.setBeauty(beauty);
        NveRenderInput input = textureInput(7, 8, 8);
        // The upside-down layout adds a Transform 2D flip, which the order below places after
        // every other effect.
        input.getTexture().setTextureLayout(NveTextureLayout.UP_SIDE_DOWN);

        kit.renderEffect(input);

        // Segmentation leads, then the AR scene with the beauty's Definition and Sharpen, the
        // makeup's filter, the custom effects in list order, the filter, and the flip last.
        assertEquals(Arrays.asList("Segmentation Background Fill", "AR Scene", "Definition", "Sharpen", "makeup-filter",
                "custom-a", "custom-b", "filter-uuid", "Transform 2D"), renderedNames());
    }

    @Test
    public void removedEffectsLeaveTheNextFrameAndAreReleased() throws Exception {
        NveFilter filter = new NveFilter(install("filter-uuid"));
        kit.addFilter(filter);
        kit.addEffect(createEffect("Sharpen"));
        int[] releases = new int[1];
        // Counts its releases so the test can tell when, and how often, the kit releases it.
        NvsEffect removed = new NvsEffect() {
            @Override
            public void release() {
                releases[0]++;
                super.release();
            }
        };
        // Release clears all parameters, so this one going missing later shows the effect was
        // released.
        removed.setFloatVal("Intensity", 1);
        kit.addEffect(removed);

        kit.removeFilter(filter);
        assertTrue(kit.removeEffect(removed));
        // The second removal returns false because the effect is no longer in the list.
        assertFalse(kit.removeEffect(removed));
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));

        assertEquals(Collections.singletonList("Sharpen"), renderedNames());
        assertNull(param(removed, "Intensity"));
        // Released after the frame that followed its removal, and by no later frame.
        int releasedAfterFirstFrame = releases[0];
        assertTrue(releasedAfterFirstFrame > 0);
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));
        assertEquals(releasedAfterFirstFrame, releases[0]);
    }

    @Test
    public void aRecycledOutputIsReusedForTheNextFrame() {
        // Both outputs are taken before either is recycled, so each holds its own texture.
        NveRenderOutput first = kit.renderEffect(bufferInput(NveRenderMode.BUFFER_TEXTURE, 4, 4));
        NveRenderOutput second = kit.renderEffect(bufferInput(NveRenderMode.BUFFER_TEXTURE, 4, 4));
        int firstTexture = first.getTexture().getTextureId();
        kit.recycleOutput(first);
        kit.recycleOutput(second);

        NveRenderOutput next = kit.renderEffect(bufferInput(NveRenderMode.BUFFER_TEXTURE, 4, 4));

        // The oldest recycled output is reused with its texture; the other one is cleaned up.
        assertSame(first, next);
        assertEquals(firstTexture, next.getTexture().getTextureId());
        // A texture id of -1 marks the second output's texture as released, since that output was
        // not reused.
        assertEquals(-1, second.getTexture().getTextureId());

        // Reused for a frame of another size, it gets a new texture of that size.
        kit.recycleOutput(next);
        NveRenderOutput resized = kit.renderEffect(bufferInput(NveRenderMode.BUFFER_TEXTURE, 8, 6));
        assertSame(next, resized);
        assertNotEquals(firstTexture, resized.getTexture().getTextureId());
        assertEquals(8, resized.getTexture().getSize().getWidth());
    }

    /**
     * A compose makeup whose content names one filter package at 0.8; the order test checks where
     * that makeup filter renders.
     */
    private static NveComposeMakeup composeWithFilter(String uuid) {
        Filter filter = new Filter();
        filter.setUuid(uuid);
        filter.setValue(0.8f);
        EffectContent content = new EffectContent();
        content.setFilter(Collections.singletonList(filter));
        NveComposeMakeup compose = new NveComposeMakeup();
        compose.setEffectContent(content);
        return compose;
    }
}
