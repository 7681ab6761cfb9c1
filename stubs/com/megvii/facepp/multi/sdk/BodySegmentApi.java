// Stand-in for the face SDK's body segmentation: the engine stand-in's grabCut segmenter, run with
// the settings given to initBodySegment.
package com.megvii.facepp.multi.sdk;

import com.megvii.facepp.multi.sdk.jni.FaceDetectJni;
import com.megvii.facepp.multi.sdk.segment.SegmentConfig;

public class BodySegmentApi {

    private static BodySegmentApi instance;

    private SegmentConfig config;

    public static synchronized BodySegmentApi getInstance() {
        if (instance == null) {
            instance = new BodySegmentApi();
        }
        return instance;
    }

    /**
     * @return 0, or 2 when the engine has no handle
     */
    public synchronized int initBodySegment(SegmentConfig config) {
        if (FaceppApi.getInstance().getHandle() == 0) {
            return 2;
        }
        this.config = config;
        return 0;
    }

    public synchronized void releaseBodySegment() {
        config = null;
    }

    /**
     * @return one value per pixel, indexed y * width + x, 1 for body and 0 for background; null
     * before initBodySegment or for an invalid image
     */
    public synchronized float[] bodySegment(FacePPImage image) {
        if (config == null || image == null || !image.checkContent()) {
            return null;
        }
        return FaceDetectJni.instance().nativeBodySegment(FaceppApi.getInstance().getHandle(), image.getData(),
                image.getWidth(), image.getHeight(), image.getMode(), image.getAngle(), config.isSmooth(), config.isBlur());
    }
}
