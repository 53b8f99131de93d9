/*
 * Mutable description of one makeup item: its name, translations, ids, recommended colors, and the
 * color and intensity currently chosen for it. Setting a color or an intensity also raises a
 * matching flag that records that the user chose it. No method clears these flags, so once raised
 * they stay true even if the default value is set again.
 */
package com.veltatix.nveffectkit.makeup;

import com.meicam.sdk.NvsColor;
import com.veltatix.nveffectkit.entity.Translation;

import java.util.List;

public class NveSingleMakeUp {
    private String className ; //妆容的名称
    private List<Translation> translation;//多语言字段
    private String makeupId; //素材包中的ID
    private String packageID;//素材包的 id

    private NvsColor currentColor;//当前妆容选择的颜色
    /**
     * Starts at 1.0 with userSetIntensity false, so a caller can tell this default apart from an
     * explicit 1.0 set through setIntensity.
     */
    private float intensity = 1.0f;//当前妆容选择的强度
    private boolean userSetColor = false; // 用户是否设置过颜色
    private boolean userSetIntensity = false;// 用户是否设置过强度

    private List<MakeupRecommendColors> makeupRecommendColors;//推荐颜色

    public void setTranslation(List<Translation> translation) {
        this.translation = translation;
    }

    public List<Translation> getTranslation() {
        return translation;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setMakeupId(String makeupId) {
        this.makeupId = makeupId;
    }

    public String getMakeupId() {
        return makeupId;
    }


    public void setMakeupRecommendColors(List<MakeupRecommendColors> makeupRecommendColors) {
        this.makeupRecommendColors = makeupRecommendColors;
    }

    public List<MakeupRecommendColors> getMakeupRecommendColors() {
        return makeupRecommendColors;
    }

    public NvsColor getCurrentColor() {
        return currentColor;
    }

    /**
     * Raises userSetColor even when the color passed is null.
     */
    public void setCurrentColor(NvsColor currentColor) {
        this.userSetColor = true;
        this.currentColor = currentColor;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.userSetIntensity = true;
        this.intensity = intensity;
    }

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    public boolean isUserSetColor() {
        return userSetColor;
    }

    public boolean isUserSetIntensity() {
        return userSetIntensity;
    }

    /**
     * Declared as an inner, non-static class, so each instance needs an enclosing NveSingleMakeUp,
     * as in outer.new MakeupRecommendColors(). Its color is kept as an unparsed string.
     */
    public class MakeupRecommendColors{
        private String makeupColor;

        public void setMakeupColor(String makeupColor) {
            this.makeupColor = makeupColor;
        }

        public String getMakeupColor() {
            return makeupColor;
        }
    }
}
