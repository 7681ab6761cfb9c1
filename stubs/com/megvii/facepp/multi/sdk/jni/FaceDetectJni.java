// Stand-in for the face SDK's native engine: plain Java over OpenCV and the Haar cascades of
// Debian's opencv-data.
package com.megvii.facepp.multi.sdk.jni;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every figure is measured on the image handed to nativeFaceDetect:
 * <ul>
 * <li>faces from the frontal-face cascade; confidence 1 - 0.5^(hits / 3), from the number of
 * overlapping cascade hits that make up the face; the face box reported is the square from the cascade
 * box's top (the forehead) down to the chin;</li>
 * <li>eyes from the eye cascade in the upper face; an eye it does not find counts as closed;</li>
 * <li>pose in radians from the eye line: roll is its slope, yaw and pitch how far its middle sits
 * from where it lies in a level frontal face (mid-width, 3/8 down the face box), taking the eyes
 * to turn on a radius of half a face;</li>
 * <li>blurness exp(-v / 100), v the variance of the Laplacian of the face scaled to 64x64;</li>
 * <li>mouth and occlusion from the share of skin-coloured pixels (YCrCb 133..173, 77..127) in the
 * parts of the face, and, for an open mouth, from teeth or a dark gap between the lips;</li>
 * <li>gaze from the darkest point (the pupil) of each eye box;</li>
 * <li>the feature: the face turned and scaled so that the eyes lie at fixed points, equalised,
 * kept as a 32x32 normalised patch and as 4x4 histograms of uniform local binary patterns; the
 * similarity (0..100) is the mean of the patches' correlation and the histograms'
 * intersection;</li>
 * <li>body segmentation by grabCut, seeded with the face and the body under it.</li>
 * </ul>
 * The engine has no model for landmarks, expression, age or gender: its 84 (or 106) landmarks lie
 * evenly on the ellipse inside the face box, expression and age/gender queries return null, and
 * the age, gender and minority fields of the attributes are 0.
 */
public class FaceDetectJni {

    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    /** Side of the aligned face the feature is taken from, and of its correlation patch. */
    private static final int ALIGNED = 64;
    private static final int PATCH = 32;
    private static final int GRID = 4;
    private static final int BINS = 59;
    /** Where the chin ends below the top of the cascade's face box, in the box's side. */
    private static final double CHIN = 1.15;

    private static FaceDetectJni instance;

    private CascadeClassifier faceCascade;
    private CascadeClassifier eyeCascade;

    private int minFaceSize = 40;
    private int detectionMode;
    private int roiLeft, roiTop, roiRight, roiBottom;
    private float faceConfidenceFilter = 0.5f;
    private boolean isBackCamera;

    private Mat frame;
    private Mat skin;
    private List<Face> faces = new ArrayList<>();
    private final List<byte[]> features = new ArrayList<>();

    private static class Face {
        Rect rect;
        float confidence;
        Rect leftEye;
        Rect rightEye;
    }

    public static synchronized FaceDetectJni instance() {
        if (instance == null) {
            OpenCVLoader.initDebug();
            instance = new FaceDetectJni();
        }
        return instance;
    }

    public synchronized int nativeInitFaceDetect(long handle) {
        faceCascade = new CascadeClassifier(CASCADES + "haarcascade_frontalface_alt2.xml");
        eyeCascade = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
        return faceCascade.empty() || eyeCascade.empty() ? 1 : 0;
    }

    public synchronized float[] nativeGetFaceppConfig(long handle) {
        return new float[]{minFaceSize, 0, detectionMode, roiLeft, roiTop, roiRight, roiBottom,
                faceConfidenceFilter, isBackCamera ? 1 : 0};
    }

    public synchronized int nativeSetFaceppConfig(long handle, int minFaceSize, int detectionMode, int roiLeft, int roiTop,
                                                  int roiRight, int roiBottom, float faceConfidenceFilter,
                                                  boolean isBackCamera, boolean isBindBigCpu) {
        this.minFaceSize = minFaceSize;
        this.detectionMode = detectionMode;
        this.roiLeft = roiLeft;
        this.roiTop = roiTop;
        this.roiRight = roiRight;
        this.roiBottom = roiBottom;
        this.faceConfidenceFilter = faceConfidenceFilter;
        this.isBackCamera = isBackCamera;
        return 0;
    }

    /**
     * @param mode 1 BGR, 2 NV21, 3 RGBA
     * @param angle clockwise rotation, in degrees, that turns the image upright
     * @return the number of faces, largest first
     */
    public synchronized int nativeFaceDetect(long handle, byte[] data, int width, int height, int mode, int angle) {
        features.clear();
        if (faceCascade == null) {
            faces.clear();
            return 0;
        }
        frame = decode(data, width, height, mode, angle);
        skin = null;
        Mat gray = new Mat();
        Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
        List<Face> found = new ArrayList<>();
        for (Face face : detect(gray)) {
            if (face.confidence >= faceConfidenceFilter) {
                findEyes(gray, face);
                found.add(face);
            }
        }
        found.sort((a, b) -> b.rect.width - a.rect.width);
        faces = found;
        return faces.size();
    }

    public synchronized float[] nativeGetFaceInfo(long handle, int index) {
        Face face = faces.get(index);
        float[] info = new float[10 + 84 * 2];
        info[0] = index;
        info[1] = index;
        info[2] = face.confidence;
        System.arraycopy(rectOf(face), 0, info, 3, 4);
        System.arraycopy(ellipse(face.rect, 84), 0, info, 10, 84 * 2);
        return info;
    }

    public synchronized float[] nativeGetRect(long handle, int index, boolean isDetect) {
        return index < faces.size() ? rectOf(faces.get(index)) : null;
    }

    public synchronized int nativeResetTrack(long handle) {
        return 0;
    }

    /**
     * @return pitch, yaw, roll, left eye, right eye, mouth, minority, blurness, age, female, male
     */
    public synchronized float[] nativeGetAttribute(long handle, int index) {
        if (index >= faces.size()) {
            return null;
        }
        Face face = faces.get(index);
        float[] pose = pose(face);
        return new float[]{pose[0], pose[1], pose[2], face.leftEye != null ? 0 : 1, face.rightEye != null ? 0 : 1,
                mouthType(face.rect), 0, blurness(face.rect), 0, 0, 0};
    }

    /**
     * @return how much of the nose, chin, left face and right face is not skin, 0..1
     */
    public synchronized float[] nativeGetOcclusion(long handle, int index) {
        Rect r = faces.get(index).rect;
        return new float[]{1 - skinShare(part(r, 0.35, 0.45, 0.65, 0.75)), 1 - skinShare(part(r, 0.3, 0.95, 0.7, CHIN)),
                1 - skinShare(part(r, 0.08, 0.45, 0.3, 0.8)), 1 - skinShare(part(r, 0.7, 0.45, 0.92, 0.8))};
    }

    public synchronized float[] nativeGetExpression(long handle, int index) {
        return null;
    }

    /**
     * @return per eye (left, then right): pupil x and y in the eye box (0..1), gaze vector x, y, z,
     * roll, pitch, yaw and the eye's height-to-width ratio; null unless both eyes were found
     */
    public synchronized float[] nativeGetGaze(long handle, int index) {
        if (index >= faces.size() || faces.get(index).leftEye == null || faces.get(index).rightEye == null) {
            return null;
        }
        Face face = faces.get(index);
        float roll = pose(face)[2];
        float[] gaze = new float[18];
        System.arraycopy(gaze(face.leftEye, roll), 0, gaze, 0, 9);
        System.arraycopy(gaze(face.rightEye, roll), 0, gaze, 9, 9);
        return gaze;
    }

    public synchronized float[] nativeGetLandmark(long handle, int index, int type, boolean isTrack) {
        return index < faces.size() ? ellipse(faces.get(index).rect, type) : null;
    }

    public synchronized float[] nativeGetPose3D(long handle, int index) {
        return index < faces.size() ? pose(faces.get(index)) : null;
    }

    public synchronized float[] nativeGetAgeGender(long handle, int index) {
        return null;
    }

    /**
     * @return the feature's number, from 1, or 0 when there is no such face
     */
    public synchronized int nativeExtractFeature(long handle, int index) {
        if (index >= faces.size()) {
            return 0;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
        Face face = faces.get(index);
        Point[] eyes = eyeCentres(face);
        // Turn and scale about the eyes' middle so that they lie level, 0.4 of the side apart.
        double angle = Math.toDegrees(Math.atan2(eyes[1].y - eyes[0].y, eyes[1].x - eyes[0].x));
        double scale = 0.4 * ALIGNED / Math.hypot(eyes[1].x - eyes[0].x, eyes[1].y - eyes[0].y);
        Point middle = new Point((eyes[0].x + eyes[1].x) / 2, (eyes[0].y + eyes[1].y) / 2);
        Mat m = Imgproc.getRotationMatrix2D(middle, angle, scale);
        m.put(0, 2, m.get(0, 2)[0] + ALIGNED * 0.5 - middle.x);
        m.put(1, 2, m.get(1, 2)[0] + ALIGNED * 0.36 - middle.y);
        Mat aligned = new Mat();
        Imgproc.warpAffine(gray, aligned, m, new Size(ALIGNED, ALIGNED), Imgproc.INTER_AREA, Core.BORDER_REPLICATE, new Scalar(0));
        Imgproc.equalizeHist(aligned, aligned);
        Imgproc.GaussianBlur(aligned, aligned, new Size(0, 0), 1);

        Mat patch = new Mat();
        Imgproc.resize(aligned, patch, new Size(PATCH, PATCH), 0, 0, Imgproc.INTER_AREA);
        patch.convertTo(patch, CvType.CV_32F);
        Core.subtract(patch, Core.mean(patch), patch);
        Core.divide(patch, new Scalar(Math.max(Core.norm(patch), 1e-6)), patch);
        float[] values = new float[PATCH * PATCH + GRID * GRID * BINS];
        patch.get(0, 0, values);
        System.arraycopy(lbpHistograms(aligned), 0, values, PATCH * PATCH, GRID * GRID * BINS);

        ByteBuffer feature = ByteBuffer.allocate(values.length * 4);
        feature.asFloatBuffer().put(values);
        features.add(feature.array());
        return features.size();
    }

    public synchronized byte[] nativeGetFeatureData(long handle, int featureIndex) {
        return featureIndex >= 1 && featureIndex <= features.size() ? features.get(featureIndex - 1) : null;
    }

    /**
     * @param len number of floats in each feature
     * @return similarity 0..100
     */
    public double nativeFaceCompare(long handle, byte[] feature1, byte[] feature2, int len) {
        int n = Math.min(len, Math.min(feature1.length, feature2.length) / 4);
        if (n < PATCH * PATCH + GRID * GRID * BINS) {
            return 0;
        }
        float[] a = new float[n];
        float[] b = new float[n];
        ByteBuffer.wrap(feature1).asFloatBuffer().get(a);
        ByteBuffer.wrap(feature2).asFloatBuffer().get(b);
        double correlation = 0;
        for (int i = 0; i < PATCH * PATCH; i++) {
            correlation += a[i] * b[i];
        }
        double intersection = 0;
        for (int i = PATCH * PATCH; i < PATCH * PATCH + GRID * GRID * BINS; i++) {
            intersection += Math.min(a[i], b[i]);
        }
        intersection /= GRID * GRID;
        return 100 * (Math.max(0, correlation) + intersection) / 2;
    }

    public synchronized int nativeReleaseFaceDetect(long handle) {
        faceCascade = null;
        eyeCascade = null;
        faces.clear();
        features.clear();
        frame = null;
        skin = null;
        return 0;
    }

    /**
     * The body segmenter behind the stand-in's BodySegmentApi: grabCut seeded with the largest face.
     *
     * @param smooth close small gaps and drop specks along the mask's edge
     * @param blur keep soft values along the edge rather than 0 or 1
     * @return one value per pixel, row by row, 1 for body and 0 for background; all 0 when the
     * image holds no face
     */
    public synchronized float[] nativeBodySegment(long handle, byte[] data, int width, int height, int mode, int angle,
                                                  boolean smooth, boolean blur) {
        Mat bgr = decode(data, width, height, mode, angle);
        float[] result = new float[bgr.rows() * bgr.cols()];
        if (faceCascade == null) {
            return result;
        }
        Mat gray = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        Face largest = null;
        for (Face face : detect(gray)) {
            if (face.confidence >= faceConfidenceFilter && (largest == null || face.rect.width > largest.rect.width)) {
                largest = face;
            }
        }
        if (largest == null) {
            return result;
        }
        // grabCut works on an image of at most 320 px a side.
        double scale = Math.min(1, 320.0 / Math.max(bgr.cols(), bgr.rows()));
        Mat small = new Mat();
        Imgproc.resize(bgr, small, new Size(), scale, scale, Imgproc.INTER_AREA);
        double x = largest.rect.x * scale, y = largest.rect.y * scale, w = largest.rect.width * scale, h = largest.rect.height * scale;
        Mat mask = new Mat(small.size(), CvType.CV_8UC1, new Scalar(Imgproc.GC_PR_BGD));
        // Head with hair above and beside the face; shoulders and body widening below it.
        fill(mask, x - 0.3 * w, y - 0.8 * h, x + 1.3 * w, y + 1.2 * h, Imgproc.GC_PR_FGD);
        fill(mask, x - 1.5 * w, y + 1.2 * h, x + 2.5 * w, small.rows(), Imgproc.GC_PR_FGD);
        // Above and far beside the head is background; the face and the neck below it are body.
        fill(mask, 0, 0, small.cols(), y - 1.0 * h, Imgproc.GC_BGD);
        fill(mask, 0, 0, x - 0.9 * w, y + 0.9 * h, Imgproc.GC_BGD);
        fill(mask, x + 1.9 * w, 0, small.cols(), y + 0.9 * h, Imgproc.GC_BGD);
        fill(mask, x + 0.2 * w, y + 0.15 * h, x + 0.8 * w, y + 1.4 * h, Imgproc.GC_FGD);
        Imgproc.grabCut(small, mask, new Rect(), new Mat(), new Mat(), 4, Imgproc.GC_INIT_WITH_MASK);

        // Body is the sure and the probable foreground, GC_FGD (1) and GC_PR_FGD (3).
        Mat body = new Mat();
        Core.bitwise_and(mask, new Mat(mask.size(), CvType.CV_8UC1, new Scalar(1)), body);
        body.convertTo(body, CvType.CV_8U, 255);
        if (smooth) {
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5));
            Imgproc.morphologyEx(body, body, Imgproc.MORPH_CLOSE, kernel);
            Imgproc.morphologyEx(body, body, Imgproc.MORPH_OPEN, kernel);
        }
        Imgproc.resize(body, body, bgr.size(), 0, 0, Imgproc.INTER_LINEAR);
        if (!blur) {
            Imgproc.threshold(body, body, 127, 255, Imgproc.THRESH_BINARY);
        }
        byte[] values = new byte[result.length];
        body.get(0, 0, values);
        for (int i = 0; i < values.length; i++) {
            result[i] = (values[i] & 0xFF) / 255f;
        }
        return result;
    }

    private static Mat decode(byte[] data, int width, int height, int mode, int angle) {
        Mat bgr = new Mat();
        if (mode == 2) {
            Mat nv21 = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
            nv21.put(0, 0, data);
            Imgproc.cvtColor(nv21, bgr, Imgproc.COLOR_YUV2BGR_NV21);
        } else if (mode == 3) {
            Mat rgba = new Mat(height, width, CvType.CV_8UC4);
            rgba.put(0, 0, data);
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
        } else {
            bgr = new Mat(height, width, CvType.CV_8UC3);
            bgr.put(0, 0, data);
        }
        if (angle == 90) {
            Core.rotate(bgr, bgr, Core.ROTATE_90_CLOCKWISE);
        } else if (angle == 180) {
            Core.rotate(bgr, bgr, Core.ROTATE_180);
        } else if (angle == 270) {
            Core.rotate(bgr, bgr, Core.ROTATE_90_COUNTERCLOCKWISE);
        }
        return bgr;
    }

    private List<Face> detect(Mat gray) {
        Mat equalized = new Mat();
        Imgproc.equalizeHist(gray, equalized);
        MatOfRect rects = new MatOfRect();
        MatOfInt hits = new MatOfInt();
        int min = Math.max(minFaceSize, 24);
        faceCascade.detectMultiScale2(equalized, rects, hits, 1.1, 3, 0, new Size(min, min), new Size());
        List<Face> found = new ArrayList<>();
        if (rects.empty()) {
            return found;
        }
        Rect[] r = rects.toArray();
        int[] n = hits.toArray();
        for (int i = 0; i < r.length; i++) {
            Face face = new Face();
            face.rect = r[i];
            face.confidence = (float) (1 - Math.pow(0.5, n[i] / 3.0));
            found.add(face);
        }
        return found;
    }

    /** The largest eye found in each half of the face's upper part, looked for with the face scaled to 160 px. */
    private void findEyes(Mat gray, Face face) {
        Rect r = face.rect;
        double scale = 160.0 / r.width;
        Mat upper = new Mat();
        Imgproc.resize(gray.submat(new Rect(r.x, r.y, r.width, r.height * 6 / 10)), upper, new Size(), scale, scale, Imgproc.INTER_LINEAR);
        MatOfRect rects = new MatOfRect();
        eyeCascade.detectMultiScale(upper, rects, 1.05, 3, 0, new Size(16, 16), new Size(80, 80));
        for (Rect found : rects.toArray()) {
            Rect eye = new Rect((int) (r.x + found.x / scale), (int) (r.y + found.y / scale), (int) (found.width / scale), (int) (found.height / scale));
            if (eye.y + eye.height / 2 > r.y + r.height / 2) {
                continue;
            }
            if (eye.x + eye.width / 2 < r.x + r.width / 2) {
                if (face.leftEye == null || eye.area() > face.leftEye.area()) {
                    face.leftEye = eye;
                }
            } else if (face.rightEye == null || eye.area() > face.rightEye.area()) {
                face.rightEye = eye;
            }
        }
    }

    /** Eye centres; an eye not found mirrors the other across the face, or sits where it would in a level face. */
    private static Point[] eyeCentres(Face face) {
        Rect r = face.rect;
        Point left = face.leftEye == null ? null : centre(face.leftEye);
        Point right = face.rightEye == null ? null : centre(face.rightEye);
        if (left == null && right == null) {
            left = new Point(r.x + 0.3 * r.width, r.y + 0.375 * r.height);
            right = new Point(r.x + 0.7 * r.width, r.y + 0.375 * r.height);
        } else if (left == null) {
            left = new Point(2 * r.x + r.width - right.x, right.y);
        } else if (right == null) {
            right = new Point(2 * r.x + r.width - left.x, left.y);
        }
        return new Point[]{left, right};
    }

    /** Pitch, yaw and roll in radians; 0 each unless both eyes were found. */
    private static float[] pose(Face face) {
        if (face.leftEye == null || face.rightEye == null) {
            return new float[3];
        }
        Rect r = face.rect;
        Point left = centre(face.leftEye);
        Point right = centre(face.rightEye);
        double roll = Math.atan2(right.y - left.y, right.x - left.x);
        double yaw = Math.asin(clamp(2 * ((left.x + right.x) / 2 - (r.x + r.width / 2.0)) / r.width));
        double pitch = Math.asin(clamp(2 * (((left.y + right.y) / 2 - r.y) / r.height - 0.375)));
        return new float[]{(float) pitch, (float) yaw, (float) roll};
    }

    private float[] gaze(Rect eye, float roll) {
        Mat gray = new Mat();
        Imgproc.cvtColor(frame.submat(eye), gray, Imgproc.COLOR_BGR2GRAY);
        // The eye itself lies in the lower part of the box, under the brow.
        Rect inner = new Rect(eye.width / 8, eye.height / 4, eye.width * 3 / 4, eye.height * 5 / 8);
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(gray.submat(inner), blurred, new Size(0, 0), Math.max(1, eye.width / 16.0));
        Core.MinMaxLocResult darkest = Core.minMaxLoc(blurred);
        float cx = (float) ((inner.x + darkest.minLoc.x) / eye.width);
        float cy = (float) ((inner.y + darkest.minLoc.y) / eye.height);
        // The eyeball's radius is taken as half the box.
        float vx = 2 * (cx - 0.5f);
        float vy = 2 * (cy - 0.5f);
        float vz = (float) Math.sqrt(Math.max(0, 1 - vx * vx - vy * vy));
        // The open eye is the dark run across the pupil: lashes, iris and pupil.
        Mat dark = new Mat();
        Imgproc.threshold(gray.submat(inner), dark, (darkest.minVal + Core.mean(gray.submat(inner)).val[0]) / 2, 255,
                Imgproc.THRESH_BINARY_INV);
        int column = (int) darkest.minLoc.x;
        int rows = Core.countNonZero(dark.col(column));
        int columns = Core.countNonZero(dark.row((int) darkest.minLoc.y));
        float hwRatio = columns == 0 ? 0 : (float) rows / columns;
        return new float[]{cx, cy, vx, vy, vz, roll, (float) Math.asin(clamp(vy)), (float) Math.asin(clamp(vx)), hwRatio};
    }

    /** 2 closed, 3 open (teeth or a dark gap between the lips), 0 covered (little skin below the nose). */
    private float mouthType(Rect r) {
        if (skinShare(part(r, 0.2, 0.65, 0.8, 1.1)) < 0.3) {
            return 0;
        }
        Rect mouth = part(r, 0.3, 0.72, 0.7, 0.92);
        Mat hsv = new Mat();
        Imgproc.cvtColor(frame.submat(mouth), hsv, Imgproc.COLOR_BGR2HSV);
        Mat gray = new Mat();
        Imgproc.cvtColor(frame.submat(part(r, 0.2, 0.2, 0.8, 0.9)), gray, Imgproc.COLOR_BGR2GRAY);
        double faceValue = Core.mean(gray).val[0];
        Mat teeth = new Mat();
        Core.inRange(hsv, new Scalar(0, 0, faceValue), new Scalar(180, 60, 255), teeth);
        Mat gap = new Mat();
        Core.inRange(hsv, new Scalar(0, 0, 0), new Scalar(180, 255, faceValue / 2), gap);
        double open = (Core.countNonZero(teeth) + Core.countNonZero(gap)) / (double) mouth.area();
        return open > 0.08 ? 3 : 2;
    }

    private float blurness(Rect r) {
        Mat gray = new Mat();
        Imgproc.cvtColor(frame.submat(r), gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.resize(gray, gray, new Size(64, 64), 0, 0, Imgproc.INTER_AREA);
        Mat laplacian = new Mat();
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble std = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, std);
        double variance = std.toArray()[0] * std.toArray()[0];
        return (float) Math.exp(-variance / 100);
    }

    private float skinShare(Rect part) {
        if (part.area() <= 0) {
            return 0;
        }
        if (skin == null) {
            Mat ycrcb = new Mat();
            Imgproc.cvtColor(frame, ycrcb, Imgproc.COLOR_BGR2YCrCb);
            skin = new Mat();
            Core.inRange(ycrcb, new Scalar(0, 133, 77), new Scalar(255, 173, 127), skin);
        }
        return Core.countNonZero(skin.submat(part)) / (float) part.area();
    }

    /** Part of the face box, in fractions of its width and height, clipped to the frame. */
    private Rect part(Rect r, double left, double top, double right, double bottom) {
        return clip(new Rect((int) (r.x + left * r.width), (int) (r.y + top * r.height),
                (int) ((right - left) * r.width), (int) ((bottom - top) * r.height)));
    }

    private Rect clip(Rect r) {
        return intersect(r, new Rect(0, 0, frame.cols(), frame.rows()));
    }

    private static Rect intersect(Rect a, Rect b) {
        int left = Math.max(a.x, b.x);
        int top = Math.max(a.y, b.y);
        int right = Math.min(a.x + a.width, b.x + b.width);
        int bottom = Math.min(a.y + a.height, b.y + b.height);
        return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    private static void fill(Mat mask, double left, double top, double right, double bottom, int value) {
        int l = (int) Math.max(0, left);
        int t = (int) Math.max(0, top);
        int r = (int) Math.min(mask.cols(), right);
        int b = (int) Math.min(mask.rows(), bottom);
        if (r > l && b > t) {
            mask.submat(t, b, l, r).setTo(new Scalar(value));
        }
    }

    /** Uniform LBP (58 uniform codes and one for the rest) per cell of a 4x4 grid, each cell summing to 1. */
    private static float[] lbpHistograms(Mat aligned) {
        int size = aligned.rows();
        byte[] pixels = new byte[size * size];
        aligned.get(0, 0, pixels);
        int[] bin = new int[256];
        int uniform = 0;
        for (int code = 0; code < 256; code++) {
            int transitions = Integer.bitCount((code ^ ((code >> 1) | ((code & 1) << 7))) & 0xFF);
            bin[code] = transitions <= 2 ? uniform++ : BINS - 1;
        }
        int[] dx = {-1, 0, 1, 1, 1, 0, -1, -1};
        int[] dy = {-1, -1, -1, 0, 1, 1, 1, 0};
        float[] histograms = new float[GRID * GRID * BINS];
        int cell = size / GRID;
        for (int y = 1; y < size - 1; y++) {
            for (int x = 1; x < size - 1; x++) {
                int centre = pixels[y * size + x] & 0xFF;
                int code = 0;
                for (int k = 0; k < 8; k++) {
                    if ((pixels[(y + dy[k]) * size + x + dx[k]] & 0xFF) >= centre) {
                        code |= 1 << k;
                    }
                }
                histograms[((y / cell) * GRID + x / cell) * BINS + bin[code]]++;
            }
        }
        for (int c = 0; c < GRID * GRID; c++) {
            float sum = 0;
            for (int i = 0; i < BINS; i++) {
                sum += histograms[c * BINS + i];
            }
            for (int i = 0; i < BINS; i++) {
                histograms[c * BINS + i] /= sum;
            }
        }
        return histograms;
    }

    /**
     * The face box as the engine reports it: the cascade's box stops above the chin, a face box runs from the
     * forehead to the chin, so it is the square from the cascade box's top down to the chin's bottom, about
     * the same middle, within the image.
     */
    private float[] rectOf(Face face) {
        Rect r = face.rect;
        double side = CHIN * r.width;
        double middle = r.x + r.width / 2.0;
        return new float[]{(float) Math.max(0, middle - side / 2), r.y, (float) Math.min(frame.cols(), middle + side / 2),
                (float) Math.min(frame.rows(), r.y + side)};
    }

    private static float[] ellipse(Rect r, int points) {
        float[] xy = new float[points * 2];
        for (int i = 0; i < points; i++) {
            double a = 2 * Math.PI * i / points;
            xy[i * 2] = (float) (r.x + r.width / 2.0 * (1 + Math.cos(a)));
            xy[i * 2 + 1] = (float) (r.y + r.height / 2.0 * (1 + Math.sin(a)));
        }
        return xy;
    }

    private static Point centre(Rect r) {
        return new Point(r.x + r.width / 2.0, r.y + r.height / 2.0);
    }

    private static double clamp(double v) {
        return Math.max(-1, Math.min(1, v));
    }
}
