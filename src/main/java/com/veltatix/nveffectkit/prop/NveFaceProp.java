/*
 * A face prop whose changes go to the effect engine as soon as they are set. A new prop ID is
 * handed to the prop controller to apply. Each key/value pair is stored and also applied to the AR
 * scene's face effect.
 */
package com.veltatix.nveffectkit.prop;

import android.text.TextUtils;

import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.prop.PropController;
import com.veltatix.nveffectkit.entity.NveEffectItem;

/**
 * 人脸道具类
 * 用于管理人脸道具的属性和效果
 */
public class NveFaceProp extends NveEffectItem {
    /** 道具ID */
    private String propId;

    /**
     * 获取道具ID
     * 
     * @return 道具ID
     */
    public String getPropId() {
        return propId;
    }

    /**
     * 设置道具ID
     * 如果与当前ID相同则不更新
     * 
     * @param propId 新的道具ID
     */
    public void setPropId(String propId) {
        // TextUtils.equals treats two nulls as equal, so setting the same ID again, or null twice,
        // does not apply the prop again.
        if (TextUtils.equals(this.propId, propId)) {
            return;
        }
        this.propId = propId;
        PropController.getInstance().applyFaceProp(this);

    }

    /**
     * 设置键值对
     * 更新道具属性并应用到AR场景
     * 
     * @param key 键
     * @param value 值
     */
    @Override
    public void setKeyValue(String key, Object value) {
        super.setKeyValue(key, value);
        EffectController.getInstance().useKeyValue(ArSceneController.getInstance().getArSceneFaceEffect(), key, value);
    }

}
