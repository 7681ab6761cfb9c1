// Stand-in for the motion-liveness SDK's image store: the cropped live face images (JPEG) that the last
// check by MotionLivenessActivity kept, one for each action it passed.
package com.evrozo.liveness.motion;

import java.util.ArrayList;
import java.util.List;

public class ImageManager {

    private static ImageManager instance;

    private final List<byte[]> croppedImages = new ArrayList<>();

    public static synchronized ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    public List<byte[]> getCroppedImages() {
        return croppedImages;
    }
}
