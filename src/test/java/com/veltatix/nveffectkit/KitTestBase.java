/*
 * Base for kit tests: before each test it takes the NveEffectKit singleton, calls init with a test
 * licence and then initialize. After each test it clears makeup, cleans up and destroys, so
 * singletons start clean. Helpers install effect packages, create video effects, read private
 * fields by reflection to inspect an effect's parameters and the kit's render list, and build
 * render inputs from a filled byte buffer or a texture id.
 */
package com.veltatix.nveffectkit;

import android.content.Context;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.render.NveImageBuffer;
import com.veltatix.nveffectkit.render.NveRenderConfig;
import com.veltatix.nveffectkit.render.NveRenderInput;
import com.veltatix.nveffectkit.render.NveSize;
import com.veltatix.nveffectkit.render.NveTexture;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs each test as an app would: init (refused by the licence) and initialize first, cleanUp and
 * destroy after, so the kit's singletons start clean for the next test.
 */
public abstract class KitTestBase {
    protected Context context;
    protected NveEffectKit kit;

    @Before
    public void startKit() {
        context = RuntimeEnvironment.getApplication();
        kit = NveEffectKit.getInstance();
        // init returns false for this licence, yet the SDK context exists afterwards, which
        // install and createEffect rely on.
        kit.init(context, "assets:/test.lic");
        kit.initialize();
    }

    @After
    public void stopKit() {
        // Makeup is cleared before cleanUp and destroy run.
        kit.setMakeup(null);
        kit.cleanUp();
        kit.destroy();
    }

    /** Installs an effect package file named after the id, as an app does before using it. */
    protected String install(String id) throws IOException {
        // An empty file is enough; its name, id plus .videofx, is what carries the id.
        File file = new File(context.getCacheDir(), id + ".videofx");
        file.createNewFile();
        NvsEffectSdkContext.getInstance().getAssetPackageManager().installAssetPackage(file.getPath(), null, 0, true, new StringBuilder());
        return id;
    }

    protected NvsVideoEffect createEffect(String nameOrId) {
        // Effects are created with a 9:16 aspect ratio.
        return NvsEffectSdkContext.getInstance().createVideoEffect(nameOrId, new NvsRational(9, 16));
    }

    /** A parameter as the effect holds it. */
    @SuppressWarnings("unchecked")
    protected static Object param(NvsEffect effect, String key) {
        // Reads NvsEffect's private "values" map; a key that was never set, or was cleared, reads
        // as null.
        return ((Map<String, Object>) read(effect, NvsEffect.class, "values")).get(key);
    }

    /** The kit's render list of the last frame, each effect by its built-in name or package id. */
    @SuppressWarnings("unchecked")
    protected List<String> renderedNames() {
        List<String> names = new ArrayList<>();
        for (NvsEffect effect : (List<NvsEffect>) read(kit, NveEffectKit.class, "renderEffects")) {
            NvsVideoEffect videoEffect = (NvsVideoEffect) effect;
            // Built-in name and package id are joined as they stand, so tests compare these exact
            // strings.
            names.add(videoEffect.getBuiltinVideoFxName() + videoEffect.getVideoFxPackageId());
        }
        return names;
    }

    protected static Object read(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    protected static NveRenderInput bufferInput(NveRenderConfig.NveRenderMode mode, int width, int height) {
        NveRenderInput input = new NveRenderInput();
        input.getConfig().setRenderMode(mode);
        NveImageBuffer buffer = new NveImageBuffer();
        // width*height*3/2 bytes, for example 4x4 gives 24; values are the index cut to a byte, 0,
        // 1, 2 and so on.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        buffer.setData(data);
        buffer.setSize(new NveSize(width, height));
        input.setImageBuffer(buffer);
        return input;
    }

    protected static NveRenderInput textureInput(int textureId, int width, int height) {
        NveRenderInput input = new NveRenderInput();
        // Texture inputs always use TEXTURE_TEXTURE mode, whatever the caller renders.
        input.getConfig().setRenderMode(NveRenderConfig.NveRenderMode.TEXTURE_TEXTURE);
        NveTexture texture = new NveTexture();
        texture.setTextureId(textureId);
        texture.setSize(new NveSize(width, height));
        input.setTexture(texture);
        return input;
    }
}
