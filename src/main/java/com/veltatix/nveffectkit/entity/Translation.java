/*
 * Plain data holder with a getter and setter per field and no validation; all three strings stay
 * null until set.
 */
package com.veltatix.nveffectkit.entity;

//实体类，存放字幕的原文、目标语言与译文
public class Translation {
    private String originalText;
    private String targetLanguage;
    private String targetText;

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public String getOriginalText() {
		return originalText;
	}

	public void setTargetLanguage(String targetLanguage) {
		this.targetLanguage = targetLanguage;
	}

	public String getTargetLanguage() {
		return targetLanguage;
	}

	public void setTargetText(String targetText) {
		this.targetText = targetText;
	}

	public String getTargetText() {
		return targetText;
	}
}
