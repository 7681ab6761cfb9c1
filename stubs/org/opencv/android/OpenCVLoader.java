// Stand-in for OpenCV's Android loader. The desktop OpenCV jar (org.openpnp:opencv) carries the
// native library for linux x86_64 and ARMv8; initDebug() unpacks and loads the one for this
// machine, once.
package org.opencv.android;

public class OpenCVLoader {

    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }
}
