/*
 * Drives makeup on the AR scene face effect that ArSceneController supplies. Single makeups are
 * written per category as keyed package id, color and intensity values on that effect. A composed
 * makeup is applied by walking its beauty, shape, micro shape and makeup params and writing each
 * typed value scaled by one overall intensity, or zeroed or emptied when removing. Filters are not
 * set on the face effect; they are created as separate video effects in a render list and moved to
 * a clear list on removal, for callers to fetch and empty. A single shared instance keeps the
 * active single-makeup map and a compose-in-use flag, which isMakeupNeedArScene reads.
 */
package com.veltatix.nveffectkit.controller.makeup;

import android.text.TextUtils;
import android.util.Log;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.entity.Beauty;
import com.veltatix.nveffectkit.entity.EffectContent;
import com.veltatix.nveffectkit.entity.Filter;
import com.veltatix.nveffectkit.entity.Makeup;
import com.veltatix.nveffectkit.entity.MicroShape;
import com.veltatix.nveffectkit.entity.Params;
import com.veltatix.nveffectkit.entity.Shape;
import com.veltatix.nveffectkit.makeup.NveComposeMakeup;
import com.veltatix.nveffectkit.makeup.NveMakeup;
import com.veltatix.nveffectkit.makeup.NveMakeupTypeEnum;
import com.veltatix.nveffectkit.makeup.NveSingleMakeUp;
import com.veltatix.nveffectkit.utils.NveLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description：美妆控制类
 */
public class MakeUpController {
    private static final String TAG = "MakeUpController";
    /**
     * Set to !remove by useComposeMakeup and cleared when applyMakeup receives null; together with
     * mSingleMakeUpHashMap it decides whether the AR scene is still needed.
     */
    private boolean isComposeMakeupUses = false;
    /**
     * Records the single makeups currently written to the face effect, keyed by category;
     * useSingleMakeData and addSingleMakeUp add entries, removeSingleMakeUp drops them.
     */
    private HashMap<NveMakeupTypeEnum, NveSingleMakeUp> mSingleMakeUpHashMap = new HashMap<>();
    //美妆过程中使用到的滤镜
    private List<NvsVideoEffect> renderFilterEffectList = new ArrayList<>();
    /**
     * Filter effects taken off by a compose removal; applyFilter moves them here from
     * renderFilterEffectList so a caller can detach them and then call releaseClearFilters.
     */
    private List<NvsVideoEffect> clearFilterEffectList = new ArrayList<>();

    /**
     * Private so that the holder below creates the only instance.
     */
    private MakeUpController() {

    }

    public static MakeUpController getInstance() {
        return MakeUpControllerInstance.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * creates it exactly once.
     */
    private static class MakeUpControllerInstance {
        private static final MakeUpController INSTANCE = new MakeUpController();
    }

    /**
     * 应用单个组合美颜配方或特效
     *
     * @param makeup
     */
    public void applyMakeup(NveMakeup makeup) {
        // A null or disabled makeup turns makeup off: every single makeup is cleared, and if the
        // object exists its compose makeup is applied with remove set to true.
        if (makeup == null || !makeup.isEnable()) {
            NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
            /*清除所有的单美妆设置*/
            for (Map.Entry<NveMakeupTypeEnum, NveSingleMakeUp> make : new ArrayList<>(mSingleMakeUpHashMap.entrySet())) {
                removeSingleMakeUp(make.getKey());
            }
            if (makeup != null) {
                // If the face effect is null here, useComposeMakeup logs and returns before
                // touching isComposeMakeupUses.
                useComposeMakeup(makeup.getComposeMakeup(), videoEffect, true);
            } else {
                isComposeMakeupUses = false;
            }
            return;
        }
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "applyMakeup: videoEffect is null!");
            return;
        }
        // Steps run in a fixed order: custom flag, single makeups, compose makeup, then the
        // makeup's extra key/values through EffectController. Where two steps write the same key,
        // the later write wins.
        videoEffect.setIntVal("Makeup Custom Enabled Flag", 255);
        useSingleMakeData(makeup, videoEffect);
        useComposeMakeup(makeup.getComposeMakeup(), videoEffect, false);
        //使用到可能有base的其他字段
        EffectController.getInstance().useKeyValue(videoEffect, makeup.getHashMap());
    }

    /**
     * 应用组合美颜
     *
     * @param composeMakeup
     */
    public void setComposeMakeUp(NveComposeMakeup composeMakeup) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        useComposeMakeup(composeMakeup, videoEffect, false);
    }

    /**
     * 删除组合美颜
     *
     * @param makeup
     */
    public void removeComposeMakeUp(NveComposeMakeup makeup) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        useComposeMakeup(makeup, videoEffect, true);
    }

    /**
     * remove=true sends zero or empty values for every param and retires the filters. The flag is
     * set before the effectContent check, so a compose makeup without content still counts as in
     * use when applied.
     */
    private void useComposeMakeup(NveComposeMakeup composeMakeup, NvsVideoEffect videoEffect, boolean remove) {
        if (videoEffect == null) {
            NveLog.e(TAG, "useComposeMakeup: videoEffect is null!");
            return;
        }
        if (composeMakeup == null) {
            NveLog.e(TAG, "useComposeMakeup: composeMakeup is null!");
            return;
        }
        isComposeMakeupUses = !remove;
        EffectContent effectContent = composeMakeup.getEffectContent();
        if (effectContent == null) {
            return;
        }
        float intensity = composeMakeup.getIntensity();
        // Every beauty's params go to the face effect here; the loop below only adds a
        // ColorCorrect beauty as a separate filter.
        applyBeauty(videoEffect, effectContent.getBeauty(), intensity, remove);
        List<Filter> filterList = effectContent.getFilter();
        if (filterList == null) {
            filterList = new ArrayList<>();
        }
        List<Beauty> beautyList = effectContent.getBeauty();
        if (beautyList == null) {
            beautyList = new ArrayList<>();
        }
        // Only the first beauty typed ColorCorrect is looked at, because of the break. Its uuid is
        // added as a Filter carrying the beauty's value unless a filter with that uuid is already
        // listed, so it is not created twice.
        for (Beauty beauty : beautyList) {
            if (TextUtils.isEmpty(beauty.getType())) {
                continue;
            }
            if (TextUtils.equals("ColorCorrect", beauty.getType())) {
                // 是不是已经包含CC滤镜
                String effectUuid = beauty.getUuid();
                boolean isContain = false;
                for (Filter filter : filterList) {
                    if (TextUtils.equals(filter.getUuid(), effectUuid)) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    // 如果美白中包含CC类型 那么透传过去给filter赋值
                    filterList.add(new Filter(0,
                            beauty.getCanReplace(), beauty.getUuid(), beauty.getValue()));
                }
                break;
            }
        }
        applyShape(videoEffect, effectContent.getShape(), intensity, remove);
        applyMicroShape(videoEffect, effectContent.getMicroShape(), intensity, remove);
        // Filters come after the param writes and use the list that may now hold the ColorCorrect
        // entry.
        applyFilter(videoEffect, filterList, intensity, remove);
        applyMakeupContentFx(effectContent.getMakeup(), videoEffect, intensity, remove);
    }

    /**
     * Each non-null makeup item's params are written through applyParam with the same intensity
     * and remove mode.
     */
    private void applyMakeupContentFx(List<Makeup> makeupContent, NvsEffect arSceneFx, float intensity, boolean remove) {
        if (makeupContent != null) {
            for (Makeup makeup : makeupContent) {
                if (makeup == null) {
                    continue;
                }
                List<Params> params = makeup.getParams();
                applyParam(arSceneFx, params, intensity, remove);
            }
        }
    }

    /**
     * On removal, filterCon's contents are ignored and every render effect moves to the clear
     * list. On apply, one effect is created per filter with a 9:16 ratio and filter intensity
     * value*intensity, for example 0.8*0.5=0.4. Effects that fail to be created are logged and
     * skipped.
     */
    private void applyFilter(NvsEffect arSceneFx, List<Filter> filterCon, float intensity, boolean remove) {
        if (arSceneFx == null || filterCon == null) {
            NveLog.e(TAG, "arSceneFx or filterList is null!");
            return;
        }
        if (remove) {
            // Walks from the end so that remove(i) never shifts an index that has not been visited
            // yet.
            int i = renderFilterEffectList.size() - 1;
            for (; i >= 0; i--) {
                NvsVideoEffect effect = renderFilterEffectList.get(i);
                clearFilterEffectList.add(effect);
                renderFilterEffectList.remove(i);
            }

        } else {
            for (Filter filter : filterCon) {
                NvsVideoEffect filterEffect = NvsEffectSdkContext.getInstance().createVideoEffect(filter.getUuid(), new NvsRational(9, 16));
                if (filterEffect != null) {
                    renderFilterEffectList.add(filterEffect);
                    filterEffect.setFilterIntensity(filter.getValue() * intensity);
                } else {
                    NveLog.e(TAG, "applyFilter: filterEffect is null! uuid is: " + filter.getUuid());
                }
            }
        }
    }

    /**
     * Same pattern as applyShape and applyBeauty: items with null params are skipped, and a null
     * list or effect is logged and ignored.
     */
    private void applyMicroShape(NvsEffect arSceneFx, List<MicroShape> microShapesCon, float intensity, boolean remove) {
        if (arSceneFx == null || microShapesCon == null) {
            NveLog.e(TAG, "arSceneFx or micro shape List is null!");
            return;
        }
        for (MicroShape microShape : microShapesCon) {
            List<Params> paramsCon = microShape.getParams();
            if (paramsCon != null) {
                applyParam(arSceneFx, paramsCon, intensity, remove);
            }
        }
    }

    private void applyShape(NvsEffect arSceneFx, List<Shape> shapeCon, float intensity, boolean remove) {
        if (arSceneFx == null || shapeCon == null) {
            NveLog.e(TAG, "arSceneFx or shapeList is null!");
            return;
        }
        for (Shape shape : shapeCon) {
            List<Params> params = shape.getParams();
            if (params != null) {
                applyParam(arSceneFx, params, intensity, remove);
            }
        }
    }

    private void applyBeauty(NvsEffect arSceneFx, List<Beauty> beautyCon, float intensity, boolean remove) {
        if (arSceneFx == null || beautyCon == null) {
            NveLog.e(TAG, "arSceneFx or beauty is null!");
            return;
        }
        for (Beauty beauty : beautyCon) {
            List<Params> params = beauty.getParams();
            if (params != null) {
                applyParam(arSceneFx, params, intensity, remove);
            }
        }
    }

    /**
     * The param's type string picks the setter, and unknown types are skipped. For float, "0.6"
     * with intensity 0.5 gives 0.3, or 0 when removing. double requires the value to already be a
     * Double. int is rounded but not scaled. path and string write an empty string on removal,
     * while boolean writes its value unchanged even when removing.
     */
    private void applyParam(NvsEffect arSceneFx, List<Params> params, float intensity, boolean remove) {
        if (arSceneFx == null || params == null) {
            return;
        }
        for (Params param : params) {
            if (param == null) {
                continue;
            }
            String type = param.getType();
            // A path value is only used when it is a String; other value types for path fall
            // through to the remaining checks and match none of them.
            if (TextUtils.equals(type, "path") && param.getValue() instanceof String) {
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + File.separator + param.getValue());
                arSceneFx.setStringVal(param.getKey(), remove ? "" : (String) param.getValue());
            } else if (TextUtils.equals(type, "float")) {
                // Parses through toString so both numeric and textual values are accepted.
                float floatValue = Float.parseFloat(param.getValue().toString());
                float value = floatValue * intensity;
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + floatValue + ", final value = " + value);
                arSceneFx.setFloatVal(param.getKey(), remove ? 0 : value);
            } else if (TextUtils.equals(type, "double")) {
                double v = ((Double) param.getValue()) * intensity;
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + param.getValue() + ", final value = " + v);
                arSceneFx.setFloatVal(param.getKey(), remove ? 0d : v);
            } else if (TextUtils.equals(type, "int")) {
                // Going through a string and Double lets "2.6" or 2.6 both become 3. Math.round on
                // a double returns long, hence the int cast.
                int i = (int) Math.round(Double.parseDouble(String.valueOf(param.getValue())));
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + i);
                arSceneFx.setIntVal(param.getKey(), remove ? 0 : i);
            } else if (TextUtils.equals(type, "boolean")) {
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + param.getValue());
                arSceneFx.setBooleanVal(param.getKey(), (Boolean) param.getValue());
            } else if (TextUtils.equals(type, "string")) {
                Log.e("applyParam ", "key = " + param.getKey() + " value =" + (String) param.getValue());
                arSceneFx.setStringVal(param.getKey(), remove?"":(String) param.getValue());
            }
        }
    }

    /**
     * Writes each category in the makeup's map and records it in mSingleMakeUpHashMap. Categories
     * already recorded but absent from this map stay as they were.
     */
    private void useSingleMakeData(NveMakeup makeup, NvsVideoEffect videoEffect) {
        if (videoEffect == null) {
            NveLog.e(TAG, "useSingleMakeData: videoEffect is null!");
            return;
        }
        HashMap<NveMakeupTypeEnum, NveSingleMakeUp> hashMap = makeup.getSingleMakeUpHashMap();
        if (hashMap == null) {
            NveLog.e(TAG, "useSingleMakeData: hashMap is NULL!");
            return;
        }
        for (Map.Entry<NveMakeupTypeEnum, NveSingleMakeUp> entry : hashMap.entrySet()) {
            NveMakeupTypeEnum key = entry.getKey();
            NveSingleMakeUp value = entry.getValue();
            setSingleMakeRawData(key, videoEffect, value);
            mSingleMakeUpHashMap.put(key, value);
        }
    }

    /**
     * Keys are built from the enum's string form, e.g. "Makeup <type> Color". The package id is
     * written first. A user-set color or intensity is pushed to the effect; otherwise the effect's
     * current value is read back into the object, so the object mirrors what is rendered.
     */
    private void setSingleMakeRawData(NveMakeupTypeEnum nveMakeupTypeEnum, NvsVideoEffect videoEffect, NveSingleMakeUp value) {
        videoEffect.setStringVal("Makeup " + nveMakeupTypeEnum + " Package Id", value.getPackageID());
        videoEffect.getColorVal("Makeup " + nveMakeupTypeEnum + " Color");
        if (value.isUserSetColor()) {
            videoEffect.setColorVal("Makeup " + nveMakeupTypeEnum + " Color", value.getCurrentColor());
        } else {
            value.setCurrentColor(videoEffect.getColorVal("Makeup " + nveMakeupTypeEnum + " Color"));
        }
        if (value.isUserSetIntensity()) {
            videoEffect.setFloatVal("Makeup " + nveMakeupTypeEnum + " Intensity", value.getIntensity());
        } else {
            value.setIntensity((float) videoEffect.getFloatVal("Makeup " + nveMakeupTypeEnum + " Intensity"));
        }
    }

    /**
     * 删除单进行的单个妆容
     *
     * @param nveMakeupType
     */
    public void removeSingleMakeUp(NveMakeupTypeEnum nveMakeupType) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "removeSingleMakeUp: videoEffect is null!");
            return;
        }
        mSingleMakeUpHashMap.remove(nveMakeupType);
        // Clearing means a null color, intensity 0 and an empty package id for that category.
        videoEffect.setColorVal("Makeup " + nveMakeupType + " Color", null);
        videoEffect.setFloatVal("Makeup " + nveMakeupType + " Intensity", 0);
        videoEffect.setStringVal("Makeup " + nveMakeupType + " Package Id", "");

    }

    /**
     * 新增单个美妆
     *
     * @param makeupTypeEnum
     * @param nveSingleMakeUp
     */
    public void addSingleMakeUp(NveMakeupTypeEnum makeupTypeEnum, NveSingleMakeUp nveSingleMakeUp) {
        if (nveSingleMakeUp == null) {
            NveLog.e(TAG, "addSingleMakeUp: singleMakeUp is null!");
            return;
        }
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "addSingleMakeUp: videoEffect is null!");
            return;
        }
        // The map is updated before the effect values are written. Unless the user set an
        // intensity, it is first defaulted to 1.
        mSingleMakeUpHashMap.put(makeupTypeEnum, nveSingleMakeUp);
        if (!nveSingleMakeUp.isUserSetIntensity()) {
            nveSingleMakeUp.setIntensity(1.f);
        }
        setSingleMakeRawData(makeupTypeEnum, videoEffect, nveSingleMakeUp);
    }

    /**
     * 设置某一项美妆的强度
     *
     * @param singleMakeupTypeEnum
     * @param singleMakeUp
     */
    public void setSingleMakeupIntensity(NveMakeupTypeEnum singleMakeupTypeEnum, NveSingleMakeUp singleMakeUp) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "setShapeDegree: Need useShapeData first!");
            return;
        }
        // Only the effect is updated; mSingleMakeUpHashMap is not touched here.
        videoEffect.setFloatVal("Makeup " + singleMakeupTypeEnum + " Intensity", singleMakeUp.getIntensity());
    }

    /**
     * 设置某一项美妆的颜色
     *
     * @param singleMakeupTypeEnum
     * @param singleMakeUp
     */
    public void setSingleMakeupColor(NveMakeupTypeEnum singleMakeupTypeEnum, NveSingleMakeUp singleMakeUp) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "setShapeDegree: Need useShapeData first!");
            return;
        }
        videoEffect.setColorVal("Makeup " + singleMakeupTypeEnum + " Color", singleMakeUp.getCurrentColor());
    }

    /**
     * Returns 0 when there is no face effect, which cannot be told apart from a real zero
     * intensity.
     */
    public float getSingleMakeupIntensity(NveMakeupTypeEnum singleMakeupTypeEnum) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "getShapeDegree: Need useShapeData first!");
            return 0;
        }
        return (float) videoEffect.getFloatVal("Makeup " + singleMakeupTypeEnum + " Intensity");
    }

    /**
     * Returns null when there is no face effect.
     */
    public NvsColor getSingleMakeupColor(NveMakeupTypeEnum singleMakeupTypeEnum) {
        NvsVideoEffect videoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (videoEffect == null) {
            NveLog.e(TAG, "getShapeDegree: Need useShapeData first!");
            return null;
        }
        return videoEffect.getColorVal("Makeup " + singleMakeupTypeEnum + " Color");
    }

    /**
     * Returns the live field rather than a copy, so changes made by a caller affect later
     * removals.
     */
    public List<NvsVideoEffect> getRenderFilters() {
        return renderFilterEffectList;
    }

    public List<NvsVideoEffect> getClearFilters() {
        return clearFilterEffectList;
    }

    /**
     * Clearing only drops the references; the effects themselves are not changed here.
     */
    public void releaseRenderFilters() {
        renderFilterEffectList.clear();
    }

    public void releaseClearFilters() {
        clearFilterEffectList.clear();
    }


    /**
     * True while a compose makeup is marked in use or any single makeup is recorded.
     */
    public boolean isMakeupNeedArScene() {
        if (isComposeMakeupUses || !mSingleMakeUpHashMap.isEmpty()) {
            return true;
        }
        return false;
    }
}
