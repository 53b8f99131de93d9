// Stand-in for the video SDK's NvsExpressionParam (the SDK can't be had here): one adjustable parameter
// of an asset package, with its type (0 int, 1 float, 2 boolean, 3 color) and its range.
package com.meicam.sdk;

public class NvsExpressionParam {
    public static class FloatParam {
        private final float defVal;
        private final float minVal;
        private final float maxVal;

        public FloatParam(float defVal, float minVal, float maxVal) {
            this.defVal = defVal;
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        public float getDefVal() { return defVal; }
        public float getMinVal() { return minVal; }
        public float getMaxVal() { return maxVal; }
    }

    public static class IntParam {
        private final int defVal;
        private final int minVal;
        private final int maxVal;

        public IntParam(int defVal, int minVal, int maxVal) {
            this.defVal = defVal;
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        public int getDefVal() { return defVal; }
        public int getMinVal() { return minVal; }
        public int getMaxVal() { return maxVal; }
    }

    /**
     * Nothing sets floatParam, intParam, color or the boolean, so in this stub those getters give
     * null or false whatever the type; the SDK fills the matching one.
     */
    private final String name;
    private final int type;
    private FloatParam floatParam;
    private IntParam intParam;
    private boolean booleanValue;
    private NvsColor color;

    public NvsExpressionParam(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public FloatParam getFloatParam() { return floatParam; }
    public IntParam getIntParam() { return intParam; }
    public boolean isBoolean() { return booleanValue; }
    public NvsColor getColor() { return color; }
}
