// Stand-in for the face SDK's body segmentation settings. The stand-in's segmenter smooths the
// mask edge when smooth is set and keeps soft (0..1) edge values when blur is set; mode,
// demotion and thread count are kept as given.
package com.megvii.facepp.multi.sdk.segment;

public class SegmentConfig {

    private boolean smooth;
    private boolean blur;
    private int segmentMode;
    private int demotion;
    private int threadCount;

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    public void setSegmentMode(int segmentMode) {
        this.segmentMode = segmentMode;
    }

    public void setDemotion(int demotion) {
        this.demotion = demotion;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public boolean isBlur() {
        return blur;
    }
}
