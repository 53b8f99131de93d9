package com.meicam.effectsdkdemo;

import android.os.Build;
import android.util.Log;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsStreamingContext;
import io.dcloud.feature.uniapp.common.UniModule;

// Camera capture device selection, zoom range and zoom index resolution, pending zoom
// reapplication, and video stabilization access.
public class VeltatixEffectModule extends UniModule {
    private static NvsStreamingContext _streamingContext;
    /**
     * Static, so a pending zoom survives across module instances. Both fields are -1 when nothing
     * is pending.
     */
    private static int _pendingCaptureZoomDeviceIndex = -1;
    private static int _pendingCaptureZoomIndex = -1;

    /**
     * Defaults describe an unscanned state: source "none", empty strings, zero counts and focal
     * values, and 1 for ratios and zoom limits.
     */
    private static class NativeUltraWideInfo {
        boolean detected;
        boolean detectionReliable;
        boolean scanned;
        String source = "none";
        String reason = "";
        String cameraId = "";
        String logicalCameraId = "";
        int backCameraCount = 0;
        int candidateCount = 0;
        int logicalMultiCameraCount = 0;
        int physicalCameraCount = 0;
        float shortestFocalLength = 0f;
        float referenceFocalLength = 0f;
        float focalRatio = 1f;
        float horizontalFov = 0f;
        float verticalFov = 0f;
        float diagonalFov = 0f;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        String inventory = "";
    }

    /**
     * Resolution order: a back-facing device of type 5 wins outright. Otherwise scan back-facing
     * devices, skipping telephoto ones and skipping the default back camera unless it is special.
     * The first special device found wins. Failing that, the device with the lowest reported zoom
     * ratio below 1 wins. Returns -1 when there is no context or no candidate.
     */
    private int resolveUltraWideBackCameraDeviceIndex() {
        if (_streamingContext == null) return -1;

        int explicitUltraWide = findCaptureDeviceIndexBackFacing(
                true,
                new int[]{5}
        );
        if (explicitUltraWide != -1) {
            return explicitUltraWide;
        }

        int wideAngleDefault = resolveBackCameraDeviceIndex();
        int deviceCount = getCaptureDeviceCountSafe();
        int specialLowZoomDeviceIndex = -1;
        int fallbackLowZoomIndex = -1;
        // MAX_VALUE ensures the first qualifying device always replaces the sentinel.
        float fallbackMinZoom = Float.MAX_VALUE;

        for (int i = 0; i < deviceCount; i++) {
            if (!_streamingContext.isCaptureDeviceBackFacing(i)) continue;
            if (i == wideAngleDefault && !isSpecialDeviceType(i)) continue;
            if (isTelephotoDeviceType(i)) continue;

            // A special device is recorded before the zoom check below, so it is chosen even if it
            // reports no ratio below 1.
            if (isSpecialDeviceType(i) && specialLowZoomDeviceIndex == -1) {
                specialLowZoomDeviceIndex = i;
            }

            NvsStreamingContext.CaptureDeviceCapability capability =
                    _streamingContext.getCaptureDeviceCapability(i);
            float minZoom = minZoomFactorFromCapability(capability);
            // Devices without zoomRatios report a minimum of 1 here, so they never become fallback
            // candidates.
            if (minZoom <= 0f || minZoom >= 1f) continue;

            if (isSpecialDeviceType(i)) {
                // The +0.05 applies only to the lowest-zoom comparison, not to the special-device
                // pick above.
                minZoom += 0.05f;
            }

            if (minZoom < fallbackMinZoom) {
                fallbackMinZoom = minZoom;
                fallbackLowZoomIndex = i;
            }
        }

        return specialLowZoomDeviceIndex != -1
                ? specialLowZoomDeviceIndex
                : fallbackLowZoomIndex;
    }

    /**
     * Type 5 first. The scanned fallback counts only if it is special or reports a ratio strictly
     * between 0 and 1.
     */
    private int resolveReliableUltraWideBackCameraDeviceIndex() {
        int explicitUltraWide = resolveExplicitUltraWideBackCameraDeviceIndex();
        if (explicitUltraWide != -1) {
            return explicitUltraWide;
        }

        int fallbackUltraWide = resolveUltraWideBackCameraDeviceIndex();
        if (fallbackUltraWide == -1) {
            return -1;
        }

        if (isSpecialDeviceType(fallbackUltraWide)) {
            return fallbackUltraWide;
        }

        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(fallbackUltraWide);
        float minZoom = minZoomFactorFromCapability(capability);
        if (minZoom > 0f && minZoom < 1f) {
            return fallbackUltraWide;
        }

        return -1;
    }

    /**
     * Widest chain. Reliable device first, then a special fallback, and last the default back
     * camera itself if it reports a ratio below 1.
     */
    private int resolveVeltatixUltraWideBackCameraDeviceIndex() {
        int reliableUltraWide = resolveReliableUltraWideBackCameraDeviceIndex();
        if (reliableUltraWide != -1) {
            return reliableUltraWide;
        }

        int fallbackUltraWide = resolveUltraWideBackCameraDeviceIndex();
        if (fallbackUltraWide != -1 && isSpecialDeviceType(fallbackUltraWide)) {
            return fallbackUltraWide;
        }

        int wideCameraDeviceIndex = resolveBackCameraDeviceIndex();
        NvsStreamingContext context = _streamingContext;
        float wideMinZoom = minZoomFactorFromCapability(
                context == null ? null : context.getCaptureDeviceCapability(wideCameraDeviceIndex)
        );
        if (isBackFacingDevice(wideCameraDeviceIndex) && wideMinZoom > 0f && wideMinZoom < 1f) {
            return wideCameraDeviceIndex;
        }

        return -1;
    }

    private boolean hasReliableUltraWideBackCamera() {
        if (_streamingContext == null) return false;
        return resolveReliableUltraWideBackCameraDeviceIndex() != -1;
    }

    /**
     * Returns an empty object when there is no context or the normalized device has no capability.
     */
    private JSONObject captureCapabilityPayloadForDeviceIndex(int deviceIndex) {
        JSONObject result = new JSONObject();
        if (_streamingContext == null) return result;

        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);
        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(deviceIndex);
        if (capability == null) return result;

        int deviceType = _streamingContext.getCaptureDeviceType(deviceIndex);
        int wideDeviceIndex = resolveBackCameraDeviceIndex();
        int explicitUltraWideDeviceIndex = resolveExplicitUltraWideBackCameraDeviceIndex();
        int reliableUltraWideDeviceIndex = resolveReliableUltraWideBackCameraDeviceIndex();
        int veltatixUltraWideDeviceIndex = resolveVeltatixUltraWideBackCameraDeviceIndex();
        boolean backFacing = isBackFacingDevice(deviceIndex);
        NativeUltraWideInfo nativeUltraWideInfo = getNativeUltraWideInfo();
        boolean nativeUltraWideDetected = nativeUltraWideInfo != null && nativeUltraWideInfo.detected;
        float wideMinZoom = minZoomFactorFromCapability(
                _streamingContext.getCaptureDeviceCapability(wideDeviceIndex)
        );
        boolean wideSupportsBelowOne =
                isBackFacingDevice(wideDeviceIndex)
                        && wideMinZoom > 0f
                        && wideMinZoom < 1f;
        boolean hasVeltatixUltraWide = veltatixUltraWideDeviceIndex != -1;
        boolean hasUltraWide = hasVeltatixUltraWide || nativeUltraWideDetected;
        boolean hasExplicitUltraWide = explicitUltraWideDeviceIndex != -1;
        // With no usable device but a native detection, the default back camera index is reported.
        int ultraWideDeviceIndexForOutput =
                hasVeltatixUltraWide
                        ? veltatixUltraWideDeviceIndex
                        : nativeUltraWideDetected ? wideDeviceIndex : -1;
        NvsStreamingContext.CaptureDeviceCapability ultraWideCapability =
                ultraWideDeviceIndexForOutput != -1
                        ? _streamingContext.getCaptureDeviceCapability(ultraWideDeviceIndexForOutput)
                        : null;
        // A step of 0 or less becomes 1, so the bias range equals the raw compensation range. For
        // example, min -4 with step 0.5 gives a bias of -2.
        float exposureCompensationStep = capability.exposureCompensationStep > 0
                ? capability.exposureCompensationStep
                : 1f;
        float minExposureBias =
                capability.minExposureCompensation * exposureCompensationStep;
        float maxExposureBias =
                capability.maxExposureCompensation * exposureCompensationStep;

        result.put("supportZoom", capability.supportZoom);
        // This may be the synthetic 0.5 rather than a ratio the device reports.
        result.put("minZoomFactor", preferredMinZoomFactorForDeviceIndex(deviceIndex));
        result.put("maxZoomFactor", preferredMaxZoomFactorForDeviceIndex(deviceIndex));
        result.put("supportVideoStabilization", capability.supportVideoStabilization);
        result.put("supportAutoFocus", capability.supportAutoFocus);
        result.put("supportContinuousFocus", capability.supportContinuousFocus);
        result.put("supportFlash", capability.supportFlash);
        result.put("supportExposureBias", capability.supportExposureCompensation);
        result.put("supportExposureCompensation", capability.supportExposureCompensation);
        result.put("minExposureBias", minExposureBias);
        result.put("maxExposureBias", maxExposureBias);
        result.put("minExposureCompensation", capability.minExposureCompensation);
        result.put("maxExposureCompensation", capability.maxExposureCompensation);
        result.put("exposureCompensationStep", exposureCompensationStep);
        result.put("deviceType", stringFromCameraDeviceType(deviceType));
        result.put("deviceTypeValue", deviceType);
        result.put("wideDeviceIndex", wideDeviceIndex);
        // All ultra-wide flags and indexes are forced off for devices that are not back-facing.
        result.put("ultraWideDeviceIndex", backFacing && hasUltraWide ? ultraWideDeviceIndexForOutput : -1);
        result.put("veltatixUltraWideDeviceIndex", !hasVeltatixUltraWide ? -1 : veltatixUltraWideDeviceIndex);
        result.put("reliableUltraWideDeviceIndex", reliableUltraWideDeviceIndex);
        result.put("explicitUltraWideDeviceIndex", !hasExplicitUltraWide ? -1 : explicitUltraWideDeviceIndex);
        result.put(
                "ultraWideDeviceType",
                ultraWideDeviceIndexForOutput != -1
                        ? stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(ultraWideDeviceIndexForOutput))
                        : "none"
        );
        result.put("ultraWideNativeMinZoom", minZoomFactorFromCapability(ultraWideCapability));
        result.put("ultraWideNativeMaxZoom", maxZoomFactorFromCapability(ultraWideCapability));
        result.put("hasUltraWide", backFacing && hasUltraWide);
        result.put("hasExplicitUltraWide", backFacing && hasExplicitUltraWide);
        result.put("ultraWideUsableByVeltatix", backFacing && hasVeltatixUltraWide);
        result.put("nativeUltraWideDetected", backFacing && nativeUltraWideDetected);
        // A null native info yields the same neutral defaults as an unscanned NativeUltraWideInfo.
        result.put("nativeUltraWideReliable", nativeUltraWideInfo != null && nativeUltraWideInfo.detectionReliable);
        result.put("nativeUltraWideSource", nativeUltraWideInfo != null ? nativeUltraWideInfo.source : "none");
        result.put("nativeUltraWideReason", nativeUltraWideInfo != null ? nativeUltraWideInfo.reason : "");
        result.put("nativeUltraWideCameraId", nativeUltraWideInfo != null ? nativeUltraWideInfo.cameraId : "");
        result.put("nativeUltraWideLogicalCameraId", nativeUltraWideInfo != null ? nativeUltraWideInfo.logicalCameraId : "");
        result.put("nativeBackCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.backCameraCount : 0);
        result.put("nativeBackCameraCandidateCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.candidateCount : 0);
        result.put("nativePhysicalCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.physicalCameraCount : 0);
        result.put("nativeLogicalMultiCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.logicalMultiCameraCount : 0);
        result.put("nativeUltraWideFocalLength", nativeUltraWideInfo != null ? nativeUltraWideInfo.shortestFocalLength : 0f);
        result.put("nativeUltraWideReferenceFocalLength", nativeUltraWideInfo != null ? nativeUltraWideInfo.referenceFocalLength : 0f);
        result.put("nativeUltraWideFocalRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.focalRatio : 1f);
        result.put("nativeUltraWideHorizontalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.horizontalFov : 0f);
        result.put("nativeUltraWideVerticalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.verticalFov : 0f);
        result.put("nativeUltraWideDiagonalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.diagonalFov : 0f);
        result.put("nativeUltraWideMinZoomRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.minZoomRatio : 1f);
        result.put("nativeUltraWideMaxZoomRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.maxZoomRatio : 1f);
        result.put("nativeCameraInventory", nativeUltraWideInfo != null ? nativeUltraWideInfo.inventory : "");
        result.put("wideSupportsBelowOne", backFacing && wideSupportsBelowOne);
        result.put("veltatixDeviceInventory", buildCaptureDeviceInventoryLog());
        result.put("androidApiLevel", Build.VERSION.SDK_INT);
        return result;
    }

    private int resolveExplicitUltraWideBackCameraDeviceIndex() {
        return findCaptureDeviceIndexBackFacing(true, new int[]{5});
    }

    /**
     * NaN, infinite and non-positive ratios are treated as 1x so they never win min/max or nearest
     * searches.
     */
    private float normalizeZoomRatioValue(float zoomRatio) {
        if (Float.isNaN(zoomRatio) || Float.isInfinite(zoomRatio) || zoomRatio <= 0f) {
            return 1f;
        }
        // Values above 20 are treated as percentages (e.g. 150 -> 1.5x).
        if (zoomRatio > 20f) {
            return zoomRatio / 100f;
        }
        return zoomRatio;
    }

    private float ratioFromZoomIndex(
            NvsStreamingContext.CaptureDeviceCapability capability,
            int zoomIndex
    ) {
        if (capability == null) return 1f;

        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            // Out-of-range indexes clamp to the ends. For example, 7 with five ratios uses index
            // 4, and -3 uses 0.
            zoomIndex = Math.max(0, Math.min(zoomIndex, capability.zoomRatios.length - 1));
            return normalizeZoomRatioValue(capability.zoomRatios[zoomIndex]);
        }

        // A maxZoom of 0 or 1 leaves no zoom steps, so the ratio is 1.
        if (capability.maxZoom <= 0) return 1f;
        if (capability.maxZoom <= 1) return 1f;

        float maxZoomFactor = Math.max(1f, capability.maxZoom);
        float result = (zoomIndex / (float) capability.maxZoom) * maxZoomFactor;
        return result > 0f ? result : 1f;
    }

    private float maxZoomFactorFromCapability(NvsStreamingContext.CaptureDeviceCapability capability) {
        if (capability == null || !capability.supportZoom) return 1f;

        float max = 1f;
        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            for (float ratio : capability.zoomRatios) {
                float normalized = normalizeZoomRatioValue(ratio);
                if (normalized > max) {
                    max = normalized;
                }
            }
        } else if (capability.maxZoom > 0) {
            max = normalizeZoomRatioValue(capability.maxZoom);
        }
        // The result is never below 1, even if every listed ratio is smaller.
        return max >= 1f ? max : 1f;
    }

    /**
     * Without a ratio list the minimum stays 1, and maxZoom is never consulted.
     */
    private float minZoomFactorFromCapability(NvsStreamingContext.CaptureDeviceCapability capability) {
        if (capability == null || !capability.supportZoom) return 1f;

        float min = 1f;
        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            for (float ratio : capability.zoomRatios) {
                float normalized = normalizeZoomRatioValue(ratio);
                if (normalized > 0f && normalized < min) {
                    min = normalized;
                }
            }
        }
        return min;
    }

    /**
     * Picks the ratio nearest the request. Ties keep the lower index because the comparison is
     * strict.
     */
    private int zoomIndexForRequestedFactor(
            NvsStreamingContext.CaptureDeviceCapability capability,
            float requestedZoomFactor
    ) {
        if (capability == null || !capability.supportZoom) return 0;

        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            int bestIndex = 0;
            float bestDelta = Float.MAX_VALUE;
            for (int i = 0; i < capability.zoomRatios.length; i++) {
                float ratio = normalizeZoomRatioValue(capability.zoomRatios[i]);
                float delta = Math.abs(ratio - requestedZoomFactor);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        if (capability.maxZoom <= 0) return 0;
        float maxZoomFactor = maxZoomFactorFromCapability(capability);
        if (maxZoomFactor <= 1f || capability.maxZoom <= 1) return 0;

        // Linear fallback when no ratio list exists. For example, maxZoom 10 gives a max factor of
        // 10, and a request of 5.5 gives (4.5 / 9) * 10 = 5. Requests below 1 come out negative
        // and clamp to 0.
        float normalized = (requestedZoomFactor - 1f) / (maxZoomFactor - 1f);
        int index = Math.round(normalized * capability.maxZoom);
        return Math.max(0, Math.min(capability.maxZoom, index));
    }

    /**
     * Front cameras never report below 1. A back camera that reports a ratio below 1 uses it.
     * Otherwise 0.5 is offered when any reliable ultra-wide device or a native detection exists,
     * even if this device cannot reach it. Otherwise 1.
     */
    private float preferredMinZoomFactorForDeviceIndex(int deviceIndex) {
        if (_streamingContext == null) return 1f;
        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);

        float minZoomFactor = minZoomFactorFromCapability(
                _streamingContext.getCaptureDeviceCapability(deviceIndex)
        );
        if (!isBackFacingDevice(deviceIndex)) {
            return Math.max(1f, minZoomFactor);
        }

        if (minZoomFactor < 1f) {
            return minZoomFactor;
        }

        int reliableUltraWideDeviceIndex = resolveReliableUltraWideBackCameraDeviceIndex();
        if (deviceIndex == reliableUltraWideDeviceIndex && reliableUltraWideDeviceIndex != -1) {
            return 0.5f;
        }

        if (reliableUltraWideDeviceIndex != -1) {
            return 0.5f;
        }

        if (hasNativeUltraWideBackCamera()) {
            return 0.5f;
        }

        return 1f;
    }

    private float preferredMaxZoomFactorForDeviceIndex(int deviceIndex) {
        if (_streamingContext == null) return 1f;

        // Every back-facing device reports the default back camera's maximum. The given index is
        // only used when that lookup returns -1.
        if (isBackFacingDevice(deviceIndex)) {
            int backDeviceIndex = resolveBackCameraDeviceIndex();
            if (backDeviceIndex != -1) {
                deviceIndex = backDeviceIndex;
            }
        }
        return maxZoomFactorFromCapability(_streamingContext.getCaptureDeviceCapability(deviceIndex));
    }

    private void clearPendingCaptureZoom() {
        _pendingCaptureZoomDeviceIndex = -1;
        _pendingCaptureZoomIndex = -1;
    }

    /**
     * The pending zoom stays set until getZoom reads back the requested index. A mismatch or a
     * thrown error leaves it in place, so a later call with the same device retries it.
     */
    private void applyPendingCaptureZoomIfNeeded(int deviceIndex, String reason) {
        if (_streamingContext == null) return;
        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);
        // A value of -1 in either pending field means nothing is pending. A pending zoom for
        // another device is neither applied nor cleared.
        if (_pendingCaptureZoomDeviceIndex != deviceIndex || _pendingCaptureZoomIndex < 0) return;

        try {
            _streamingContext.setZoom(_pendingCaptureZoomIndex);
            int appliedZoomIndex = _streamingContext.getZoom();
            Log.d("VeltatixEffectModule", "reapply pending zoom after " + reason
                    + ": device=" + deviceIndex
                    + ", requestedZoomIndex=" + _pendingCaptureZoomIndex
                    + ", appliedZoomIndex=" + appliedZoomIndex);
            if (appliedZoomIndex == _pendingCaptureZoomIndex) {
                clearPendingCaptureZoom();
            }
        } catch (Throwable err) {
            Log.w("VeltatixEffectModule", "reapply pending zoom after " + reason + " failed: " + err.getMessage());
        }
    }

    /**
     * Returns 0 when there is no context or the read throws.
     */
    private int getNativeCaptureStabilizationSafe() {
        if (_streamingContext == null) return 0;

        try {
            return _streamingContext.getVideoStabilization();
        } catch (Throwable err) {
            Log.w("VeltatixEffectModule", "getVideoStabilization failed: " + err.getMessage());
            return 0;
        }
    }

    /**
     * Skips the set when the mode already matches. Returns the mode read back, which can differ
     * from the request. On failure it returns the current reading, or 0 if that also fails.
     */
    private int setNativeCaptureStabilizationSafe(int stabilizationMode) {
        if (_streamingContext == null) return 0;

        try {
            int current = _streamingContext.getVideoStabilization();
            if (current == stabilizationMode) return stabilizationMode;

            _streamingContext.setVideoStabilization(stabilizationMode);
            return _streamingContext.getVideoStabilization();
        } catch (Throwable err) {
            Log.w("VeltatixEffectModule", "setVideoStabilization failed: mode=" + stabilizationMode + ", err=" + err.getMessage());
            return getNativeCaptureStabilizationSafe();
        }
    }

}
