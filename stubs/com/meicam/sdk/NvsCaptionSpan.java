// Stand-in for the video SDK's NvsCaptionSpan (the SDK can't be had here): a styled range of caption
// text, holding its type name and the start and end of the range.
package com.meicam.sdk;

public class NvsCaptionSpan {
    private final String type;
    private final int start;
    private final int end;

    public NvsCaptionSpan(String type, int start, int end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "NvsCaptionSpan{type=" + type + ", start=" + start + ", end=" + end + '}';
    }
}
