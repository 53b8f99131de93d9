// Stand-in for the video SDK's NvsTimelineVideoFx (the SDK can't be had here): an effect over a span of
// a timeline, from its in point to its out point (microseconds).
package com.meicam.sdk;

public class NvsTimelineVideoFx extends NvsFx {
    private final long inPoint;
    private long outPoint;

    NvsTimelineVideoFx(long inPoint, long duration, String builtinName, String packageId) {
        super(builtinName, packageId);
        this.inPoint = inPoint;
        this.outPoint = inPoint + duration;
    }

    public String getTimelineVideoFxPackageId() {
        return packageId();
    }

    public String getBuiltinTimelineVideoFxName() {
        return builtinName();
    }

    long inPoint() {
        return inPoint;
    }

    public synchronized long getOutPoint() {
        return outPoint;
    }

    /** An out point at or before the in point is refused; the out point then stays as it was. */
    public synchronized long changeOutPoint(long newOutPoint) {
        if (newOutPoint > inPoint) {
            outPoint = newOutPoint;
        }
        return outPoint;
    }
}
