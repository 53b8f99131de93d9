/*
 * Serializable data holder for one composite makeup: its name, unique code, library version,
 * cover, minimum SDK version, supported ratio, translations, effect content, resource path, and an
 * intensity set from outside. The class has only paired getters and setters. Nothing is validated
 * or copied, so each setter keeps exactly the value or reference it is given.
 */
package com.veltatix.nveffectkit.makeup;

import com.veltatix.nveffectkit.entity.EffectContent;
import com.veltatix.nveffectkit.entity.Translation;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization writes every non-transient field, so any Translation elements and any
 * EffectContent that are set must be serializable themselves, or writing this object fails.
 */
public class NveComposeMakeup implements Serializable {
    private String name;//名称
    private String uuid; //唯一编码
    private int version;//素材库版本信息

    private String cover;//封面信息 缩放图片
    private String minSdkVersion;//最小支持SDK 版本

    private String supportedAspectRatio;//支持的比例
    /**
     * The setter stores the caller's list reference, so later changes to that list show up here.
     */
    private List<Translation> translation;//多语言字段
    private EffectContent effectContent;//滤镜的内容部分
    private String assetsDirectory;//资源路径

    //外部设置的妆容强度值
    private float intensity = 1.0f;


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCover() {
        return cover;
    }

    public void setMinSdkVersion(String minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public String getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setSupportedAspectRatio(String supportedAspectRatio) {
        this.supportedAspectRatio = supportedAspectRatio;
    }

    public String getSupportedAspectRatio() {
        return supportedAspectRatio;
    }

    public void setTranslation(List<Translation> translation) {
        this.translation = translation;
    }

    public List<Translation> getTranslation() {
        return translation;
    }

    public void setEffectContent(EffectContent effectContent) {
        this.effectContent = effectContent;
    }

    public EffectContent getEffectContent() {
        return effectContent;
    }


    public String getAssetsDirectory() {
        return assetsDirectory;
    }

    public void setAssetsDirectory(String assetsDirectory) {
        this.assetsDirectory = assetsDirectory;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }


    public float getIntensity() {
        return intensity;
    }
}
