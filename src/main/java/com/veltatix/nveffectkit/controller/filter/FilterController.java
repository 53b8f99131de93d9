/*
 * Keeps the list of filter video effects to render and matches them by package ID or built-in
 * effect name. applyFilter creates an effect for an unseen ID, or only updates the intensity of an
 * existing one. Intensity and key-value calls act on the first match in the list. removeFilter
 * moves an effect to a pending-clear list that the caller reads with getClearEffects and empties
 * with releaseClearEffects, so an effect leaves rendering before it is dropped. destroy empties
 * both lists.
 */
package com.veltatix.nveffectkit.controller.filter;

import android.text.TextUtils;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.utils.NveLog;

import java.util.ArrayList;
import java.util.List;

public class FilterController {
    private static final String TAG = "FilterController";
    /**
     * Effects in creation order; an ID is not added twice through applyFilter, because
     * createFilterEffect reuses a match instead of adding.
     */
    private List<NvsVideoEffect> mRenderFilterEffectList = new ArrayList<>();
    /**
     * Effects taken out of rendering but not yet cleared through releaseClearEffects.
     */
    private List<NvsVideoEffect> mNeedClearEffect = new ArrayList<>();
    private FilterController(){
        //Nothing
    }

    private static class FilterControllerInstance{
        private static final FilterController INSTANCE = new FilterController();
    }

    public static FilterController getInstance(){
        return FilterController.FilterControllerInstance.INSTANCE;
    }

    /**
     * Returns the live list, not a copy, so callers see later adds and removes.
     */
    public List<NvsVideoEffect> getFilterEffect(){
       return mRenderFilterEffectList;
    }

    public void applyFilter(NveFilter filter) {
        // Null or empty package IDs are logged and ignored; only non-empty IDs reach
        // createFilterEffect.
        if (filter == null || filter.getPackageID() == null || filter.getPackageID().isEmpty()){
            NveLog.e(TAG,"applyFilter: filter data is error!");
            return;
        }
        createFilterEffect(filter);
    }

    /**
     * Sets the intensity on the first effect whose package ID or built-in name equals filterID and
     * does nothing if none matches; filterID must not be null.
     */
    public void setFilterIntensity(float intensity, String filterID) {
        for (NvsVideoEffect nvsVideoEffect : mRenderFilterEffectList) {
            if (filterID.equals(nvsVideoEffect.getVideoFxPackageId()) ||
                    filterID.equals(nvsVideoEffect.getBuiltinVideoFxName())) {
                nvsVideoEffect.setFilterIntensity(intensity);
                return;
            }
        }
    }

    /**
     * Returns 0 when no effect matches, the same value a filter at zero intensity reports.
     */
    public float getFilterIntensity(String filterID) {
        for (NvsVideoEffect nvsVideoEffect : mRenderFilterEffectList) {
            if (filterID.equals(nvsVideoEffect.getVideoFxPackageId()) ||
                    filterID.equals(nvsVideoEffect.getBuiltinVideoFxName())) {
                return  nvsVideoEffect.getFilterIntensity();
            }
        }
        NveLog.e(TAG,"setFilterIntensity: mFilterEffect is null!");
        return 0;
    }

    private void createFilterEffect(NveFilter filter) {
        // An existing effect for this ID gets only its intensity updated; the filter's key-value
        // map is not applied again.
        for (NvsVideoEffect nvsVideoEffect : mRenderFilterEffectList) {
            if (nvsVideoEffect.getVideoFxPackageId().equals(filter.getPackageID()) ||
                    nvsVideoEffect.getBuiltinVideoFxName().equals(filter.getPackageID())) {
                nvsVideoEffect.setFilterIntensity(filter.getFilterIntensity());
                return;
            }
        }
        NvsRational nvsRational = new NvsRational(9, 16);
        if (!TextUtils.isEmpty(filter.getPackageID())){
            NvsVideoEffect videoEffect = NvsEffectSdkContext.getInstance().createVideoEffect(filter.getPackageID(), nvsRational);
            if (videoEffect != null) {
                // The effect joins the render list before its intensity and key-values are set.
                mRenderFilterEffectList.add(videoEffect);
                videoEffect.setFilterIntensity(filter.getFilterIntensity());
                EffectController.getInstance().useKeyValue(videoEffect,filter.getHashMap());
            }else {
                NveLog.e(TAG,"createFilterEffect: videoEffect is NULL!");
            }
        }
    }

    /**
     * Moves at most one matching effect to the clear list; nothing happens when none matches.
     */
    public void removeFilter(String filterID){
        for (NvsVideoEffect nvsVideoEffect : mRenderFilterEffectList) {
            if (filterID.equals(nvsVideoEffect.getVideoFxPackageId()) ||
                    filterID.equals(nvsVideoEffect.getBuiltinVideoFxName())) {
                mNeedClearEffect.add(nvsVideoEffect);
                mRenderFilterEffectList.remove(nvsVideoEffect);
                // Leaving the loop right after the removal is required, because continuing to
                // iterate the list after this change would throw ConcurrentModificationException.
                break;
            }
        }
    }

    public List<NvsVideoEffect> getClearEffects(){
        return mNeedClearEffect;
    }

    /**
     * Call after the effects from getClearEffects have been handled; a removed effect stays listed
     * until then.
     */
    public void releaseClearEffects(){
        mNeedClearEffect.clear();
    }

    /**
     * Clears both lists without any per-effect SDK call.
     */
    public void destroy(){
        mNeedClearEffect.clear();
        mRenderFilterEffectList.clear();
    }

    /**
     * Applies one key-value to the first effect matching filterID; unknown IDs are ignored.
     */
    public void setKeyValue(String filterID,String key,Object value){
        for (NvsVideoEffect nvsVideoEffect : mRenderFilterEffectList) {
            if (nvsVideoEffect.getVideoFxPackageId().equals(filterID) ||
                    nvsVideoEffect.getBuiltinVideoFxName().equals(filterID)) {
                EffectController.getInstance().useKeyValue(nvsVideoEffect,key,value);
                break;
            }
        }
    }
}
