package com.meicam.effectsdkdemo;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import com.meicam.sdk.NvsStreamingContext;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class VeltatixEffectModule extends UniModule {

    private static NvsStreamingContext _streamingContext;

    private static class NativeBackCameraCandidate {
        String cameraId = "";
        String logicalCameraId = "";
        boolean physicalCamera;
        boolean logicalMultiCamera;
        float minFocalLength = 0f;
        float maxFocalLength = 0f;
        float horizontalFov = 0f;
        float verticalFov = 0f;
        float diagonalFov = 0f;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        String focalLengths = "";
        String sensorSize = "";

        boolean supportsBelowOneZoom() {
            // Ratios from 0.99 up to 1 are treated as 1x, so only a clearly wider zoom counts. The
            // default of 1 is never below one.
            return minZoomRatio > 0f && minZoomRatio < 0.99f;
        }
    }

    private static class NativeUltraWideInfo {
        boolean scanned;
        boolean detected;
        boolean detectionReliable;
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
     * Scans Camera2 back cameras and their physical members to decide whether an ultra-wide lens
     * exists. Failures are reported through reason instead of being thrown.
     */
    private NativeUltraWideInfo detectNativeUltraWideInfo() {
        NativeUltraWideInfo info = new NativeUltraWideInfo();
        info.scanned = true;

        Context context = getContext();
        if (context == null) {
            info.reason = "context=null";
            return info;
        }
        Object serviceObj = context.getSystemService(Context.CAMERA_SERVICE);
        if (!(serviceObj instanceof CameraManager)) {
            info.reason = "cameraManager=null";
            return info;
        }

        CameraManager cameraManager = (CameraManager) serviceObj;
        ArrayList<NativeBackCameraCandidate> candidates = new ArrayList<>();
        Set<String> scannedKeys = new HashSet<>();
        StringBuilder inventory = new StringBuilder();
        // An exception here stops the scan of the remaining camera ids. Candidates collected so
        // far are still ranked, and a found best candidate replaces the error reason.
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            Log.d("VeltatixEffectModule", "detectNativeUltraWideInfo: API=" + Build.VERSION.SDK_INT
                    + ", cameraIds=" + Arrays.toString(cameraIds));
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean isBack = lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK;
                boolean isFront = lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT;
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                Range<Float> zoomRatioRange = getCamera2ZoomRatioRange(characteristics);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean logicalMultiCamera = hasCameraCapability(capabilities,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
                Set<String> physicalCameraIds = null;
                // getPhysicalCameraIds is missing on older API levels
                try {
                    physicalCameraIds = characteristics.getPhysicalCameraIds();
                } catch (Throwable ignored) {
                }
                Log.d("VeltatixEffectModule", "detectNativeUltraWideInfo camera[" + cameraId + "]: facing="
                        + (isBack ? "BACK" : (isFront ? "FRONT" : "OTHER(" + lensFacing + ")"))
                        + ", focalLengths=" + (focalLengths != null ? Arrays.toString(focalLengths) : "null")
                        + ", zoomRatioRange=" + (zoomRatioRange != null ? zoomRatioRange.toString() : "null(API<30 or unsupported)")
                        + ", logicalMultiCamera=" + logicalMultiCamera
                        + ", physicalCameraIds=" + (physicalCameraIds != null && !physicalCameraIds.isEmpty() ? physicalCameraIds.toString() : "empty")
                        + ", capabilities=" + (capabilities != null ? Arrays.toString(capabilities) : "null"));

                if (isBack) {
                    info.backCameraCount++;
                    addNativeBackCameraCandidate(cameraManager, cameraId, cameraId, false, false,
                            lensFacing, candidates, scannedKeys, inventory);
                } else if (!isFront && lensFacing != null) {
                    addNativeBackCameraCandidate(cameraManager, cameraId, cameraId, false, false,
                            CameraCharacteristics.LENS_FACING_BACK, candidates, scannedKeys, inventory);
                }

                // Physical members are only scanned for back-facing logical cameras. They inherit
                // that camera's facing when their own characteristics lack LENS_FACING.
                if (physicalCameraIds != null && !physicalCameraIds.isEmpty() && isBack) {
                    if (logicalMultiCamera) {
                        info.logicalMultiCameraCount++;
                    }
                    for (String physicalCameraId : physicalCameraIds) {
                        addNativeBackCameraCandidate(cameraManager, physicalCameraId, cameraId,
                                true, logicalMultiCamera, lensFacing, candidates, scannedKeys, inventory);
                    }
                }
            }
        } catch (CameraAccessException e) {
            info.reason = "cameraAccess:" + e.getReason();
            Log.w("VeltatixEffectModule", "detectNativeUltraWideInfo camera access failed", e);
        } catch (Throwable tr) {
            info.reason = "error:" + tr.getClass().getSimpleName();
            Log.w("VeltatixEffectModule", "detectNativeUltraWideInfo failed", tr);
        }

        info.candidateCount = candidates.size();
        info.inventory = inventory.toString();
        if (candidates.isEmpty()) {
            // An earlier camera-access or error reason is kept instead of the generic one.
            if (TextUtils.isEmpty(info.reason)) {
                info.reason = "no-back-camera-candidates";
            }
            return info;
        }

        // Prefer candidates with a zoom ratio below 1, then the widest diagonal field of view
        NativeBackCameraCandidate best = null;
        for (NativeBackCameraCandidate candidate : candidates) {
            if (candidate.physicalCamera) {
                info.physicalCameraCount++;
            }
            // The reference is the longest focal length seen on any back candidate, taken as the
            // main lens to compare the chosen lens against.
            info.referenceFocalLength = Math.max(info.referenceFocalLength, candidate.maxFocalLength);
            if (candidate.supportsBelowOneZoom()) {
                // A candidate that can zoom below 1x always beats one that cannot. Among those
                // that can, the lowest minimum zoom ratio wins, and on a tie the earlier candidate
                // stays.
                if (best == null || !best.supportsBelowOneZoom()
                        || candidate.minZoomRatio < best.minZoomRatio) {
                    best = candidate;
                }
            } else if (best == null || !best.supportsBelowOneZoom()) {
                if (best == null
                        || candidate.diagonalFov > best.diagonalFov
                        || (candidate.diagonalFov == best.diagonalFov && candidate.minFocalLength > 0f && candidate.minFocalLength < best.minFocalLength)) {
                    best = candidate;
                }
            }
        }
        if (best == null) {
            info.reason = "no-best-candidate";
            return info;
        }

        if (info.referenceFocalLength <= 0f) {
            info.referenceFocalLength = best.maxFocalLength > 0f ? best.maxFocalLength : best.minFocalLength;
        }
        // This is the ratio of the reference to the chosen lens. A 6.0 mm main lens and a 2.0 mm
        // best lens give 3.0, while a value near 1 means the best lens is no wider than the main
        // one.
        info.focalRatio = best.minFocalLength > 0f ? info.referenceFocalLength / best.minFocalLength : 1f;
        // This is evidence that more than one lens exists: several candidates, any logical
        // multi-camera, or one candidate whose own focal lengths span at least 1.3x, such as 2.2
        // to 5.6 mm.
        boolean hasUltraWideSignal = candidates.size() > 1 || info.logicalMultiCameraCount > 0
                || (best.maxFocalLength > 0f && best.minFocalLength > 0f
                && best.maxFocalLength / best.minFocalLength >= 1.3f);
        boolean belowOneZoomSupport = best.supportsBelowOneZoom();
        // The field-of-view test needs that evidence, a focal ratio of at least 1.3, and either a
        // horizontal view of at least 82° or a diagonal view of at least 92°.
        boolean fovSupport = hasUltraWideSignal && info.focalRatio >= 1.3f
                && (best.horizontalFov >= 82f || best.diagonalFov >= 92f);
        // This is a weaker fallback needing a ratio of at least 1.55 and a lens of at most 3.20
        // mm. A diagonal of 0 means no sensor size was reported, and it does not block this path.
        boolean shortFocalFallback = hasUltraWideSignal && info.focalRatio >= 1.55f
                && best.minFocalLength > 0f && best.minFocalLength <= 3.20f
                && (best.diagonalFov <= 0f || best.diagonalFov >= 86f);

        info.detected = belowOneZoomSupport || fovSupport || shortFocalFallback;
        // A match found only by the focal-length fallback sets detected but leaves
        // detectionReliable false.
        info.detectionReliable = belowOneZoomSupport || fovSupport;
        // The source names the strongest test that passed, checked in the order zoom ratio, field
        // of view, focal length.
        info.source = belowOneZoomSupport ? "camera2-zoom-ratio"
                : (fovSupport ? "camera2-fov" : (shortFocalFallback ? "camera2-focal" : "none"));
        info.reason = info.detected ? "detected" : "not-detected";
        info.cameraId = best.cameraId;
        info.logicalCameraId = best.logicalCameraId;
        info.shortestFocalLength = best.minFocalLength;
        info.horizontalFov = best.horizontalFov;
        info.verticalFov = best.verticalFov;
        info.diagonalFov = best.diagonalFov;
        info.minZoomRatio = best.minZoomRatio;
        info.maxZoomRatio = best.maxZoomRatio;

        Log.d("VeltatixEffectModule", "native ultra-wide probe: detected=" + info.detected
                + ", source=" + info.source
                + ", cameraId=" + info.cameraId
                + ", logicalCameraId=" + info.logicalCameraId
                + ", ratio=" + info.focalRatio
                + ", hFov=" + info.horizontalFov
                + ", dFov=" + info.diagonalFov
                + ", minZoomRatio=" + info.minZoomRatio
                + ", inventory=" + info.inventory);
        return info;
    }

    /**
     * Adds a back-facing camera as a candidate, once per id, logical id and physical flag. Cameras
     * that are not back-facing are dropped with no inventory entry, and ones without usable focal
     * lengths are only logged to the inventory.
     */
    private void addNativeBackCameraCandidate(CameraManager cameraManager,
                                              String cameraId,
                                              String logicalCameraId,
                                              boolean physicalCamera,
                                              boolean logicalMultiCamera,
                                              Integer fallbackLensFacing,
                                              ArrayList<NativeBackCameraCandidate> candidates,
                                              Set<String> scannedKeys,
                                              StringBuilder inventory) {
        if (TextUtils.isEmpty(cameraId)) {
            return;
        }
        // The key includes the logical id and the physical flag. One sensor listed under two
        // logical cameras, or both on its own and as a physical member, therefore becomes separate
        // candidates and raises candidates.size().
        String key = cameraId + "|" + logicalCameraId + "|" + physicalCamera;
        if (scannedKeys.contains(key)) {
            return;
        }
        scannedKeys.add(key);
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == null) {
                // Physical cameras may omit LENS_FACING, so the facing passed by the caller is
                // used instead.
                lensFacing = fallbackLensFacing;
            }
            if (lensFacing == null || lensFacing.intValue() != CameraCharacteristics.LENS_FACING_BACK) {
                return;
            }
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengths == null || focalLengths.length == 0) {
                appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                        logicalMultiCamera, "no-focal-lengths");
                return;
            }
            float min = Float.MAX_VALUE;
            float max = 0f;
            for (float focalLength : focalLengths) {
                // Zero, negative, NaN and infinite focal lengths are skipped. If all of them are,
                // min stays at Float.MAX_VALUE and the camera is rejected below.
                if (focalLength <= 0f || Float.isNaN(focalLength) || Float.isInfinite(focalLength)) {
                    continue;
                }
                min = Math.min(min, focalLength);
                max = Math.max(max, focalLength);
            }
            if (min == Float.MAX_VALUE || max <= 0f) {
                appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                        logicalMultiCamera, "invalid-focal-lengths");
                return;
            }

            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            NativeBackCameraCandidate candidate = new NativeBackCameraCandidate();
            candidate.cameraId = cameraId;
            candidate.logicalCameraId = logicalCameraId != null ? logicalCameraId : cameraId;
            candidate.physicalCamera = physicalCamera;
            candidate.logicalMultiCamera = logicalMultiCamera;
            candidate.minFocalLength = min;
            candidate.maxFocalLength = max;
            candidate.focalLengths = Arrays.toString(focalLengths);
            // Without a positive sensor size, all three fields of view stay 0, so the camera ranks
            // last in the field-of-view comparison.
            if (sensorSize != null && sensorSize.getWidth() > 0f && sensorSize.getHeight() > 0f) {
                candidate.sensorSize = String.format(Locale.US, "%.2fx%.2f",
                        sensorSize.getWidth(), sensorSize.getHeight());
                // The shortest focal length gives the widest view, so every field of view
                // describes the lens at its widest.
                candidate.horizontalFov = fieldOfViewDegrees(sensorSize.getWidth(), min);
                candidate.verticalFov = fieldOfViewDegrees(sensorSize.getHeight(), min);
                candidate.diagonalFov = fieldOfViewDegrees((float) Math.sqrt(
                        sensorSize.getWidth() * sensorSize.getWidth()
                                + sensorSize.getHeight() * sensorSize.getHeight()), min);
            }
            Range<Float> zoomRatioRange = getCamera2ZoomRatioRange(characteristics);
            if (zoomRatioRange != null) {
                Float lower = zoomRatioRange.getLower();
                Float upper = zoomRatioRange.getUpper();
                // A missing or non-positive bound leaves the default of 1, which never counts as
                // below-1x zoom.
                if (lower != null && lower > 0f) {
                    candidate.minZoomRatio = lower;
                }
                if (upper != null && upper > 0f) {
                    candidate.maxZoomRatio = upper;
                }
            }
            candidates.add(candidate);
            appendNativeCameraInventory(inventory, candidate);
        } catch (Throwable throwable) {
            appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                    logicalMultiCamera, "error:" + throwable.getClass().getSimpleName());
        }
    }

    private static boolean hasCameraCapability(int[] capabilities, int target) {
        if (capabilities == null) {
            return false;
        }
        for (int capability : capabilities) {
            if (capability == target) {
                return true;
            }
        }
        return false;
    }

    private static float fieldOfViewDegrees(float sensorDimension, float focalLength) {
        if (sensorDimension <= 0f || focalLength <= 0f) {
            return 0f;
        }
        // This is the pinhole angle 2·atan(d / 2f) in degrees. A 5.6 mm sensor width at 2.2 mm
        // gives about 103.7°, and any non-positive input gives 0.
        return (float) Math.toDegrees(2.0 * Math.atan(sensorDimension / (2.0 * focalLength)));
    }

    private static Range<Float> getCamera2ZoomRatioRange(CameraCharacteristics characteristics) {
        // CONTROL_ZOOM_RATIO_RANGE exists from API 30 on. Earlier levels, a failed lookup or a
        // value that is not a Range all give null.
        if (characteristics == null || Build.VERSION.SDK_INT < 30) {
            return null;
        }
        // CONTROL_ZOOM_RATIO_RANGE is looked up reflectively
        try {
            Object keyObj = CameraCharacteristics.class.getField("CONTROL_ZOOM_RATIO_RANGE").get(null);
            if (!(keyObj instanceof CameraCharacteristics.Key)) {
                return null;
            }
            CameraCharacteristics.Key<?> rawKey = (CameraCharacteristics.Key<?>) keyObj;
            Object value = characteristics.get(rawKey);
            if (value instanceof Range) {
                @SuppressWarnings("unchecked")
                Range<Float> range = (Range<Float>) value;
                return range;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void appendNativeCameraInventory(StringBuilder inventory,
                                                    NativeBackCameraCandidate candidate) {
        if (inventory == null || candidate == null) {
            return;
        }
        // Entries are separated by " | ", and the first entry gets no separator.
        if (inventory.length() > 0) {
            inventory.append(" | ");
        }
        inventory.append("[id=").append(candidate.cameraId)
                .append(",logical=").append(candidate.logicalCameraId)
                .append(",physical=").append(candidate.physicalCamera)
                .append(",multi=").append(candidate.logicalMultiCamera)
                .append(",focal=").append(candidate.focalLengths)
                .append(",sensor=").append(candidate.sensorSize)
                .append(",hFov=").append(String.format(Locale.US, "%.1f", candidate.horizontalFov))
                .append(",dFov=").append(String.format(Locale.US, "%.1f", candidate.diagonalFov))
                .append(",zoomRange=").append(String.format(Locale.US, "%.2f-%.2f", candidate.minZoomRatio, candidate.maxZoomRatio))
                .append("]");
    }

    private static void appendNativeCameraInventory(StringBuilder inventory,
                                                    String cameraId,
                                                    String logicalCameraId,
                                                    boolean physicalCamera,
                                                    boolean logicalMultiCamera,
                                                    String reason) {
        if (inventory == null) {
            return;
        }
        if (inventory.length() > 0) {
            inventory.append(" | ");
        }
        inventory.append("[id=").append(cameraId)
                .append(",logical=").append(logicalCameraId)
                .append(",physical=").append(physicalCamera)
                .append(",multi=").append(logicalMultiCamera)
                .append(",reason=").append(reason)
                .append("]");
    }

    private String buildCaptureDeviceInventoryLog() {
        if (_streamingContext == null) {
            return "streamingContext=null";
        }
        int captureDeviceCount = getCaptureDeviceCountSafe();
        StringBuilder sb = new StringBuilder();
        sb.append("count=").append(captureDeviceCount);
        for (int i = 0; i < captureDeviceCount; i++) {
            NvsStreamingContext.CaptureDeviceCapability capability =
                    _streamingContext.getCaptureDeviceCapability(i);
            float minZoom = minZoomFactorFromCapability(capability);
            float maxZoom = maxZoomFactorFromCapability(capability);
            // A null capability logs supportZoom=false and maxZoomSteps=-1.
            sb.append(i == 0 ? " [" : " | [")
                    .append("index=").append(i)
                    .append(",back=").append(isBackFacingDevice(i))
                    .append(",type=").append(stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(i)))
                    .append(",supportZoom=").append(capability != null && capability.supportZoom)
                    .append(",nativeMin=").append(minZoom)
                    .append(",nativeMax=").append(maxZoom)
                    .append(",maxZoomSteps=").append(capability != null ? capability.maxZoom : -1);
            if (capability != null && capability.zoomRatios != null && capability.zoomRatios.length > 0) {
                // At most the first 5 zoom ratios are logged, followed by the total count.
                int previewCount = Math.min(5, capability.zoomRatios.length);
                sb.append(",zoomRatios(first").append(previewCount).append(")=[");
                for (int j = 0; j < previewCount; j++) {
                    if (j > 0) {
                        sb.append(",");
                    }
                    sb.append(capability.zoomRatios[j]);
                }
                sb.append("],totalRatios=").append(capability.zoomRatios.length);
            } else {
                sb.append(",zoomRatios=null");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    private boolean isExplicitUltraWideDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int realInx = normalizeCaptureDeviceIndex(captureDeviceIndex);
        // Any exception from the SDK is treated as not this type.
        try {
            // device type 5: ultra-wide
            return _streamingContext.getCaptureDeviceType(realInx) == 5;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isUltraWideDeviceIndex(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int realInx = normalizeCaptureDeviceIndex(captureDeviceIndex);
        // A device must face back. Type 5 or 6 then counts as ultra-wide, and otherwise a native
        // minimum zoom factor strictly between 0 and 1 does.
        if (!isBackFacingDevice(realInx)) {
            return false;
        }
        if (isExplicitUltraWideDeviceType(realInx)) {
            return true;
        }
        if (isSpecialDeviceType(realInx)) {
            return true;
        }
        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(realInx);
        float minZoomFactor = minZoomFactorFromCapability(capability);
        return minZoomFactor > 0f && minZoomFactor < 1f;
    }

    private boolean isSpecialDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int realInx = normalizeCaptureDeviceIndex(captureDeviceIndex);
        try {
            // device type 6: special
            return _streamingContext.getCaptureDeviceType(realInx) == 6;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isTelephotoDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int realInx = normalizeCaptureDeviceIndex(captureDeviceIndex);
        try {
            // device type 2: telephoto
            return _streamingContext.getCaptureDeviceType(realInx) == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int resolveFrontCameraDeviceIndex() {
        int frontInx = findCaptureDeviceIndexBackFacing(false, null);
        // Index 0 is used when no front device is found.
        return frontInx == -1 ? 0 : frontInx;
    }

    private int resolveBackCameraDeviceIndex() {
        if (_streamingContext == null) {
            return 0;
        }
        int captureDeviceCount = getCaptureDeviceCountSafe();
        int firstBack = -1;
        int firstNormalBack = -1;
        int firstTelephoto = -1;
        int firstSpecial = -1;
        // Scan order matters here. The first back device of type 1 or 4 returns at once, and
        // explicit ultra-wide devices are left out of the fallback tiers but can still become
        // firstBack.
        for (int i = 0; i < captureDeviceCount; i++) {
            if (!_streamingContext.isCaptureDeviceBackFacing(i)) {
                continue;
            }
            if (firstBack == -1) {
                firstBack = i;
            }
            if (isExplicitUltraWideDeviceType(i)) {
                continue;
            }
            int type = _streamingContext.getCaptureDeviceType(i);
            if (type == 1 || type == 4) {
                return i;
            }
            // A plain device is neither special nor telephoto, and at this point its type is also
            // not 5, 1 or 4.
            if (!isSpecialDeviceType(i) && !isTelephotoDeviceType(i) && firstNormalBack == -1) {
                firstNormalBack = i;
            } else if (isTelephotoDeviceType(i) && firstTelephoto == -1) {
                firstTelephoto = i;
            } else if (isSpecialDeviceType(i) && !isUltraWideDeviceIndex(i) && firstSpecial == -1) {
                firstSpecial = i;
            }
        }
        // The fallback order is first plain back device, then telephoto, then special, then any
        // back device. With no back device at all, index 0 is used.
        if (firstNormalBack != -1) {
            return firstNormalBack;
        }
        if (firstTelephoto != -1) {
            return firstTelephoto;
        }
        if (firstSpecial != -1) {
            return firstSpecial;
        }
        return firstBack == -1 ? 0 : firstBack;
    }

}
