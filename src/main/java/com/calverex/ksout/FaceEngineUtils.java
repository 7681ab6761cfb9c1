/*
 * Wraps the face SDK in static helpers that take a photo or camera frame through single-face
 * detection, attribute checks, body segmentation, background recolouring and cropping into a 480 x
 * 640 photo, and that also compare faces and save JPEGs with an EXIF attribute. initFacePPApi must
 * run first: it fills the shared functions list, which records the model's abilities and also
 * serves as the initialised flag that initBodySegment and initFaceDetectApi test before doing
 * anything. The verify and check methods write into a VerifyResult supplied by the caller:
 * errorCode and errorMessage report detection, notEligibleMessages collects failed checks, src
 * holds the working image and target the produced one. Several entry points first trim bitmaps to
 * a width divisible by four before building a BGR FacePPImage, and brightness values in messages
 * go through the static format configured at init.
 */
package com.calverex.ksout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.megvii.facepp.multi.sdk.BodySegmentApi;
import com.megvii.facepp.multi.sdk.FaceDetectApi;
import com.megvii.facepp.multi.sdk.FacePPImage;
import com.megvii.facepp.multi.sdk.FaceppApi;
import com.megvii.facepp.multi.sdk.gaze.GazeInfo;
import com.megvii.facepp.multi.sdk.segment.SegmentConfig;
import com.megvii.facepp.multi.sdk.utils.ImageTransformUtils;
import com.calverex.ksout.result.CompareResult;
import com.calverex.ksout.result.FaceAttrs;
import com.calverex.ksout.result.PhotoFaceAttr;
import com.calverex.ksout.result.ResultCode;
import com.calverex.ksout.result.VerifyResult;
import com.calverex.ksout.utils.ByteUtils;
import com.calverex.ksout.utils.ConUtils;
import com.calverex.ksout.utils.FaceDetectUtils;
import com.calverex.ksout.utils.FileAttrUtils;
import com.calverex.ksout.utils.NV212BitmapTransfer;
import com.calverex.ksout.utils.SegResultHandleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.OpencvHelper;

/**
 * 人脸引擎工具类
 * 在使用本SDK之前必须调用 initFacePPApi() 方法
 */
public final class FaceEngineUtils {

    /**
     * 支持的功能列表
     */
    public static List<AbilityEntity> functions = new ArrayList<>();


    //region 人脸引擎管理
    //////////////////////////////////// 人脸引擎管理 /////////////////////////////////////////////////

    /**
     * 初始化人脸引擎，必须先调用此方法才能做下一步操作
     *
     * @param context 上下文
     */
    public static void initFacePPApi(Context context) {
        // Initialisation is judged by functions being non-empty, so a second call after success
        // returns at once, while a model that reports none of the handled abilities leaves the
        // list empty and lets the next call run initHandle again.
        if (isFacePPApiInitialized()) {
            return;
        }
        // The same model bytes are passed to initHandle and later to getAbilityList, and they are
        // read through the application context, so the caller's context is not held by the read.
        byte[] modelData = ConUtils.readAssetsData(context.getApplicationContext(), "megviifacepp_model");
        FaceppApi.getInstance().setLogLevel(4);
        // Only a result of 0 is treated as success; any other value logs an error and leaves
        // functions empty, so later init methods return early and isFunctionAvailable reports
        // false for every code.
        int result = FaceppApi.getInstance().initHandle(modelData);
        if (result == 0) {
            // The AbilityEntity codes assigned here are what isFunctionAvailable compares against.
            // Abilities not listed are not recorded, and a repeated ability adds a duplicate
            // entry.
            for (FaceppApi.Ability ability : FaceppApi.getInstance().getAbilityList(modelData)) {
                switch (ability) {
                    case FACE_DETECT:
                        functions.add(new AbilityEntity(AbilityEntity.FACE_DETECT, "人脸检测", "FaceDetection"));
                        break;
                    case FACE_DETECT_ATTRIBUTE:
                        functions.add(new AbilityEntity(AbilityEntity.FACEPLUS_DETECT, "人脸检测高阶版", "FaceDetection"));
                        break;
                    case FACE_COMPARE:
                        functions.add(new AbilityEntity(AbilityEntity.FACE_COMPARE, "人脸比对", "FaceComparing"));
                        break;
                    case DENSE_LMK:
                        functions.add(new AbilityEntity(AbilityEntity.DENSE_LMK, "人脸稠密关键点", "DenseFacialLandmarks"));
                        break;
                    case SKELETON:
                        functions.add(new AbilityEntity(AbilityEntity.SKELETON_DETECT, "人体骨骼点", "SkeletonDetection"));
                        break;
                    case SEGMENT:
                        functions.add(new AbilityEntity(AbilityEntity.SEGMENT, "人体抠像", "BodyOutlining"));
                        break;
                    case HAND:
                        functions.add(new AbilityEntity(AbilityEntity.HAND_DETECT, "手部检测", "GestureRecognition"));
                        break;
                    case SCENE:
                        functions.add(new AbilityEntity(AbilityEntity.SCENE, "场景识别", "SceneRecognition"));
                        break;
                    default:
                        break;
                }
            }
            // The shared format used for brightness values in messages is set to exactly two
            // decimals here and only after a successful init, so 35.2 prints as 35.20;
            // DecimalFormat's default pattern also uses the default locale's symbols and grouping.
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        } else {
            // Every non-zero initHandle result reaches this branch with the same fixed message;
            // the returned code itself is not logged.
            Log.e("FaceEngineUtils", "The package name is not supported.");
        }
    }

    /**
     * 释放人脸引擎，退出应用或不需要人脸检测功能时释放
     */
    public static void releaseFacePPApi() {
        // functions is cleared with the handle, so a later initFacePPApi starts the engine again.
        FaceppApi.getInstance().ReleaseHandle();
        functions.clear();
    }

    /**
     * 初始化人体抠像
     *
     * @param threadCount 分析线程数量
     */
    public static void initBodySegment(int threadCount) {
        // Returns silently when initFacePPApi has not succeeded, so initFacePPApi must come first;
        // nothing tells the caller that the segmenter was not configured.
        if (!isFacePPApiInitialized()) {
            return;
        }
        // Smoothing is on and blur off; the segment mode and demotion are fixed, and threadCount
        // is passed through as given without a range check.
        SegmentConfig config = new SegmentConfig();
        config.setSmooth(true);
        config.setBlur(false);
        config.setSegmentMode(1);
        config.setDemotion(3);
        config.setThreadCount(threadCount);
        BodySegmentApi.getInstance().initBodySegment(config);
    }

    /**
     * 释放人体抠像配置信息
     */
    public static void releaseBodySegment() {
        BodySegmentApi.getInstance().releaseBodySegment();
    }

    /**
     * 初始化人脸检测要用的引擎
     */
    public static void initFaceDetectApi() {
        // Same guard as initBodySegment: without a successful initFacePPApi nothing is initialised
        // and no error is raised.
        if (!isFacePPApiInitialized()) {
            return;
        }
        // The detection mode is switched only when initFaceDetect returns 0 and a config can be
        // read; otherwise the detector keeps its existing configuration and the return code is
        // dropped.
        int retCode = FaceDetectApi.getInstance().initFaceDetect();
        if (retCode == 0) {
            FaceDetectApi.FaceppConfig config = FaceDetectApi.getInstance().getFaceppConfig();
            if (config != null) {
                config.detectionMode = FaceDetectApi.FaceppConfig.DETECTION_MODE_DETECT;
                FaceDetectApi.getInstance().setFaceppConfig(config);
            }
        }
    }

    /**
     * 恢复为默认人脸置信度过滤器
     */
    public static void defaultFaceConfidenceFilter() {
        // Resets the threshold to 0.9 through the same read-modify-write path, so it also does
        // nothing when no config can be read.
        changeFaceConfidenceFilter(0.9f);
    }

    /**
     * 改变人脸置信度过滤器
     *
     * @param face_confidence_filter 人脸置信度过滤器
     */
    public static void changeFaceConfidenceFilter(float face_confidence_filter) {
        // Reads the current config, changes only face_confidence_filter and writes it back, so
        // other settings such as the detection mode chosen in initFaceDetectApi are kept; a null
        // config makes the call a no-op.
        FaceDetectApi.FaceppConfig config = FaceDetectApi.getInstance().getFaceppConfig();
        if (config != null) {
            config.face_confidence_filter = face_confidence_filter;
            FaceDetectApi.getInstance().setFaceppConfig(config);
        }
    }

    /**
     * 释放人脸检测引擎，不需要使用检测功能时可释放
     */
    public static void releaseFaceDetectApi() {
        FaceDetectApi.getInstance().releaseFaceDetect();
    }

    /**
     * 判断功能是否受支持
     *
     * @param functionCode 功能编码
     * @return 是否支持这个功能
     */
    public static boolean isFunctionAvailable(int functionCode) {
        // Linear search over the abilities recorded at init; it gives false before initFacePPApi
        // or after releaseFacePPApi because the list is then empty, and duplicate entries do not
        // change the answer.
        for (AbilityEntity entity : functions) {
            if (entity.code == functionCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断人脸引擎是否已初始化
     *
     * @return 是否已初始化
     */
    private static boolean isFacePPApiInitialized() {
        // The flag and the ability list are the same object, which is why releaseFacePPApi clears
        // functions and why an init that records no ability counts as not initialised.
        return !functions.isEmpty();
    }

    //endregion

    //region 底层方法
    //////////////////////////////////// 底层方法 /////////////////////////////////////////////////

    private static final DecimalFormat format = new DecimalFormat();

    /**
     * 人脸检测
     *
     * @param photo 图片
     * @return 人脸属性，返回null可能是未检测到人脸、检测到多人脸等情况
     */
    public static PhotoFaceAttr loadPhotoFaceAttrs(Bitmap photo) {
        // A null photo returns null, the same value as for no face or several faces, so the return
        // value alone does not tell these cases apart.
        if (photo == null) {
            return null;
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        // The trim keeps the middle: offset / 2 columns are cut from the left and the rest from
        // the right, so a 1083-wide bitmap keeps x 1..1080 and becomes 1080 wide while the height
        // is unchanged.
        if (offset > 0) {
            width = width - offset;
            photo = Bitmap.createBitmap(photo, offset / 2, 0, width, height);
        }
        // Mode 1 is the value each BGR buffer in this class is paired with (mode 2 goes with NV21
        // and 3 with RGBA), and the dimensions are read back from the trimmed bitmap so they match
        // the buffer.
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(photo.getWidth())
                .setHeight(photo.getHeight())
                .setMode(1)
                .setRotation(0)
                .build();
        //相片只识别一个人脸即可
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        // A null array, zero faces and more than one face all end here with null.
        if (faces == null || faces.length != 1) {
            return null;
        }
        PhotoFaceAttr result = new PhotoFaceAttr();
        FaceDetectApi.Face face = faces[0];
        //获取人脸属性等附加信息，这些附加信息如果不获取，FaceDetectApi.getInstance().detectFace()不会返回
        extraFaceAttr(face);
        // width and height store the trimmed size, so faceRect and bodySegmentRect are in the
        // coordinates of the trimmed bitmap rather than the caller's bitmap.
        result.width = width;
        result.height = height;
        result.confidence = face.confidence;
        result.blurness = face.blurness;
        // faceRect holds the face's own Rect object, not a copy, whereas loadFaceFeature stores a
        // copy of its rect.
        result.faceRect = face.rect;
        result.pitch = face.pitch;
        result.roll = face.roll;
        result.yaw = face.yaw;
        result.leftEyeType = face.leftEyeType;
        result.rightEyeType = face.rightEyeType;
        result.mouthType = face.mouthType;

        //人体抠像处理
        float[] bodySegmentMask = extraBodySegmentBytes(image);
        // Segmentation runs on the same FacePPImage used for detection, so the mask matches the
        // trimmed size; bodySegmentRect is null when getBodySegmentArea finds no body, while the
        // face fields are still filled.
        result.bodySegmentRect = getBodySegmentArea(bodySegmentMask, photo.getWidth(), photo.getHeight());
        return result;
    }

    /**
     * 检查图片合格性
     *
     * @param photo         待检查图片
     * @param config        检查过滤条件
     * @param verifyResult  检查后的结果
     */
    public static void checkFaceBaseAttrs(Bitmap photo, FaceParameterConfig config, VerifyResult verifyResult) {
        // verifyResult is not checked and must be non-null; config is only tested for null and its
        // check switches are not consulted anywhere in this method.
        if (photo == null || config == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        if (offset > 0) {
            photo = Bitmap.createBitmap(photo, offset / 2, 0, width - offset, height);
        }
        // src is set before detection, so even NO_FACE and MULTIPLE_FACES results carry the
        // trimmed bitmap.
        verifyResult.src = photo;
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(photo.getWidth())
                .setHeight(photo.getHeight())
                .setMode(1)
                .setRotation(0)
                .build();
        //相片只识别一个人脸即可
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        // Face counts other than one stop before any attribute work; attrs and notEligibleMessages
        // are then left untouched.
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多张人脸";
            return;
        }
        // errorCode SUCCESS only means exactly one face was found; eligibility is carried by
        // notEligibleMessages.
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.attrs = new FaceAttrs();
        FaceDetectApi.Face face = faces[0];
        //获取人脸属性等附加信息，这些附加信息如果不获取，FaceDetectApi.getInstance().detectFace()不会返回
        FaceDetectApi.getInstance().getRect(face, false);
        FaceDetectApi.getInstance().getExtractFeature(face);
        FaceDetectApi.getInstance().getAttribute(face);
        verifyResult.attrs.rect = face.rect;

        //图片尺寸、置信度、模糊度及人脸区域
        StringBuilder message = new StringBuilder("　图片尺寸：")
                .append(photo.getWidth()).append(" x ").append(photo.getHeight())
                .append("\n置　信　度：").append(face.confidence)
                .append("\n模　糊　度：").append(face.blurness)
                .append("\n眉毛上边距：").append(face.rect.top).append("\u2000px")
                .append("\n人脸左边距：").append(face.rect.left).append("\u2000px")
                .append("\n人脸右边距：").append(photo.getWidth() - face.rect.right).append("\u2000px")
                .append("\n　人脸区域：L(").append(face.rect.left).append(")\u2000T(").append(face.rect.top)
                .append(")\u2000R(").append(face.rect.right).append(")\u2000B(").append(face.rect.bottom).append(")\u2000")
                .append("\n　人脸尺寸：").append(face.rect.width()).append(" x ").append(face.rect.height());
        //眼睛状态
        message.append("\n　　左　眼：").append(FaceDetectUtils.getEyeStatus(face.leftEyeType));
        // Eye states are shown through FaceDetectUtils.getEyeStatus in the report, and the same
        // eye codes later decide eligibility: any eye type other than 0 adds a message.
        message.append("\n　　右　眼：").append(FaceDetectUtils.getEyeStatus(face.rightEyeType)).append("\n");
        GazeInfo leftGaze = null;
        GazeInfo rightGaze = null;
        // Gaze data is optional: when gazeResult is null or either eye's GazeInfo is missing, the
        // whole gaze block is left out of the report.
        if (face.gazeResult != null) {
            leftGaze = face.gazeResult.getLeftEyeGaze();
        }
        if (face.gazeResult != null) {
            rightGaze = face.gazeResult.getRightEyeGaze();
        }
        if (leftGaze != null && rightGaze != null) {
            message.append("　左眼视线：").append(FaceDetectUtils.getMouthStatus(face.mouthType));
            message.append("\nCenterX：").append(leftGaze.getCenterX());
            message.append("\nCenterY：").append(leftGaze.getCenterY());
            message.append("\nVectorX：").append(leftGaze.getVectorX());
            message.append("\nVectorY：").append(leftGaze.getVectorY());
            message.append("\nVectorZ：").append(leftGaze.getVectorZ());
            message.append("\nHwRation：").append(leftGaze.getHwRatio());

            message.append("\n　右眼视线：").append(FaceDetectUtils.getMouthStatus(face.mouthType));
            message.append("\nCenterX：").append(rightGaze.getCenterX());
            message.append("\nCenterY：").append(rightGaze.getCenterY());
            message.append("\nVectorX：").append(rightGaze.getVectorX());
            message.append("\nVectorY：").append(rightGaze.getVectorY());
            message.append("\nVectorZ：").append(rightGaze.getVectorZ());
            message.append("\nHwRation：").append(rightGaze.getHwRatio()).append("\n");
        }

        //嘴巴状态
        message.append("　　嘴　巴：").append(FaceDetectUtils.getMouthStatus(face.mouthType)).append("\n");
        //俯仰角、横滚角、偏航角
        float pitch = face.pitch;
        float roll = face.roll;
        float yaw = face.yaw;
        // The sign picks the wording: positive pitch is reported as head lowered and negative as
        // raised, and the raw value is printed; zero prints nothing. Roll and yaw below follow the
        // same rule.
        if (pitch > 0) {
            message.append("　低头弧度：").append(pitch).append("\n");
        } else if (pitch < 0) {
            message.append("　仰头弧度：").append(pitch).append("\n");
        }
        if (roll > 0) {
            message.append("右偏头弧度：").append(roll).append("\n");
        } else if (roll < 0) {
            message.append("左偏头弧度：").append(roll).append("\n");
        }
        if (yaw > 0) {
            message.append("右侧脸弧度：").append(yaw).append("\n");
        } else if (yaw < 0) {
            message.append("左侧脸弧度：").append(yaw).append("\n");
        }

        //最终结果
        message.append("\n最终分析结果：");
        // These eligibility tests ignore the config's check switches: blurness and all three
        // angles are always compared with the limits, blurness failing only when strictly above,
        // and each angle adds at most one message because its two bounds are tested with else-if.
        if (face.blurness > config.blurness) {
            verifyResult.notEligibleMessages.add("•五官清晰度不够");
        }
        if (pitch < config.minPitch) {
            verifyResult.notEligibleMessages.add("•仰头");
        } else if (pitch > config.maxPitch) {
            verifyResult.notEligibleMessages.add("•低头");
        }
        if (roll < config.minRoll) {
            verifyResult.notEligibleMessages.add("•左偏头");
        } else if (roll > config.maxRoll) {
            verifyResult.notEligibleMessages.add("•右偏头");
        }
        if (yaw < config.minYaw) {
            verifyResult.notEligibleMessages.add("•右侧脸");
        } else if (yaw > config.maxYaw) {
            verifyResult.notEligibleMessages.add("•左侧脸");
        }
        // Eyes and mouth use fixed codes here instead of checkEye and checkMouth, so only eye type
        // 0 and mouth type 2 pass, the same result those helpers give with every allowance
        // switched off.
        if (face.leftEyeType != 0) {
            verifyResult.notEligibleMessages.add("•左眼-" + FaceDetectUtils.getEyeStatus(face.leftEyeType));
        }
        if (face.rightEyeType != 0) {
            verifyResult.notEligibleMessages.add("•右眼-" + FaceDetectUtils.getEyeStatus(face.rightEyeType));
        }
        if (face.mouthType != 2) {
            verifyResult.notEligibleMessages.add("•" + FaceDetectUtils.getMouthStatus(face.mouthType));
        }
        // errorMessage is replaced by the whole report, so even on success it holds the
        // measurements followed by the verdict and the joined failure text from
        // getNotEligibleMessage.
        message.append(verifyResult.isEligible() ? "合格" : "不合格").append("\n").append(verifyResult.getNotEligibleMessage());
        verifyResult.errorMessage = message.toString();
    }

    /**
     * 人体抠像换背景
     *
     * @param photo            待检查图片
     * @param bodySegmentColor 人体抠像后替换为这个颜色
     * @param verifyResult     检查后的结果
     */
    public static void replaceBodySegmentBackground(Bitmap photo, int bodySegmentColor, VerifyResult verifyResult) {
        // Only photo is checked; verifyResult must be non-null. Unlike checkFaceBaseAttrs, src is
        // never set here, and target is set only when exactly one face is found.
        if (photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        if (offset > 0) {
            photo = Bitmap.createBitmap(photo, offset / 2, 0, width - offset, height);
        }
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(photo.getWidth())
                .setHeight(photo.getHeight())
                .setMode(1)
                .setRotation(0)
                .build();
        //相片只识别一个人脸即可
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多张人脸";
            return;
        }
        // Detection only gates the work; the face is not read further and the whole trimmed image
        // is segmented.
        verifyResult.errorCode = ResultCode.SUCCESS;
        // setBitmapAlpha applies the mask to the trimmed photo and ConUtils.getImage then combines
        // the result with the colour at the same size; the camera and album paths recolour with
        // the same two calls.
        Bitmap resultPhoto = SegResultHandleUtils.setBitmapAlpha(photo, extraBodySegmentBytes(image), false, false);
        resultPhoto = ConUtils.getImage(bodySegmentColor, photo.getWidth(), photo.getHeight(), resultPhoto);
        verifyResult.errorMessage = "背景替换成功";
        verifyResult.target = resultPhoto;
    }


    /**
     * 判断图片是否为合格检测图片
     *
     * @param photoPath 图片路径
     * @return 是否为合格检测图片
     */
    public static boolean isStandardVerifiedPhoto(String photoPath) {
        //样片必须是 480 x 640
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, so no pixels are allocated; an unreadable or
        // missing file leaves outWidth and outHeight at -1 and fails the size test.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        if (options.outWidth != 480 || options.outHeight != 640) {
            return false;
        }
        //样片必须包括合法的EXIF属性
        try {
            // The size must be exactly 480 x 640, not at least, and the EXIF test runs only after
            // that; an IOException while loading EXIF is printed and counts as false.
            return FileAttrUtils.isValidExifAttr(FileAttrUtils.loadExifInterface(photoPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断相片是否有合法的水印EXIF属性
     *
     * @param photoPath 相片路径
     * @return 是否有合法的水印EXIF属性
     */
    public static boolean containWatermark(String photoPath) {
        // Same EXIF test as isStandardVerifiedPhoto without the size rule; a load failure is
        // printed and gives false.
        try {
            return FileAttrUtils.isValidExifAttr(FileAttrUtils.loadExifInterface(photoPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 预检查相机帧数据
     *
     * @param nv21Data        相片的 NV21 数据
     * @param width           图片宽度
     * @param height          图片高度
     * @param config          检查参数配置
     * @param transfer        nv21 数据转为图片对象
     * @param verifyResult    检查结果
     */
    public static void preVerifyCameraFrame(byte[] nv21Data, int width, int height, FaceParameterConfig config, NV212BitmapTransfer transfer, VerifyResult verifyResult) {
        // config is not null-checked although it is read on the next lines, and verifyResult is
        // written without a check, so both must be supplied.
        if (nv21Data == null || width <= 0 || height <= 0 || transfer == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        final int minWidth = 480;
        // The required height shrinks by fixedTopDistance because the final 480 x 640 canvas draws
        // the crop that many rows down; fixedTopDistance 40 gives a minimum of 480 x 600.
        final int minHeight = 640 - config.fixedTopDistance;
        //样片尺寸过小
        if (width < minWidth || height < minHeight) {
            verifyResult.errorCode = ResultCode.SMALL_SIZE;
            verifyResult.errorMessage = String.format(Locale.US, "图片尺寸太小:%d x %d，要求最小尺寸:%d x %d.", width, height, minWidth, minHeight);
            return;
        }
        // The NV21 bytes go to the detector unchanged with mode 2 and rotation 0, so width and
        // height must describe the buffer as laid out.
        FacePPImage image = new FacePPImage.Builder().setData(nv21Data)
                .setWidth(width)
                .setHeight(height)
                .setMode(2)
                .setRotation(0)
                .build();
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        FaceDetectApi.Face face = faces[0];
        // Only the rectangle is requested; feature and attributes are skipped because this
        // pre-check needs nothing but the face width.
        FaceDetectApi.getInstance().getRect(face, false);
        Rect rawRect = face.rect;
        // Face size is the rectangle width alone, here and in the compression search, unlike
        // verifyPhotoToStandard, which takes the larger of width and height.
        int faceSize = rawRect.width();
        // A face that is too small returns with errorCode SUCCESS, one hint and src not set.
        if (faceSize < config.minFaceSize) {
            verifyResult.notEligibleMessages.add("请靠近一点摄像头");
            return;
        }
        // The frame is converted only after the size test, so too-small faces never pay for the
        // conversion; the Bitmap must have the frame's size because vectorCompression crops it
        // with the detector's coordinates.
        Bitmap photo = transfer.transfer(nv21Data, width, height);
        //检查场景亮度
        double brightness = OpencvHelper.getBitmapBright(photo);
        // Brightness is measured over the whole frame, not the face, and the message prints it
        // through the shared format, so 35.2 shows as 35.20.
        if (brightness < config.minEnvironmentBrightThreshold) {
            verifyResult.notEligibleMessages.add(String.format(Locale.US, "环境光线偏暗(%s)\n请移步光线较好的环境重试", format.format(brightness)));
            return;
        }
        //如果人脸太大，需要判断能否向量压缩
        if (faceSize > config.maxFaceSize) {
            // A face wider than maxFaceSize does not fail directly: vectorCompression tries to
            // shrink a 15:20 crop so the face lands in range and either sets src or adds a
            // distance hint, while a face in range leaves the full frame as src.
            vectorCompression(true, photo, rawRect, config, verifyResult);
        } else {
            verifyResult.src = photo;
        }
    }

    /**
     * 向量压缩
     *
     * @param isCamera     是否为相机拍摄，决定提示文字
     * @param photo        相片数据
     * @param rawRect      原人脸区域
     * @param config       检查参数配置
     * @param verifyResult 向量压缩结果
     */
    private static void vectorCompression(boolean isCamera, Bitmap photo, Rect rawRect, FaceParameterConfig config, VerifyResult verifyResult) {
        // Works on the bitmap's own size and the face rectangle in that bitmap; it only writes src
        // or a message and never touches errorCode.
        int rawWidth = photo.getWidth();
        int rawHeight = photo.getHeight();
        //按 15:20 的比例计算最大系数
        int maxCoefficient = Math.min(rawWidth / 15, rawHeight / 20);
        //系数不大于 32 时无法压缩
        if (maxCoefficient <= 32) {
            // With maxCoefficient 32 or below there is no smaller coefficient to try, so a 480 x
            // 640 photo, giving min(32, 32) = 32, is rejected at once with the distance hint.
            verifyResult.notEligibleMessages.add(isCamera ? "请远离一点摄像头" : "人脸偏大");
            return;
        }
        int validCoefficient = -1;
        // Coefficients are tried from maxCoefficient - 1 downward, so the first hit is the mildest shrink
        // that brings the scaled face width into [minFaceSize, maxFaceSize]. maxCoefficient itself (no
        // scaling) is never tried. For example, with maxCoefficient 72 a 400 px face and a 200..300 range
        // first fit at 54, since 400 * 54 / 72 = 300.
        for (int coefficient = maxCoefficient - 1; coefficient >= 32; coefficient--) {
            //压缩系数是否可用
            int faceSize = rawRect.width() * coefficient / maxCoefficient;
            // Integer division truncates the scaled width, e.g. 400 * 57 / 72 = 316, so the range
            // test compares rounded-down sizes.
            if (faceSize >= config.minFaceSize && faceSize <= config.maxFaceSize) {
                validCoefficient = coefficient;
                break;
            }
        }
        // No fit means the face was still too big at coefficient 32, already too small at the
        // first step, or the range fell between two steps; all three give the same hint.
        if (validCoefficient == -1) {
            verifyResult.notEligibleMessages.add(isCamera ? "请远离一点摄像头" : "人脸偏大");
            return;
        }

        // The crop never exceeds the image, because maxCoefficient is at most rawWidth / 15 and rawHeight
        // / 20.
        int cutWidth = 15 * maxCoefficient;
        // The crop keeps the 15:20 shape at full scale, e.g. maxCoefficient 72 gives 1080 x 1440,
        // the largest such rectangle that fits the image.
        int cutHeight = 20 * maxCoefficient;
        int cutLeft = (rawRect.centerX() - cutWidth / 2);
        // The crop is centred on the face and then clamped: a crop running past the right edge is
        // moved to end at rawWidth, and a negative start becomes 0; a 1200 x 1440 image (1080-wide
        // crop) with face centre 900 gives 360, moved to 120.
        cutLeft = Math.max(cutLeft + cutWidth > rawWidth ? rawWidth - cutWidth : cutLeft, 0);
        // The top leaves room above the face for maxHairHeight and a quarter of fixedTopDistance,
        // both scaled by validCoefficient / 32; top 500, maxHairHeight 64, fixedTopDistance 40 and
        // coefficient 54 give 500 - 108 - 16 = 376.
        int cutTop = (rawRect.top - config.maxHairHeight * validCoefficient / 32 - config.fixedTopDistance / 4 * validCoefficient / 32);
        // Same clamp as cutLeft: a crop that would pass the bottom is lifted to end at rawHeight
        // and a negative top becomes 0, so 376 with a 1440-high crop in a 1920-high image stays
        // 376.
        cutTop = Math.max(cutTop + cutHeight > rawHeight ? rawHeight - cutHeight : cutTop, 0);
        // 裁切出建议压缩区域
        Bitmap outPutBitmap = Bitmap.createBitmap(photo, cutLeft, cutTop, cutWidth, cutHeight);
        // validCoefficient is always below maxCoefficient, so the min always picks 15 * validCoefficient
        // by 20 * validCoefficient; coefficient 54 gives 810 x 1080.
        int decWidth = Math.min(cutWidth, 15 * validCoefficient);
        int decHeight = Math.min(cutHeight, 20 * validCoefficient);
        // Scaling is done by drawing the crop into a new ARGB_8888 bitmap with a null Paint, so
        // the new src is exactly 15 by 20 times validCoefficient.
        Bitmap result = Bitmap.createBitmap(decWidth, decHeight, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(outPutBitmap, new Rect(0, 0, cutWidth, cutHeight), new Rect(0, 0, decWidth, decHeight), null);
        verifyResult.src = result;
    }


    /**
     * 验证用户拍摄的照片，
     * 这里返回的快照不是最终的证件照快照，因为最终的证件照是有要求大小的，为了保证达到要求大小，
     * 这里的快照只是一个中间标准，该快照的宽高必须满足：宽度/高度 = 证件照要求的宽度/高度
     *
     * @param photo        照片帧数据（照片）
     * @param config       检测参数配置
     * @param verifyResult 检测结果
     */
    public static void verifyCameraBitmap(Bitmap photo, FaceParameterConfig config, VerifyResult verifyResult) {
        // Stages run in a fixed order and the method returns after the first stage that leaves
        // verifyResult not eligible, so only one stage's messages are reported and costly steps
        // such as segmentation run only for frames that passed every earlier check; config must be
        // non-null.
        if (photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        final int minWidth = 480;
        // The crop later holds at most this minHeight rows below the body top, and the body-width
        // scan reads the same number of rows, so fixedTopDistance shapes both.
        final int minHeight = 640 - config.fixedTopDistance;
        //样片尺寸过小
        if (width < minWidth || height < minHeight) {
            verifyResult.errorCode = ResultCode.SMALL_SIZE;
            verifyResult.errorMessage = String.format(Locale.US, "图片尺寸太小:%d x %d，要求最小尺寸:%d x %d.", width, height, minWidth, minHeight);
            return;
        }
        // The photo's own width is used both for this buffer and as the row stride when the
        // segmentation mask is read below.
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(width)
                .setHeight(height)
                .setMode(1)
                .setRotation(0)
                .build();
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        FaceDetectApi.Face face = faces[0];
        //获取人脸属性等附加信息，这些附加信息如果不获取，FaceDetectApi.getInstance().detectFace()不会返回
        FaceDetectApi.getInstance().getRect(face, false);
        FaceDetectApi.getInstance().getExtractFeature(face);
        FaceDetectApi.getInstance().getAttribute(face);
        // faceRect is the face's own Rect, not a copy, and is shifted in place further down into
        // canvas coordinates, so face.rect changes with it.
        Rect faceRect = face.rect;

        /*检查图片清晰度*/
        if (config.checkClarity) {
            // The clarity measure reads a file, so the whole photo is written as a JPEG to a fixed
            // temp file in the directory LocalFileManager gives for xcz, overwritten on each call.
            File rootDir = LocalFileManager.getInstance().getExternalFilesDir("xcz");
            File file = new File(rootDir, "tempXcz.jpg");
            try {
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();
                }
                // saveTempImage handles its own IOException, so only createNewFile can reach the
                // catch below; when it does, the clarity stage adds nothing and the method goes
                // on.
                saveTempImage(file, photo);
                double clarity = OpencvHelper.clarity(file, null, null);
                if (clarity < config.clarity) {
                    verifyResult.notEligibleMessages.add("清晰度偏低\n请保持身体(摄像头)不要晃动");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The temp JPEG stays on disk whatever the outcome; from here on each stage is followed by
        // this same test.
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查五官清晰度*/
        if (config.checkBlurness) {
            // blurness fails only when strictly above config.blurness, so a larger limit is more
            // lenient.
            if (face.blurness > config.blurness) {
                verifyResult.notEligibleMessages.add("•五官清晰度不够");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查人脸大小*/
        if (config.checkFaceSize) {
            // Limits 200..300 accept a 250-wide face, ask to come closer below 200 and to move
            // back above 300.
            int faceSize = faceRect.width();
            if (faceSize < config.minFaceSize) {
                verifyResult.notEligibleMessages.add("请靠近一点摄像头");
            } else if (faceSize > config.maxFaceSize) {
                verifyResult.notEligibleMessages.add("请远离一点摄像头");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查俯仰角*/
        if (config.checkPitch) {
            // Pitch below minPitch asks the user to lower the head and above maxPitch to raise it,
            // consistent with checkFaceBaseAttrs reporting negative pitch as a raised head.
            if (face.pitch < config.minPitch) {
                verifyResult.notEligibleMessages.add("请微微低头");
            } else if (face.pitch > config.maxPitch) {
                verifyResult.notEligibleMessages.add("请微微抬头");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查横滚角*/
        if (config.checkRoll) {
            // The roll and yaw hints name the correction, not the pose: roll below minRoll asks
            // for a tilt to the right, and yaw below minYaw asks to turn the face left.
            if (face.roll < config.minRoll) {
                verifyResult.notEligibleMessages.add("请向右偏头");
            } else if (face.roll > config.maxRoll) {
                verifyResult.notEligibleMessages.add("请向左偏头");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查偏航角*/
        if (config.checkYaw) {
            if (face.yaw < config.minYaw) {
                verifyResult.notEligibleMessages.add("请向左侧脸");
            } else if (face.yaw > config.maxYaw) {
                verifyResult.notEligibleMessages.add("请向右侧脸");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查脸部是否居中*/
        if (config.checkFaceXDeviation) {
            // The face centre is compared with the frame centre, e.g. width 1080 and
            // faceHorizontalDeviation 60 accept centres 480..600, the limits included.
            int frameCenterX = width / 2;
            int faceRectCenter = faceRect.centerX();
            //太靠左
            if (faceRectCenter < frameCenterX - config.faceHorizontalDeviation) {
                verifyResult.notEligibleMessages.add("请向右水平移动(或向左水平移动摄像头)");
            } else if (faceRectCenter > frameCenterX + config.faceHorizontalDeviation) {
                //太靠右
                verifyResult.notEligibleMessages.add("请向左水平移动(或向右水平移动摄像头)");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查眼睛*/
        if (config.checkEye) {
            //左眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.leftEyeType)) {
                // Each eye is judged separately by checkEye from the two allowance switches, so
                // both eyes can be reported in the same stage.
                verifyResult.notEligibleMessages.add("•左眼-" + FaceDetectUtils.getEyeStatus(face.leftEyeType));
            }
            //右眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.rightEyeType)) {
                verifyResult.notEligibleMessages.add("•右眼-" + FaceDetectUtils.getEyeStatus(face.rightEyeType));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查是否正视前方*/
        if (config.checkEyeLight) {
            // The gaze stage passes silently when either eye has no GazeInfo, so frames without
            // gaze data are never rejected here.
            GazeInfo leftGaze = null;
            GazeInfo rightGaze = null;
            if (face.gazeResult != null) {
                leftGaze = face.gazeResult.getLeftEyeGaze();
            }
            if (face.gazeResult != null) {
                rightGaze = face.gazeResult.getRightEyeGaze();
            }
            if (leftGaze != null && rightGaze != null) {
                // For both eyes the centre coordinates and the x and y vector components must lie
                // in their closed ranges, z must reach minVectorZ and getHwRatio must reach
                // minHWRatio; any single value out of range gives one combined message.
                boolean leftCx = leftGaze.getCenterX() >= config.minCenterXY && leftGaze.getCenterX() <= config.maxCenterXY;
                boolean leftCy = leftGaze.getCenterY() >= config.minCenterXY && leftGaze.getCenterY() <= config.maxCenterXY;
                boolean rightCx = rightGaze.getCenterX() >= config.minCenterXY && rightGaze.getCenterX() <= config.maxCenterXY;
                boolean rightCy = rightGaze.getCenterY() >= config.minCenterXY && rightGaze.getCenterY() <= config.maxCenterXY;
                boolean leftVx = leftGaze.getVectorX() >= config.minVectorXY && leftGaze.getVectorX() <= config.maxVectorXY;
                boolean leftVy = leftGaze.getVectorY() >= config.minVectorXY && leftGaze.getVectorY() <= config.maxVectorXY;
                boolean rightVx = rightGaze.getVectorX() >= config.minVectorXY && rightGaze.getVectorX() <= config.maxVectorXY;
                boolean rightVy = rightGaze.getVectorY() >= config.minVectorXY && rightGaze.getVectorY() <= config.maxVectorXY;
                boolean leftVz = leftGaze.getVectorZ() >= config.minVectorZ;
                boolean rightVz = rightGaze.getVectorZ() >= config.minVectorZ;
                boolean leftWh = leftGaze.getHwRatio() >= config.minHWRatio;
                boolean rightWh = rightGaze.getHwRatio() >= config.minHWRatio;
                boolean lookMiddle = leftCx && leftCy && rightCx && rightCy && leftVx && leftVy && rightVx && rightVy && leftVz && rightVz && leftWh && rightWh;
                if (!lookMiddle) {
                    verifyResult.notEligibleMessages.add("请正视前方");
                }
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查嘴巴*/
        if (config.checkMouth) {
            //嘴巴
            if (!checkMouth(config.enableWearMask, config.enableOpenMouth, face.mouthType)) {
                // checkMouth decides from the mask and open-mouth switches, and the message is
                // FaceDetectUtils' status text for the reported type.
                verifyResult.notEligibleMessages.add("•" + FaceDetectUtils.getMouthStatus(face.mouthType));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查鼻子、脸、下巴是否被遮挡*/
        if (face.nose_score > 0.5) {
            // The four occlusion scores use a fixed 0.5 with no config switch, and all four are
            // tested before the stage ends, so several parts can be reported at once.
            verifyResult.notEligibleMessages.add("请不要遮挡鼻子");
        }
        if (face.left_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("请不要遮挡左脸");
        }
        if (face.right_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("请不要遮挡右脸");
        }
        if (face.chin_score > 0.5) {
            verifyResult.notEligibleMessages.add("请不要遮挡下巴");
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*人体抠图，是证件照后面的必要步骤*/
        float[] bodySegmentMask = extraBodySegmentBytes(image);
        // The mask is read with the frame's full width and height, so the body rectangle is in
        // frame coordinates like faceRect; null means no body reached both the left and top
        // quarters, and the test below then returns.
        Rect bodySegmentRect = getBodySegmentArea(bodySegmentMask, width, height);
        if (bodySegmentRect == null) {
            verifyResult.notEligibleMessages.add("•请尽可能选择简单(或纯色背景)重试");
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        // Reached only with a rectangle, since a null one added a message and the test above
        // returned.
        int bodySegmentTop = bodySegmentRect.top;

        /*检查头顶到人体肩部之间的距离，这个距离不合格，样片就不合格*/
        //头发厚度
        if (config.checkHairHeight) {
            // hairHeight is the gap from the top of the body mask to the top of the face box, e.g.
            // body top 120 and face top 260 give 140.
            int hairHeight = (faceRect.top - bodySegmentTop);
            if (hairHeight > config.maxHairHeight) {
                verifyResult.notEligibleMessages.add("•头发偏厚");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        //头顶上边距
        if (config.checkHeadTopDistance) {
            // With checkHeadTopDistance on, the body top must lie in [minHeadTopDistance,
            // maxHeadTopDistance]; with it off, the top must be at least 10 and leave minHeight
            // rows below, so height 1440 and minHeight 600 allow tops 10..840.
            if (bodySegmentTop < config.minHeadTopDistance) {
                //头顶离上边距太小
                verifyResult.notEligibleMessages.add("头顶上边距偏小\n请缓慢往上移动摄像头");
            } else if (bodySegmentTop > config.maxHeadTopDistance) {
                //头顶离上边距太大
                verifyResult.notEligibleMessages.add("头顶上边距偏大\n请缓慢往下移动摄像头");
            }
        } else {
            //头顶上边距最小值10px
            if (bodySegmentTop < 10) {
                //头顶离上边距太小
                verifyResult.notEligibleMessages.add("头顶上边距偏小\n请缓慢往上移动摄像头");
            } else if (height - bodySegmentTop < minHeight) {
                //头顶离上边距太大
                verifyResult.notEligibleMessages.add("头顶上边距偏大\n请缓慢往下移动摄像头");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*替换指定颜色*/
        //人体抠像的结果填充颜色
        int bodySegmentColor = Color.parseColor(config.backgroundColor);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // backgroundColor must be in a form such as #RRGGBB. processColorPhoto starts as the whole
        // frame and is replaced only when cropping is needed.
        Bitmap processColorPhoto = photo;
        // clearBackgroundBitmap keeps the frame's full size, so both crops below can take the same
        // rectangle from the frame and from this recoloured copy.
        Bitmap clearBackgroundBitmap = SegResultHandleUtils.setBitmapAlpha(photo, bodySegmentMask, false, false);
        clearBackgroundBitmap = ConUtils.getImage(bodySegmentColor, photo.getWidth(), photo.getHeight(), clearBackgroundBitmap);

        /*截图操作至中间状态（相片要求的宽/高比例），后面的操作都是以中间状态的图片来操作*/
        //图片尺寸大于要求尺寸时需要检查人脸水平位置
        boolean needsCrop = (width > 480 || height > 640);
        int cutLeft;
        Bitmap processDecodeColorPhoto;
        // Cropping is needed when the frame exceeds 480 x 640 in either direction; because the
        // size check already demands a width of 480, the else branch only sees frames exactly 480
        // wide and at most 640 high.
        if (needsCrop) {
            //人脸中心距左/右不能太偏
            cutLeft = faceRect.centerX() - 240;
            // cutLeft is the left edge of a 480-wide crop centred on the face. A centre
            // of 540 in a 1080-wide frame gives 300, covering 300..780. The crop must start at 0
            // or later and end within the width, otherwise the user is asked to move.
            if (cutLeft < 0) {
                //太偏左边
                verifyResult.notEligibleMessages.add("人脸水平偏左\n请缓慢往左移动摄像头");
            } else if (cutLeft + 480 > width) {
                //太偏右边
                verifyResult.notEligibleMessages.add("人脸水平偏右\n请缓慢往右移动摄像头");
            }
            if (!verifyResult.isEligible()) {
                return;
            }
            // The crop starts at the body top and holds at most minHeight rows, so with
            // fixedTopDistance rows above it fits the 640 canvas; minHeight 600 with 900 rows
            // below the top gives 600.
            int cutHeight = Math.min(minHeight, height - bodySegmentTop);
            processColorPhoto = Bitmap.createBitmap(photo, cutLeft, bodySegmentTop, 480, cutHeight);
            processDecodeColorPhoto = Bitmap.createBitmap(clearBackgroundBitmap, cutLeft, bodySegmentTop, 480, cutHeight);
            // faceRect moves into canvas coordinates: x relative to cutLeft, y relative to the
            // body top plus fixedTopDistance, so (300, 260) with cutLeft 300, top 120 and
            // fixedTopDistance 40 becomes (0, 180).
            faceRect.offset(-cutLeft, -bodySegmentTop + config.fixedTopDistance);
        } else {
            // Only the recoloured copy is cut here, from the body top down, and processColorPhoto
            // stays the whole frame; faceRect gets the same vertical shift and no horizontal one.
            processDecodeColorPhoto = Bitmap.createBitmap(clearBackgroundBitmap, 0, bodySegmentTop, 480, height - bodySegmentTop);
            faceRect.offset(0, -bodySegmentTop + config.fixedTopDistance);
            cutLeft = 0;
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查裁剪区域左右边界是否都有人体抠像*/
        if (config.checkBodyWidth) {
            //裁剪区域的右边界
            final int cutRight = cutLeft + 480 - 1;
            // Rows from the body top are scanned for up to minHeight rows, clamped to the frame,
            // reading only the crop's two edge columns of the mask; each edge must meet the body
            // at least once or the stand-square hint is added.
            int maxCheckLine = Math.min(minHeight + bodySegmentTop, height);
            //左边界有区域
            boolean leftState = false;
            //右边界有区域
            boolean rightState = false;
            int tempY;
            for (int y = bodySegmentTop; y < maxCheckLine; y++) {
                // The mask is row-major with the frame width as stride, so tempY + cutLeft is the
                // pixel in the crop's first column; y 200, width 1080 and cutLeft 300 give 216300.
                tempY = y * width;
                if (ConUtils.validPoint(bodySegmentMask[tempY + cutLeft])) {
                    leftState = true;
                }
                if (ConUtils.validPoint(bodySegmentMask[tempY + cutRight])) {
                    rightState = true;
                }
            }
            if (!leftState || !rightState) {
                verifyResult.notEligibleMessages.add("请保持身体端正，不要侧身");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        // src becomes the colour crop before the brightness stage, so a result that fails on light
        // or later still carries it.
        verifyResult.src = processColorPhoto;

        /*人脸光线检测*/
        if (config.checkBright) {
            // Brightness is measured for the whole face box and its left and right halves, using
            // faceRect as shifted above, and only the first failure in that order is reported, so
            // a passing face with a dark left half gives only the left message.
            Bitmap finalFaceEstimateTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
            double brightness = OpencvHelper.getBitmapBright(finalFaceEstimateTarget);
            // An odd face width drops one column from the halves, e.g. 201 gives two 100-wide
            // halves.
            int halfWidth = faceRect.width() / 2;
            Bitmap leftTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left, faceRect.top, halfWidth, faceRect.height());
            double leftBright = OpencvHelper.getBitmapBright(leftTarget);
            Bitmap rightTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left + halfWidth, faceRect.top, halfWidth, faceRect.height());
            double rightBright = OpencvHelper.getBitmapBright(rightTarget);
            if (brightness < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "脸部光线偏暗(%s)\n请调整拍摄角度不要背光", format.format(brightness)));
            } else if (leftBright < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "左脸光线偏暗(%s)\n请调整拍摄角度不要背光", format.format(leftBright)));
            } else if (rightBright < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "右脸光线偏暗(%s)\n请调整拍摄角度不要背光", format.format(rightBright)));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        //合格证件照，尺寸固定为 480 x 640
        Bitmap finalStandardTarget = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        //合成结果
        Canvas canvas = new Canvas(finalStandardTarget);
        // The canvas is filled with the background colour first, so the fixedTopDistance rows
        // above the crop and any area the crop does not reach show that colour.
        canvas.drawColor(bodySegmentColor);
        // The recoloured crop goes in at y = fixedTopDistance, the same offset already applied to
        // faceRect, so faceRect marks the face in this bitmap.
        canvas.drawBitmap(processDecodeColorPhoto, 0, config.fixedTopDistance, null);

        if (config.checkDirty) {
            //脏图检查，是检查人脸左右两边是否有其他物体存在
            //人脸两边扩展的宽度
            int sideMargin = faceRect.width() / 5;
            // faceZone widens the face box by a fifth of its width on each side, e.g. 40 for a
            // 200-wide face, and starts at bodySegmentTop; pixels outside it on either side within
            // those rows count as dirty.
            Rect faceZone = new Rect(faceRect);
            faceZone.left -= sideMargin;
            faceZone.right += sideMargin;
            faceZone.top = bodySegmentTop;
            int leftTempDirty = 0;
            for (int left = 0; left < faceZone.left; left++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    // Exact equality is used here, unlike the shoulder check's tolerance of 16, so
                    // any pixel that differs from the background colour at all is counted.
                    if (finalStandardTarget.getPixel(left, y) != bodySegmentColor) {
                        leftTempDirty = leftTempDirty + 1;
                    }
                }
            }
            int rightTempDirty = 0;
            for (int right = faceZone.right; right < 480; right++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    if (finalStandardTarget.getPixel(right, y) != bodySegmentColor) {
                        rightTempDirty = rightTempDirty + 1;
                    }
                }
            }
            // A side is dirty when at least a tenth of its strip differs, e.g. faceZone.left 100
            // and a 300-row zone give a threshold of 3000.
            boolean leftDirty = leftTempDirty >= (faceZone.left * faceZone.height() / 10);
            boolean rightDirty = rightTempDirty >= ((480 - faceZone.right) * faceZone.height() / 10);
            if (leftDirty || rightDirty) {
                verifyResult.notEligibleMessages.add("请选纯色背景或者把头发扎起");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        if (config.checkShoulder) {
            // 肩部是否等高
            Rect shoulderRect = new Rect();
            // The shoulder band is symmetric about the face centre, as wide as the nearer canvas
            // edge allows, and runs from the face bottom for half the face height; centre 240 and
            // face height 200 give x 0..480 over 100 rows.
            int centerLine = faceRect.centerX();
            int xSurplus = Math.min(480 - centerLine, centerLine);
            shoulderRect.set(centerLine - xSurplus, faceRect.bottom, xSurplus + centerLine, faceRect.bottom + faceRect.height() / 2);
            //左右无法匹配的点数量
            int wrongPix = 0;

            for (int y = shoulderRect.top; y < shoulderRect.bottom; y++) {
                int leftPointer = shoulderRect.left;
                int rightPointer = shoulderRect.right - 1;
                // Two pointers walk inwards from the band edges comparing mirrored pixels; a pair
                // where only one side matches the background within 16 per channel counts once,
                // and a pair where neither matches ends the row.
                while (leftPointer < centerLine && rightPointer >= centerLine) {
                    boolean validLeftColor = isSimilarColor(finalStandardTarget.getPixel(leftPointer, y), bodySegmentColor, 16);
                    boolean validRightColor = isSimilarColor(finalStandardTarget.getPixel(rightPointer, y), bodySegmentColor, 16);
                    if (!validLeftColor && !validRightColor) {
                        //左右都不是背景色，结束本行并跳过下一行
                        y++;
                        break;
                    }
                    if (!validLeftColor || !validRightColor) {
                        //左右只有一侧是背景色时计数
                        wrongPix++;
                    }
                    leftPointer++;
                    rightPointer--;
                }
            }
            //左右无法匹配次数百分比
            float errorRatingPix = wrongPix * 1.0F / (shoulderRect.width() * shoulderRect.height());
            //肩部不等高的大概率是人物侧身了
            if (errorRatingPix > config.maxShoulderDiffRatio) {
                // The mismatch ratio divides by the whole band area, so 4800 mismatches in a 480 x
                // 100 band give 0.1, which fails only when strictly above maxShoulderDiffRatio.
                verifyResult.notEligibleMessages.add("•请保持双肩平衡");
            }
        }

        // target is set only when no stage, the shoulder check included, added a message;
        // otherwise the result carries src and the messages but no target.
        if (verifyResult.isEligible()) {
            //证件照准备完毕
            verifyResult.target = finalStandardTarget;
        }
    }

    /**
     * 验证相册中选择的照片
     *
     * @param photo        照片
     * @param config       检测参数配置
     * @param verifyResult 检测结果
     */
    public static void verifyAlbumBitmap(Bitmap photo, FaceParameterConfig config, VerifyResult verifyResult) {
        // Follows the same staged checks as verifyCameraBitmap with shorter messages, but takes
        // its minimum height from maxHeadTopDistance, skips feature extraction, may shrink an
        // oversized face and run itself again, and shifts the crop to fit instead of rejecting a
        // face near the edge.
        if (photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        final int minWidth = 480;
        // The minimum height is 640 - maxHeadTopDistance here, e.g. 540 for 100, rather than the
        // fixedTopDistance-based value of the camera path.
        final int minHeight = 640 - config.maxHeadTopDistance;
        //样片尺寸过小
        if (width < minWidth || height < minHeight) {
            verifyResult.errorCode = ResultCode.SMALL_SIZE;
            verifyResult.errorMessage = String.format(Locale.US, "图片宽度不够:%d x %d，要求最小宽度:%d x %d.", width, height, minWidth, minHeight);
            return;
        }
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(width)
                .setHeight(height)
                .setMode(1)
                .setRotation(0)
                .build();
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        FaceDetectApi.Face face = faces[0];
        // Only the rectangle and attributes are fetched, which is all the checks below read.
        FaceDetectApi.getInstance().getRect(face, false);
        FaceDetectApi.getInstance().getAttribute(face);
        Rect faceRect = face.rect;

        /*检查图片清晰度*/
        if (config.checkClarity) {
            File rootDir = LocalFileManager.getInstance().getExternalFilesDir("xcz");
            File file = new File(rootDir, "tempXcz.jpg");
            try {
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();
                }
                saveTempImage(file, photo);
                double clarity = OpencvHelper.clarity(file, null, null);
                if (clarity < config.clarity) {
                    verifyResult.notEligibleMessages.add("图片质量不够");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*人脸偏大时先向量压缩，再用压缩后的图片重新检查*/
        if (width > 480 && faceRect.width() > config.maxFaceSize) {
            // An oversized face in a photo wider than 480 is handled before any attribute check by
            // shrinking a 15:20 crop and running this method again on it; the second pass
            // overwrites errorCode and errorMessage, adds to the same message list and replaces
            // src.
            vectorCompression(false, photo, faceRect, config, verifyResult);
            if (verifyResult.isEligible()) {
                // The chosen coefficient is at least 32, so the compressed image is at least 480 x
                // 640 and its scaled face width was in range, so the second pass normally reaches
                // the checks instead of compressing again.
                verifyAlbumBitmap(verifyResult.src, config, verifyResult);
            }
            // This return ends the first pass whatever happened, so the checks below run only on a
            // photo that did not need compressing.
            return;
        }

        /*检查五官清晰度*/
        if (config.checkBlurness) {
            if (face.blurness > config.blurness) {
                verifyResult.notEligibleMessages.add("五官清晰度不够");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查人脸大小*/
        if (config.checkFaceSize) {
            int faceSize = faceRect.width();
            if (faceSize < config.minFaceSize) {
                verifyResult.notEligibleMessages.add("人脸偏小");
            } else if (faceSize > config.maxFaceSize) {
                verifyResult.notEligibleMessages.add("人脸偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查俯仰角*/
        if (config.checkPitch) {
            if (face.pitch < config.minPitch) {
                // The album wording names the pose rather than a correction: pitch below minPitch
                // is reported as the head raised too far.
                verifyResult.notEligibleMessages.add("仰头角度偏大");
            } else if (face.pitch > config.maxPitch) {
                verifyResult.notEligibleMessages.add("低头角度偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查横滚角*/
        if (config.checkRoll) {
            if (face.roll < config.minRoll) {
                verifyResult.notEligibleMessages.add("向左偏头角度偏大");
            } else if (face.roll > config.maxRoll) {
                verifyResult.notEligibleMessages.add("向右偏头角度偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查偏航角*/
        if (config.checkYaw) {
            if (face.yaw < config.minYaw) {
                verifyResult.notEligibleMessages.add("向右侧脸角度偏大");
            } else if (face.yaw > config.maxYaw) {
                verifyResult.notEligibleMessages.add("向左侧脸角度偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查脸部是否居中*/
        if (config.checkFaceXDeviation) {
            int frameCenterX = width / 2;
            int faceRectCenter = faceRect.centerX();
            if (faceRectCenter < frameCenterX - config.faceHorizontalDeviation) {
                verifyResult.notEligibleMessages.add("人脸水平偏左");
            } else if (faceRectCenter > frameCenterX + config.faceHorizontalDeviation) {
                verifyResult.notEligibleMessages.add("人脸水平偏右");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查眼睛*/
        if (config.checkEye) {
            //左眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.leftEyeType)) {
                verifyResult.notEligibleMessages.add("左眼-" + FaceDetectUtils.getEyeStatus(face.leftEyeType));
            }
            //右眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.rightEyeType)) {
                verifyResult.notEligibleMessages.add("右眼-" + FaceDetectUtils.getEyeStatus(face.rightEyeType));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查是否正视前方*/
        if (config.checkEyeLight) {
            GazeInfo leftGaze = null;
            GazeInfo rightGaze = null;
            if (face.gazeResult != null) {
                leftGaze = face.gazeResult.getLeftEyeGaze();
            }
            if (face.gazeResult != null) {
                rightGaze = face.gazeResult.getRightEyeGaze();
            }
            if (leftGaze != null && rightGaze != null) {
                boolean leftCx = leftGaze.getCenterX() >= config.minCenterXY && leftGaze.getCenterX() <= config.maxCenterXY;
                boolean leftCy = leftGaze.getCenterY() >= config.minCenterXY && leftGaze.getCenterY() <= config.maxCenterXY;
                boolean rightCx = rightGaze.getCenterX() >= config.minCenterXY && rightGaze.getCenterX() <= config.maxCenterXY;
                boolean rightCy = rightGaze.getCenterY() >= config.minCenterXY && rightGaze.getCenterY() <= config.maxCenterXY;
                boolean leftVx = leftGaze.getVectorX() >= config.minVectorXY && leftGaze.getVectorX() <= config.maxVectorXY;
                boolean leftVy = leftGaze.getVectorY() >= config.minVectorXY && leftGaze.getVectorY() <= config.maxVectorXY;
                boolean rightVx = rightGaze.getVectorX() >= config.minVectorXY && rightGaze.getVectorX() <= config.maxVectorXY;
                boolean rightVy = rightGaze.getVectorY() >= config.minVectorXY && rightGaze.getVectorY() <= config.maxVectorXY;
                boolean leftVz = leftGaze.getVectorZ() >= config.minVectorZ;
                boolean rightVz = rightGaze.getVectorZ() >= config.minVectorZ;
                boolean leftWh = leftGaze.getHwRatio() >= config.minHWRatio;
                boolean rightWh = rightGaze.getHwRatio() >= config.minHWRatio;
                boolean lookMiddle = leftCx && leftCy && rightCx && rightCy && leftVx && leftVy && rightVx && rightVy && leftVz && rightVz && leftWh && rightWh;
                if (!lookMiddle) {
                    verifyResult.notEligibleMessages.add("未正视前方");
                }
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查嘴巴*/
        if (config.checkMouth) {
            if (!checkMouth(config.enableWearMask, config.enableOpenMouth, face.mouthType)) {
                verifyResult.notEligibleMessages.add("•" + FaceDetectUtils.getMouthStatus(face.mouthType));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*检查鼻子、脸、下巴是否被遮挡*/
        if (face.nose_score > 0.5) {
            // Same fixed 0.5 occlusion threshold as the camera path, with all four parts tested
            // together.
            verifyResult.notEligibleMessages.add("鼻子被遮挡");
        }
        if (face.left_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("左脸被遮挡");
        }
        if (face.right_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("右脸被遮挡");
        }
        if (face.chin_score > 0.5) {
            verifyResult.notEligibleMessages.add("下巴被遮挡");
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*人体抠图*/
        float[] bodySegmentMask = extraBodySegmentBytes(image);
        // Mask and body rectangle are in the photo's own coordinates; a null rectangle gives a
        // width hint here instead of the background hint used for camera frames.
        Rect bodySegmentRect = getBodySegmentArea(bodySegmentMask, width, height);
        if (bodySegmentRect == null) {
            verifyResult.notEligibleMessages.add("人体宽度不够，请重试");
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        int bodySegmentTop = bodySegmentRect.top;

        //头发厚度
        if (config.checkHairHeight) {
            int hairHeight = (faceRect.top - bodySegmentTop);
            if (hairHeight > config.maxHairHeight) {
                verifyResult.notEligibleMessages.add("头发偏厚");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        //头顶上边距
        if (config.checkHeadTopDistance) {
            // Same head-top rules as the camera path, but the fallback compares with this method's
            // minHeight derived from maxHeadTopDistance.
            if (bodySegmentTop < config.minHeadTopDistance) {
                verifyResult.notEligibleMessages.add("头顶上边距偏小");
            } else if (bodySegmentTop > config.maxHeadTopDistance) {
                verifyResult.notEligibleMessages.add("头顶上边距偏大");
            }
        } else {
            //头顶上边距最小值10px
            if (bodySegmentTop < 10) {
                verifyResult.notEligibleMessages.add("头顶上边距偏小");
            } else if (height - bodySegmentTop < minHeight) {
                verifyResult.notEligibleMessages.add("头顶上边距偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        /*替换指定颜色*/
        int bodySegmentColor = Color.parseColor(config.backgroundColor);
        Bitmap clearBackgroundBitmap = SegResultHandleUtils.setBitmapAlpha(photo, bodySegmentMask, false, false);
        clearBackgroundBitmap = ConUtils.getImage(bodySegmentColor, photo.getWidth(), photo.getHeight(), clearBackgroundBitmap);

        /*以人脸为中心计算 480 宽的裁剪区域*/
        int faceRectCenterX = faceRect.centerX();
        Rect cutRect = new Rect();
        cutRect.top = bodySegmentTop;
        // The crop height is 640 - fixedTopDistance, cut short if fewer rows remain below the body
        // top, so fixedTopDistance 40, height 900 and top 100 give 600 rows.
        int cutHeight = 640 - config.fixedTopDistance;
        int bodyHeight = height - bodySegmentTop;
        cutRect.bottom = Math.min(cutHeight, bodyHeight) + bodySegmentTop;
        cutRect.left = faceRectCenterX - 240;
        cutRect.right = faceRectCenterX + 240;
        // The crop may start up to faceHorizontalDeviation pixels left of the photo and is then
        // moved right to 0; face centre 200 with deviation 50 gives -40, accepted and shifted to
        // 0..480, while centre 180 gives -60 and fails.
        if (cutRect.left < -config.faceHorizontalDeviation) {
            verifyResult.notEligibleMessages.add("人脸水平偏左");
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        if (cutRect.left < 0) {
            // When the crop is moved to x 0, faceRect needs no shift because photo and crop then
            // share x = 0; otherwise faceRect moves by -left.
            cutRect.offset(Math.abs(cutRect.left), 0);
        } else {
            faceRect.offset(-cutRect.left, 0);
        }
        // The right edge gets the same allowance, so width 600 and deviation 50 reject a crop
        // ending past 650.
        if (cutRect.right > config.faceHorizontalDeviation + width) {
            verifyResult.notEligibleMessages.add("人脸水平偏右");
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        // Moving the crop left by the overflow raises the face's x inside it by the same amount:
        // width 600 and centre 400 give 160..640, moved 40 left to 120..600, while faceRect,
        // already shifted by -160, gains 40 for a net -120.
        if (cutRect.right > width) {
            faceRect.offset(cutRect.right - width, 0);
            cutRect.offset(width - cutRect.right, 0);
        }
        // As in verifyCameraBitmap, faceRect now holds the face in the coordinates of the final
        // 480 x 640 canvas, where the crop is drawn fixedTopDistance rows down.
        faceRect.offset(0, config.fixedTopDistance - bodySegmentTop);
        // cutLeft is read after the shifts, so the body-width scan reads the mask at the crop's
        // final edges.
        int cutLeft = cutRect.left;
        // Both crops use cutRect in photo coordinates; its bottom cannot pass the photo because
        // the height was limited to the rows below the body top, and the size check keeps the
        // photo at least 480 wide.
        Bitmap processColorPhoto = Bitmap.createBitmap(photo, cutRect.left, cutRect.top, cutRect.width(), cutRect.height());
        Bitmap processDecodeColorPhoto = Bitmap.createBitmap(clearBackgroundBitmap, cutRect.left, cutRect.top, cutRect.width(), cutRect.height());

        /*检查裁剪区域左右边界是否都有人体抠像*/
        if (config.checkBodyWidth) {
            final int cutRight = cutLeft + 480 - 1;
            // Same edge scan as the camera path, but maxCheckLine uses this method's minHeight, so
            // the scanned depth follows maxHeadTopDistance.
            int maxCheckLine = Math.min(minHeight + bodySegmentTop, height);
            boolean leftState = false;
            boolean rightState = false;
            int tempY;
            for (int y = bodySegmentTop; y < maxCheckLine; y++) {
                tempY = y * width;
                if (ConUtils.validPoint(bodySegmentMask[tempY + cutLeft])) {
                    leftState = true;
                }
                if (ConUtils.validPoint(bodySegmentMask[tempY + cutRight])) {
                    rightState = true;
                }
            }
            if (!leftState || !rightState) {
                verifyResult.notEligibleMessages.add("人体宽度不够");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }
        // src is now the colour crop, replacing the input photo or the compressed one from a first
        // pass.
        verifyResult.src = processColorPhoto;

        /*人脸光线检测*/
        if (config.checkBright) {
            // Same three-part brightness test as the camera path, with messages that leave out the
            // correction hint.
            Bitmap finalFaceEstimateTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
            double brightness = OpencvHelper.getBitmapBright(finalFaceEstimateTarget);
            int halfWidth = faceRect.width() / 2;
            Bitmap leftTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left, faceRect.top, halfWidth, faceRect.height());
            double leftBright = OpencvHelper.getBitmapBright(leftTarget);
            Bitmap rightTarget = Bitmap.createBitmap(processColorPhoto, faceRect.left + halfWidth, faceRect.top, halfWidth, faceRect.height());
            double rightBright = OpencvHelper.getBitmapBright(rightTarget);
            if (brightness < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "脸部光线偏暗(%s)", format.format(brightness)));
            } else if (leftBright < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "左脸光线偏暗(%s)", format.format(leftBright)));
            } else if (rightBright < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add(String.format(Locale.US, "右脸光线偏暗(%s)", format.format(rightBright)));
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        //合格证件照，尺寸固定为 480 x 640
        Bitmap finalStandardTarget = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        //合成结果
        Canvas canvas = new Canvas(finalStandardTarget);
        canvas.drawColor(bodySegmentColor);
        canvas.drawBitmap(processDecodeColorPhoto, 0, config.fixedTopDistance, null);

        // The dirty and shoulder checks below match the camera path, with faceRect already in
        // canvas coordinates from the shifts above.
        if (config.checkDirty) {
            //脏图检查，是检查人脸左右两边是否有其他物体存在
            int sideMargin = faceRect.width() / 5;
            Rect faceZone = new Rect(faceRect);
            faceZone.left -= sideMargin;
            faceZone.right += sideMargin;
            faceZone.top = bodySegmentTop;
            int leftTempDirty = 0;
            for (int left = 0; left < faceZone.left; left++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    if (finalStandardTarget.getPixel(left, y) != bodySegmentColor) {
                        leftTempDirty = leftTempDirty + 1;
                    }
                }
            }
            int rightTempDirty = 0;
            for (int right = faceZone.right; right < 480; right++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    if (finalStandardTarget.getPixel(right, y) != bodySegmentColor) {
                        rightTempDirty = rightTempDirty + 1;
                    }
                }
            }
            boolean leftDirty = leftTempDirty >= (faceZone.left * faceZone.height() / 10);
            boolean rightDirty = rightTempDirty >= ((480 - faceZone.right) * faceZone.height() / 10);
            if (leftDirty || rightDirty) {
                verifyResult.notEligibleMessages.add("请选纯色背景或者把头发扎起");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        if (config.checkShoulder) {
            // 肩部是否等高
            Rect shoulderRect = new Rect();
            int centerLine = faceRect.centerX();
            int xSurplus = Math.min(480 - centerLine, centerLine);
            shoulderRect.set(centerLine - xSurplus, faceRect.bottom, xSurplus + centerLine, faceRect.bottom + faceRect.height() / 2);
            //左右无法匹配的点数量
            int wrongPix = 0;

            for (int y = shoulderRect.top; y < shoulderRect.bottom; y++) {
                int leftPointer = shoulderRect.left;
                int rightPointer = shoulderRect.right - 1;
                while (leftPointer < centerLine && rightPointer >= centerLine) {
                    boolean validLeftColor = isSimilarColor(finalStandardTarget.getPixel(leftPointer, y), bodySegmentColor, 16);
                    boolean validRightColor = isSimilarColor(finalStandardTarget.getPixel(rightPointer, y), bodySegmentColor, 16);
                    if (!validLeftColor && !validRightColor) {
                        //左右都不是背景色，结束本行并跳过下一行
                        y++;
                        break;
                    }
                    if (!validLeftColor || !validRightColor) {
                        //左右只有一侧是背景色时计数
                        wrongPix++;
                    }
                    leftPointer++;
                    rightPointer--;
                }
            }
            //左右无法匹配次数百分比
            float errorRatingPix = wrongPix * 1.0F / (shoulderRect.width() * shoulderRect.height());
            if (errorRatingPix > config.maxShoulderDiffRatio) {
                verifyResult.notEligibleMessages.add("请保持双肩平衡");
            }
        }

        if (verifyResult.isEligible()) {
            //证件照准备完毕
            verifyResult.target = finalStandardTarget;
        }
    }

    /**
     * 保存图片到指定文件路径
     *
     * @param file   文件路径
     * @param target 待保存图片
     */
    private static void saveTempImage(File file, Bitmap target) {
        // Writes a JPEG at quality 100 over the file's contents; an IOException is printed and not
        // passed on, so the caller goes on to read whatever the file then holds.
        try {
            FileOutputStream stream = new FileOutputStream(file);
            target.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查照片并生成标准证件照
     *
     * @param type         数据源类型
     * @param nv21Data     nv21 数据（nv21 数据格式）
     * @param width        nv21 数据宽度（nv21 数据格式）
     * @param height       nv21 数据高度（nv21 数据格式）
     * @param photo        待检测图片（bitmap 格式）
     * @param config       检测配置参数
     * @param transfer     nv21 转为 Bitmap 工具类
     * @param verifyResult 检测结果
     */
    @Deprecated
    public static void verifyPhotoToStandard(@DataSourceType String type, byte[] nv21Data, int width, int height, Bitmap photo, FaceParameterConfig config, NV212BitmapTransfer transfer, VerifyResult verifyResult) {
        // Only the arguments of the chosen type are checked; config and verifyResult are used
        // without checks.
        if (NV21.equals(type) && (nv21Data == null || width <= 0 || height <= 0 || transfer == null)) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        if (BITMAP.equals(type) && photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        final int minWidth = 480;
        final int minHeight = 640 - config.fixedTopDistance;
        // For a bitmap, width and height come from it and the width is trimmed to a multiple of
        // four as elsewhere; for NV21 the given dimensions are used as they are.
        if (BITMAP.equals(type)) {
            width = photo.getWidth();
            height = photo.getHeight();
            //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
            int offset = (width % 4);
            if (offset > 0) {
                width = width - offset;
                photo = Bitmap.createBitmap(photo, offset / 2, 0, width, height);
            }
        }
        //样片尺寸过小
        if (width < minWidth || height < minHeight) {
            verifyResult.errorCode = ResultCode.SMALL_SIZE;
            verifyResult.errorMessage = String.format(Locale.US, "图片尺寸太小:%d x %d，要求最小尺寸:%d x %d.", width, height, minWidth, minHeight);
            return;
        }
        FacePPImage image = null;
        if (NV21.equals(type)) {
            image = new FacePPImage.Builder().setData(nv21Data)
                    .setWidth(width)
                    .setHeight(height)
                    .setMode(2)
                    .setRotation(0)
                    .build();
        } else if (BITMAP.equals(type)) {
            image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                    .setWidth(width)
                    .setHeight(height)
                    .setMode(1)
                    .setRotation(0)
                    .build();
        }
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        FaceDetectApi.Face face = faces[0];
        //获取人脸属性等附加信息，这些附加信息如果不获取，FaceDetectApi.getInstance().detectFace()不会返回
        FaceDetectApi.getInstance().getRect(face, false);
        FaceDetectApi.getInstance().getExtractFeature(face);
        FaceDetectApi.getInstance().getAttribute(face);

        Rect faceRect = face.rect;

        /*检查五官清晰度*/
        if (config.checkBlurness) {
            // Unlike the camera and album paths, the attribute checks from here to the head-top
            // stage all run and add their messages together; the first early return comes only
            // after the head-top check.
            if (face.blurness > config.blurness) {
                verifyResult.notEligibleMessages.add("•五官清晰度不够");
            }
        }

        /*检查人脸大小*/
        if (config.checkFaceSize) {
            // Face size is the larger side here, so a 220 x 260 box counts as 260.
            int faceSize = Math.max(faceRect.width(), faceRect.height());
            if (faceSize < config.minFaceSize) {
                verifyResult.notEligibleMessages.add("•人脸偏小");
            } else if (faceSize > config.maxFaceSize) {
                verifyResult.notEligibleMessages.add("•人脸偏大");
            }
        }

        /*检查俯仰角*/
        if (config.checkPitch) {
            if (face.pitch < config.minPitch) {
                verifyResult.notEligibleMessages.add("•仰头");
            } else if (face.pitch > config.maxPitch) {
                verifyResult.notEligibleMessages.add("•低头");
            }
        }

        /*检查横滚角*/
        if (config.checkRoll) {
            if (face.roll < config.minRoll) {
                verifyResult.notEligibleMessages.add("•左偏头");
            } else if (face.roll > config.maxRoll) {
                verifyResult.notEligibleMessages.add("•右偏头");
            }
        }

        /*检查偏航角*/
        if (config.checkYaw) {
            if (face.yaw < config.minYaw) {
                verifyResult.notEligibleMessages.add("•右侧脸");
            } else if (face.yaw > config.maxYaw) {
                verifyResult.notEligibleMessages.add("•左侧脸");
            }
        }

        /*检查人脸是否居中*/
        if (config.checkFaceXDeviation) {
            int faceRectCenter = faceRect.centerX();
            if (faceRectCenter < width / 2 - config.faceHorizontalDeviation) {
                verifyResult.notEligibleMessages.add("•人脸水平偏左");
            } else if (faceRectCenter > width / 2 + config.faceHorizontalDeviation) {
                verifyResult.notEligibleMessages.add("•人脸水平偏右");
            }
        }

        /*检查眼睛*/
        if (config.checkEye) {
            //左眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.leftEyeType)) {
                verifyResult.notEligibleMessages.add("•左眼-" + FaceDetectUtils.getEyeStatus(face.leftEyeType));
            }
            //右眼
            if (!checkEye(config.enableCloseEye, config.enableWearGlasses, face.rightEyeType)) {
                verifyResult.notEligibleMessages.add("•右眼-" + FaceDetectUtils.getEyeStatus(face.rightEyeType));
            }
        }

        /*检查是否正视前方*/
        if (config.checkEyeLight) {
            GazeInfo leftGaze = null;
            GazeInfo rightGaze = null;
            if (face.gazeResult != null) {
                leftGaze = face.gazeResult.getLeftEyeGaze();
            }
            if (face.gazeResult != null) {
                rightGaze = face.gazeResult.getRightEyeGaze();
            }
            if (leftGaze != null && rightGaze != null) {
                boolean leftCx = leftGaze.getCenterX() >= config.minCenterXY && leftGaze.getCenterX() <= config.maxCenterXY;
                boolean leftCy = leftGaze.getCenterY() >= config.minCenterXY && leftGaze.getCenterY() <= config.maxCenterXY;
                boolean rightCx = rightGaze.getCenterX() >= config.minCenterXY && rightGaze.getCenterX() <= config.maxCenterXY;
                boolean rightCy = rightGaze.getCenterY() >= config.minCenterXY && rightGaze.getCenterY() <= config.maxCenterXY;
                boolean leftVx = leftGaze.getVectorX() >= config.minVectorXY && leftGaze.getVectorX() <= config.maxVectorXY;
                boolean leftVy = leftGaze.getVectorY() >= config.minVectorXY && leftGaze.getVectorY() <= config.maxVectorXY;
                boolean rightVx = rightGaze.getVectorX() >= config.minVectorXY && rightGaze.getVectorX() <= config.maxVectorXY;
                boolean rightVy = rightGaze.getVectorY() >= config.minVectorXY && rightGaze.getVectorY() <= config.maxVectorXY;
                boolean leftVz = leftGaze.getVectorZ() >= config.minVectorZ;
                boolean rightVz = rightGaze.getVectorZ() >= config.minVectorZ;
                boolean leftWh = leftGaze.getHwRatio() >= config.minHWRatio;
                boolean rightWh = rightGaze.getHwRatio() >= config.minHWRatio;
                boolean lookMiddle = leftCx && leftCy && rightCx && rightCy && leftVx && leftVy && rightVx && rightVy && leftVz && rightVz && leftWh && rightWh;
                if (!lookMiddle) {
                    verifyResult.notEligibleMessages.add("•未正视前方");
                }
            }
        }

        /*检查嘴巴*/
        if (config.checkMouth) {
            //嘴巴
            if (!checkMouth(config.enableWearMask, config.enableOpenMouth, face.mouthType)) {
                verifyResult.notEligibleMessages.add("•" + FaceDetectUtils.getMouthStatus(face.mouthType));
            }
        }

        /*检查鼻子、脸、下巴是否被遮挡*/
        if (face.nose_score > 0.5) {
            verifyResult.notEligibleMessages.add("•鼻子被遮挡");
        }
        if (face.left_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("•左脸被遮挡");
        }
        if (face.right_face_score > 0.5) {
            verifyResult.notEligibleMessages.add("•右脸被遮挡");
        }
        if (face.chin_score > 0.5) {
            verifyResult.notEligibleMessages.add("•下巴被遮挡");
        }

        if (NV21.equals(type)) {
            // The NV21 frame is converted only now, after the face checks; segmentation still runs
            // on image, and the bitmap is needed only for masking, cropping and measuring.
            photo = transfer.transfer(nv21Data, width, height);
        }

        float[] bodySegmentMask = extraBodySegmentBytes(image);
        // getBodySegmentTop looks only at the top quarter of rows and returns height when no body
        // is found there; with height 1440 the fallback head-top rule then sees 0 rows below and
        // reports the top as too large.
        int bodySegmentTop = getBodySegmentTop(bodySegmentMask, width, height);

        /*检查头顶到人体肩部之间的距离，这个距离不合格，样片也不合格*/
        //头发厚度
        if (config.checkHairHeight) {
            int hairHeight = (faceRect.top - bodySegmentTop);
            if (hairHeight > config.maxHairHeight) {
                verifyResult.notEligibleMessages.add("•头发偏厚");
            }
        }
        //头顶上边距
        if (config.checkHeadTopDistance) {
            if (bodySegmentTop < config.minHeadTopDistance) {
                //头顶离上边距太小
                verifyResult.notEligibleMessages.add("•头顶上边距偏小");
            } else if (bodySegmentTop > config.maxHeadTopDistance) {
                //头顶离上边距太大
                verifyResult.notEligibleMessages.add("•头顶上边距偏大");
            }
        } else {
            //头顶上边距最小值10px
            if (bodySegmentTop < 10) {
                //头顶离上边距太小
                verifyResult.notEligibleMessages.add("•头顶上边距偏小");
            } else if (height - bodySegmentTop < minHeight) {
                //头顶离上边距太大
                verifyResult.notEligibleMessages.add("•头顶上边距偏大");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        int bodySegmentColor = Color.parseColor(config.backgroundColor);
        Bitmap decodePhoto = SegResultHandleUtils.setBitmapAlpha(photo, bodySegmentMask, false, false);
        decodePhoto = ConUtils.getImage(bodySegmentColor, photo.getWidth(), photo.getHeight(), decodePhoto);
        //图片尺寸大于要求尺寸时需要裁剪
        if (width > 480 || height > 640) {
            //人脸中心距左/右不能太偏
            int cutLeft = faceRect.centerX() - 240;
            // Same centred 480-wide crop as verifyCameraBitmap with no shifting, so face centre
            // 200 gives -40 and fails.
            if (cutLeft < 0) {
                //太偏左边
                verifyResult.notEligibleMessages.add("•人脸水平偏左");
            } else if (cutLeft + 480 > width) {
                //太偏右边
                verifyResult.notEligibleMessages.add("•人脸水平偏右");
            }
            if (!verifyResult.isEligible()) {
                return;
            }
            //裁剪
            int cutHeight = Math.min(minHeight, height - bodySegmentTop);
            // photo is reassigned to the crop, so src, the clarity check and the brightness crops
            // below use the cropped image; in the else branch photo stays the full bitmap.
            photo = Bitmap.createBitmap(photo, cutLeft, bodySegmentTop, 480, cutHeight);
            decodePhoto = Bitmap.createBitmap(decodePhoto, cutLeft, bodySegmentTop, 480, cutHeight);
            faceRect.offset(-(cutLeft), (-bodySegmentTop + config.fixedTopDistance));
        } else {
            //尺寸合格直接裁下半身
            decodePhoto = Bitmap.createBitmap(decodePhoto, 0, bodySegmentTop, 480, height - bodySegmentTop);
            faceRect.offset(0, (-bodySegmentTop + config.fixedTopDistance));
        }
        verifyResult.src = photo;

        /*检查图片清晰度*/
        if (config.checkClarity) {
            // Clarity is measured here after cropping, on the cropped photo, whereas the camera
            // and album paths measure the whole input first.
            File rootDir = LocalFileManager.getInstance().getExternalFilesDir("xcz");
            File file = new File(rootDir, "tempXcz.jpg");
            try {
                if (!file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();
                }
                saveTempImage(file, photo);
                double clarity = OpencvHelper.clarity(file, null, null);
                if (clarity < config.clarity) {
                    verifyResult.notEligibleMessages.add("•清晰度偏低");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*人脸光线检测*/
        if (config.checkBright) {
            // Brightness messages show the raw double instead of the shared format, and the halves
            // are tested only when the whole face passes, so both halves can be reported together.
            Bitmap finalFaceEstimateTarget = Bitmap.createBitmap(photo, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
            double brightness = OpencvHelper.getBitmapBright(finalFaceEstimateTarget);
            if (brightness < config.minFaceBrightThreshold) {
                verifyResult.notEligibleMessages.add("•光线偏暗:" + brightness);
            } else {
                Bitmap leftTarget = Bitmap.createBitmap(photo, faceRect.left, faceRect.top, faceRect.width() / 2, faceRect.height());
                double leftBright = OpencvHelper.getBitmapBright(leftTarget);
                if (leftBright < config.minFaceBrightThreshold) {
                    verifyResult.notEligibleMessages.add("•左脸光线偏暗:" + leftBright);
                }
                Bitmap rightTarget = Bitmap.createBitmap(photo, faceRect.left + (faceRect.width() / 2), faceRect.top, faceRect.width() / 2, faceRect.height());
                double rightBright = OpencvHelper.getBitmapBright(rightTarget);
                if (rightBright < config.minFaceBrightThreshold) {
                    verifyResult.notEligibleMessages.add("•右脸光线偏暗:" + rightBright);
                }
            }

        }

        if (!verifyResult.isEligible()) {
            return;
        }

        //合格证件照，尺寸固定为 480 x 640
        Bitmap finalStandardTarget = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);

        //合成结果
        Canvas canvas = new Canvas(finalStandardTarget);
        canvas.drawColor(bodySegmentColor);
        canvas.drawBitmap(decodePhoto, 0, config.fixedTopDistance, null);

        if (config.checkDirty) {
            //脏图检查
            //人脸两边扩展的宽度
            int sideMargin = faceRect.width() / 5;
            Rect faceZone = new Rect(faceRect);
            faceZone.left -= sideMargin;
            faceZone.right += sideMargin;
            faceZone.top = bodySegmentTop;
            int leftTempDirty = 0;
            for (int left = 0; left < faceZone.left; left++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    if (finalStandardTarget.getPixel(left, y) != bodySegmentColor) {
                        leftTempDirty = leftTempDirty + 1;
                    }
                }
            }
            int rightTempDirty = 0;
            for (int right = faceZone.right; right < 480; right++) {
                for (int y = faceZone.top; y < faceZone.bottom; y++) {
                    if (finalStandardTarget.getPixel(right, y) != bodySegmentColor) {
                        rightTempDirty = rightTempDirty + 1;
                    }
                }
            }
            // Each dirty side adds its own message, so a photo dirty on both sides gets the same
            // text twice.
            if (leftTempDirty >= (faceZone.left * faceZone.height() / 10)) {
                verifyResult.notEligibleMessages.add("•请选纯色背景或者把头发扎起");
            }
            if (rightTempDirty >= ((480 - faceZone.right) * faceZone.height() / 10)) {
                verifyResult.notEligibleMessages.add("•请选纯色背景或者把头发扎起");
            }
        }
        if (!verifyResult.isEligible()) {
            return;
        }

        if (config.checkShoulder) {
            // 肩部是否等高
            Rect shoulderRect = new Rect();
            int centerLine = faceRect.centerX();
            int xSurplus = Math.min(480 - centerLine, centerLine);
            shoulderRect.set(centerLine - xSurplus, faceRect.bottom, xSurplus + centerLine, faceRect.bottom + faceRect.height() / 2);
            //左右无法匹配的点数量
            int wrongPix = 0;

            for (int y = shoulderRect.top; y < shoulderRect.bottom; y++) {
                int leftPointer = shoulderRect.left;
                int rightPointer = shoulderRect.right - 1;
                while (leftPointer < centerLine && rightPointer >= centerLine) {
                    boolean validLeftColor = isSimilarColor(finalStandardTarget.getPixel(leftPointer, y), bodySegmentColor, 16);
                    boolean validRightColor = isSimilarColor(finalStandardTarget.getPixel(rightPointer, y), bodySegmentColor, 16);
                    if (!validLeftColor && !validRightColor) {
                        //左右都不是背景色，结束本行并跳过下一行
                        y++;
                        break;
                    }
                    if (!validLeftColor || !validRightColor) {
                        //左右只有一侧是背景色时计数
                        wrongPix++;
                    }
                    leftPointer++;
                    rightPointer--;
                }
            }
            //左右无法匹配次数百分比
            float errorRatingPix = wrongPix * 1.0F / (shoulderRect.width() * shoulderRect.height());
            //肩部不等高的大概率是人物侧身了
            if (errorRatingPix > config.maxShoulderDiffRatio) {
                verifyResult.notEligibleMessages.add("•请保持双肩平衡");
            }
        }

        if (verifyResult.isEligible()) {
            //证件照准备完毕
            verifyResult.target = finalStandardTarget;
        }
    }

    /**
     * 相片预处理
     *
     * @param type         数据源类型
     * @param nv21Data     nv21 数据（nv21 数据格式）
     * @param width        nv21 数据宽度（nv21 数据格式）
     * @param height       nv21 数据高度（nv21 数据格式）
     * @param photo        预检测图片（bitmap 格式）
     * @param config       预检测配置参数
     * @param transfer     nv21 转为 Bitmap 工具类
     * @param verifyResult 预检测结果
     */
    @Deprecated
    public static void preVerifyPhotoToStandard(@DataSourceType String type, byte[] nv21Data, int width, int height, Bitmap photo, FaceParameterConfig config, NV212BitmapTransfer transfer, VerifyResult verifyResult) {
        // Deprecated pre-check that only sizes the input: it rejects too-small faces, crops and
        // shrinks oversized ones inline instead of through vectorCompression, and otherwise passes
        // the image through as src, with no attribute or segmentation checks.
        if (NV21.equals(type) && (nv21Data == null || width <= 0 || height <= 0 || transfer == null)) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        if (BITMAP.equals(type) && photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        final int minWidth = 480;
        final int minHeight = 640 - config.fixedTopDistance;
        // Bitmap widths are not trimmed to a multiple of four here, unlike verifyPhotoToStandard.
        if (BITMAP.equals(type)) {
            width = photo.getWidth();
            height = photo.getHeight();
        }
        //样片尺寸过小
        if (width < minWidth || height < minHeight) {
            verifyResult.errorCode = ResultCode.SMALL_SIZE;
            verifyResult.errorMessage = String.format(Locale.US, "图片尺寸太小:%d x %d，要求最小尺寸:%d x %d.", width, height, minWidth, minHeight);
            return;
        }
        FacePPImage image = null;
        if (NV21.equals(type)) {
            image = new FacePPImage.Builder().setData(nv21Data)
                    .setWidth(width)
                    .setHeight(height)
                    .setMode(2)
                    .setRotation(0)
                    .build();
        } else if (BITMAP.equals(type)) {
            image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                    .setWidth(width)
                    .setHeight(height)
                    .setMode(1)
                    .setRotation(0)
                    .build();
        }
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        FaceDetectApi.Face face = faces[0];
        FaceDetectApi.getInstance().getRect(face, false);
        Rect faceRect = face.rect;
        int faceSize = faceRect.width();

        /*检查人脸大小*/
        if (config.checkFaceSize) {
            if (faceSize < config.minFaceSize) {
                verifyResult.notEligibleMessages.add("•请靠近一点摄像头");
                // This returns with errorCode SUCCESS, this single hint, and src not set.
                return;
            }
        }

        // NV21 is converted after the small-face test, so frames rejected there never reach
        // transfer.
        if (NV21.equals(type)) {
            photo = transfer.transfer(nv21Data, width, height);
        }

        /*检查图片偏大情况*/
        if (faceSize > config.maxFaceSize) {
            //按 15:20 的比例计算最大系数
            int maxCoefficient = Math.min(width / 15, height / 20);
            // This is the same coefficient search as vectorCompression, but with no maxCoefficient <= 32
            // guard. For maxCoefficient 33 or less the loop does not run and validCoefficient stays -1.
            int validCoefficient = -1;
            for (int coefficient = maxCoefficient - 1; coefficient >= 32; coefficient--) {
                //压缩系数是否可用
                int scaledFaceSize = faceSize * coefficient / maxCoefficient;
                // With 1080 x 1440, maxCoefficient is 72, and a 500-wide face with limits 200..400
                // first fits at 57, since 500 * 57 / 72 = 395.
                if (scaledFaceSize >= config.minFaceSize && scaledFaceSize <= config.maxFaceSize) {
                    validCoefficient = coefficient;
                    break;
                }
            }
            // When no coefficient fits, neither src nor a message is set and the method returns
            // with errorCode SUCCESS, leaving src as it was.
            if (validCoefficient > 0) {
                // 裁切或压缩
                int cutWidth = 15 * maxCoefficient;
                int cutHeight = 20 * maxCoefficient;
                // The crop happens only when the image exceeds the 15:20 rectangle in some
                // direction; an image already exactly that size is kept whole.
                if (width > cutWidth || height > cutHeight) {
                    int cutLeft = Math.max(0, faceRect.centerX() - cutWidth / 2);
                    // cutLeft is clamped at 0 first and then pulled back to end at the right edge;
                    // cutWidth is 15 times at most width / 15, so it never exceeds width and the
                    // result stays inside the image.
                    cutLeft = cutLeft + cutWidth > width ? width - cutWidth : cutLeft;
                    //在人脸上方预留头发和顶部间距
                    int headCompensation = ((config.minHairHeight + config.maxHairHeight) / 2) * validCoefficient / 32;
                    // Head room uses the mean of minHairHeight and maxHairHeight and half of
                    // fixedTopDistance, both scaled by validCoefficient / 32; 40 and 64,
                    // fixedTopDistance 40 and coefficient 57 give 92 and 35, so the crop starts
                    // 127 rows above the face.
                    int offsetCorrect = config.fixedTopDistance / 2 * validCoefficient / 32;
                    int cutTop = faceRect.top - headCompensation - offsetCorrect;
                    cutTop = Math.max(cutTop + cutHeight > height ? height - cutHeight : cutTop, 0);
                    //创建裁切出来的小图片
                    photo = Bitmap.createBitmap(photo, cutLeft, cutTop, cutWidth, cutHeight);
                }
                // At coefficient 32 the crop is returned at its cropped size and the scaling step
                // is skipped.
                if (validCoefficient == 32) {
                    verifyResult.src = photo;
                    return;
                }
                //按压缩系数缩放至 15:20 比例
                int smallWidth = validCoefficient * 15;
                int smallHeight = validCoefficient * 20;
                // Other coefficients draw into a 15c x 20c bitmap, e.g. 855 x 1140 for 57; srcRect
                // covers all of photo because photo is cutWidth x cutHeight whether or not it was
                // cropped.
                Bitmap result = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Rect srcRect = new Rect(0, 0, cutWidth, cutHeight);
                Rect decRect = new Rect(0, 0, smallWidth, smallHeight);
                canvas.drawBitmap(photo, srcRect, decRect, null);
                verifyResult.src = result;
            }
            return;
        }
        // A face within maxFaceSize, or a too-small one when checkFaceSize is off, passes the
        // image straight through as src.
        verifyResult.src = photo;
    }

    //获取人体抠图抠出来的上边距
    private static int getBodySegmentTop(float[] bodySegmentMask, int width, int height) {
        // Scans column by column, stopping each column at its first body pixel and keeping the
        // smallest row, so the result is the highest body row in the top quarter or height when
        // none is there; height 1440 searches rows 0..359.
        int result = height;
        //只在图片上方四分之一区域内查找
        int maxCheckLine = height / 4;
        int tempWH;
        columns:
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < maxCheckLine; y++) {
                tempWH = y * width;
                if (ConUtils.validPoint(bodySegmentMask[tempWH + x])) {
                    result = Math.min(result, y);
                    // Moving to the next column after a hit is enough because lower rows in that
                    // column cannot give a smaller value.
                    continue columns;
                }
            }
        }
        return result;
    }

    /**
     * 判断两个颜色是否相似
     *
     * @param color1 颜色1
     * @param color2 颜色2
     * @param diff   允许的偏差量，用来控制范围宽窄。两个色值相减的绝对值如果都不大于偏差量，那么就认为两个颜色值非常接近，进而判定这两个颜色相似
     * @return true
     * 如果两个颜色相似，返回true；否则返回false
     */
    private static boolean isSimilarColor(int color1, int color2, int diff) {
        //获取第二个颜色的rgb值
        int red2 = Color.red(color2);
        // Alpha is ignored and each RGB channel is compared separately with an inclusive
        // tolerance: with diff 16, (255, 255, 255) and (240, 250, 255) match but (238, 255, 255)
        // does not.
        int green2 = Color.green(color2);
        int blue2 = Color.blue(color2);
        //获取第一个颜色的rgb值
        int red1 = Color.red(color1);
        int green1 = Color.green(color1);
        int blue1 = Color.blue(color1);
        //判断两个颜色的相似度
        return Math.abs(red2 - red1) <= diff && Math.abs(green2 - green1) <= diff && Math.abs(blue2 - blue1) <= diff;
    }

    /**
     * 抠图
     *
     * @param photo        待裁剪图片
     * @param verifyResult 裁剪结果
     */
    public static void cropBoySegment(Bitmap photo, VerifyResult verifyResult) {
        // Detects exactly one face as a gate, then crops the trimmed photo to the bounding box of
        // the segmented body; the face is not examined further.
        if (photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        if (offset > 0) {
            width = width - offset;
            photo = Bitmap.createBitmap(photo, offset / 2, 0, width, height);
        }
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(photo.getWidth())
                .setHeight(photo.getHeight())
                .setMode(1)
                .setRotation(0)
                .build();
        //相片只识别一个人脸即可
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        //人体抠像处理获取人体抠像的相关区域
        float[] bodySegmentMask = extraBodySegmentBytes(image);
        // width is the trimmed width, matching the mask built from the trimmed image, so the
        // rectangle fits photo for the crop below.
        Rect bodySegmentRect = getBodySegmentArea(bodySegmentMask, width, height);
        if (bodySegmentRect == null) {
            //人体抠图失败
            verifyResult.notEligibleMessages.add("•人体抠图失败");
        } else {
            //人体抠图成功
            verifyResult.target = Bitmap.createBitmap(photo, bodySegmentRect.left, bodySegmentRect.top, bodySegmentRect.width(), bodySegmentRect.height());
        }
    }

    /**
     * 装载人脸特征值，是人脸检测中的关键步骤
     *
     * @param photo        待装载图片
     * @param verifyResult 装载特征值结果
     */
    public static void loadFaceFeature(Bitmap photo, VerifyResult verifyResult) {
        // Finds exactly one face, fills its rect, feature and attributes through extraFaceAttr,
        // then hands the trimmed bitmap, a copy of the rect and the feature to verifyResult.
        if (photo == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        if (offset > 0) {
            photo = Bitmap.createBitmap(photo, offset / 2, 0, width - offset, height);
        }
        FacePPImage image = new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(photo))
                .setWidth(photo.getWidth())
                .setHeight(photo.getHeight())
                .setMode(1)
                .setRotation(0)
                .build();
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            verifyResult.errorCode = ResultCode.NO_FACE;
            verifyResult.errorMessage = "未检测到人脸";
            return;
        }
        if (faces.length > 1) {
            verifyResult.errorCode = ResultCode.MULTIPLE_FACES;
            verifyResult.errorMessage = "检测到多人脸";
            return;
        }
        verifyResult.errorCode = ResultCode.SUCCESS;
        verifyResult.errorMessage = "检测到人脸";
        //获取人脸属性等附加信息，这些附加信息如果不获取，FaceDetectApi.getInstance().detectFace()不会返回
        extraFaceAttr(faces[0]);
        //人脸特征值装载成功
        verifyResult.src = photo;
        verifyResult.attrs = new FaceAttrs();
        // The rect is copied, so later changes to the face's Rect do not reach attrs, while the
        // feature array is assigned by reference.
        verifyResult.attrs.rect = new Rect(faces[0].rect);
        verifyResult.attrs.feature = faces[0].feature;
    }

    /**
     * 人脸比对（bitmap 与 bitmap）
     *
     * @param photo1        待比对图片（bitmap）1
     * @param photo2        待比对图片（bitmap）2
     * @param compareResult 比对结果
     */
    public static void faceBitmapCompare(Bitmap photo1, Bitmap photo2, CompareResult compareResult) {
        // Each bitmap goes through bitmapToPPImage with bgr and must yield exactly one face;
        // photo2 is not processed when photo1 fails, and the message names the image that failed.
        if (photo1 == null || photo2 == null) {
            throw new IllegalArgumentException("Invalid parameters.");
        }

        //图片1
        FacePPImage image1 = bitmapToPPImage(photo1, "bgr");
        FaceDetectApi.Face[] faces1 = FaceDetectApi.getInstance().detectFace(image1);
        if (faces1 == null || faces1.length == 0) {
            compareResult.errorCode = ResultCode.NO_FACE;
            compareResult.errorMessage = "图片1：未检测到人脸";
        } else if (faces1.length > 1) {
            compareResult.errorCode = ResultCode.MULTIPLE_FACES;
            compareResult.errorMessage = "图片1：检测到多人脸";
        } else {
            compareResult.errorCode = ResultCode.SUCCESS;
            extraFaceAttr(faces1[0]);
        }
        if (!compareResult.isSuccess()) {
            return;
        }

        //图片2
        FacePPImage image2 = bitmapToPPImage(photo2, "bgr");
        FaceDetectApi.Face[] faces2 = FaceDetectApi.getInstance().detectFace(image2);
        if (faces2 == null || faces2.length == 0) {
            compareResult.errorCode = ResultCode.NO_FACE;
            compareResult.errorMessage = "图片2：未检测到人脸";
        } else if (faces2.length > 1) {
            compareResult.errorCode = ResultCode.MULTIPLE_FACES;
            compareResult.errorMessage = "图片2：检测到多人脸";
        } else {
            compareResult.errorCode = ResultCode.SUCCESS;
            extraFaceAttr(faces2[0]);
        }
        if (!compareResult.isSuccess()) {
            return;
        }
        // Negative similarity is raised to 0 before storing; the message formats it with exactly
        // two decimals in the default locale, so 87.456 shows as 87.46 before the percent label.
        double similar = FaceDetectApi.getInstance().faceCompare(faces1[0], faces2[0]);
        similar = Math.max(0.0, similar);
        compareResult.similar = similar;
        DecimalFormat percentFormat = new DecimalFormat();
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        compareResult.errorMessage = percentFormat.format(similar) + "%相似度";
    }

    /**
     * 人脸比对（feature 与 feature）
     *
     * @param feature1      人脸特征值1
     * @param feature2      人脸特征值2
     * @param compareResult 比对结果
     */
    public static void faceFeatureCompare(String feature1, String feature2, CompareResult compareResult) {
        // Compares two stored features with no detection: each string is converted by
        // ByteUtils.hexString2Bytes and placed on an otherwise empty Face, so only the feature
        // takes part in faceCompare.
        if (TextUtils.isEmpty(feature1) || TextUtils.isEmpty(feature2)) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        FaceDetectApi.Face face1 = new FaceDetectApi.Face();
        face1.feature = ByteUtils.hexString2Bytes(feature1);
        FaceDetectApi.Face face2 = new FaceDetectApi.Face();
        face2.feature = ByteUtils.hexString2Bytes(feature2);
        double similar = FaceDetectApi.getInstance().faceCompare(face1, face2);
        similar = Math.max(0.0, similar);
        compareResult.similar = similar;
        DecimalFormat percentFormat = new DecimalFormat();
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        compareResult.errorMessage = percentFormat.format(similar) + "%相似度";
    }

    /**
     * 人脸比对（bitmap 与 feature）
     *
     * @param photo         待比对图片（bitmap）
     * @param feature       人脸特征值
     * @param compareResult 比对结果
     */
    public static void faceBFCompare(Bitmap photo, String feature, CompareResult compareResult) {
        // The photo's single detected face, filled by extraFaceAttr, is compared with a Face
        // carrying only the converted feature, passed in that order.
        if (photo == null || TextUtils.isEmpty(feature)) {
            throw new IllegalArgumentException("Invalid parameters.");
        }
        FacePPImage image = bitmapToPPImage(photo, "bgr");
        FaceDetectApi.Face[] faces = FaceDetectApi.getInstance().detectFace(image);
        if (faces == null || faces.length == 0) {
            compareResult.errorCode = ResultCode.NO_FACE;
            compareResult.errorMessage = "未检测到人脸";
        } else if (faces.length > 1) {
            compareResult.errorCode = ResultCode.MULTIPLE_FACES;
            compareResult.errorMessage = "检测到多人脸";
        } else {
            compareResult.errorCode = ResultCode.SUCCESS;
            extraFaceAttr(faces[0]);
        }
        if (!compareResult.isSuccess()) {
            return;
        }
        FaceDetectApi.Face face = new FaceDetectApi.Face();
        face.feature = ByteUtils.hexString2Bytes(feature);
        double similar = FaceDetectApi.getInstance().faceCompare(faces[0], face);
        similar = Math.max(0.0, similar);
        compareResult.similar = similar;
        DecimalFormat percentFormat = new DecimalFormat();
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        compareResult.errorMessage = percentFormat.format(similar) + "%相似度";
    }

    /**
     * 保存图片并写入加密属性
     *
     * @param photo       相片
     * @param outPath     保存到文件路径
     * @param photoqulity 给定相片品质（0-100）
     */
    public static void saveEncryptBitmap(Bitmap photo, String outPath, int photoqulity) {
        // A null photo is ignored without error; otherwise any existing file is deleted and
        // recreated, the JPEG written at the given quality and FileAttrUtils.encodeArtistAttr
        // applied to the EXIF loaded from that path, and an IOException stops the remaining steps
        // and is printed.
        if (photo != null) {
            File outPutFile = new File(outPath);
            if (outPutFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outPutFile.delete();
            }
            try {
                //noinspection ResultOfMethodCallIgnored
                outPutFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outPutFile);
                photo.compress(Bitmap.CompressFormat.JPEG, photoqulity, fos);
                fos.flush();
                fos.close();
                //加密
                FileAttrUtils.encodeArtistAttr(FileAttrUtils.loadExifInterface(outPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按大小限制压缩保存图片并写入加密属性
     *
     * @param photo             相片
     * @param outPath           保存到文件路径
     * @param maxSize           相片最大大小（KB）
     * @param photoqulity       给定相片品质（0-100）
     * @param minPhotoQulity    最低相片品质（0-100）
     */
    public static void saveEncryptBitmap(Bitmap photo, String outPath, int maxSize, int photoqulity, int minPhotoQulity) {
        // Lowers the JPEG quality until the encoding fits, writes that one encoding, and then adds
        // the attribute as the simpler overload does.
        if (photo == null) {
            return;
        }
        File outPutFile = new File(outPath);
        if (outPutFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outPutFile.delete();
        }
        //超出最大值 15KB 以内时每次只降低 1 的品质
        int maxSizeValue = 15;
        // maxIndex marks the zone just above the limit, e.g. 65 KB for maxSize 50: encodings under
        // 65 KB lower quality by 1 and larger ones by 5.
        int maxIndex = maxSize + maxSizeValue;
        //为加密属性预留空间
        int validSize = maxSize * 1024 - "AAAAAAAAAAAAAAAAAA".getBytes(StandardCharsets.UTF_8).length;
        // validSize is in bytes, e.g. maxSize 50 gives 51200 minus the byte length of the fixed
        // string, so that many bytes are kept free within the limit.
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] bytes;
            do {
                // The same stream is reused for each attempt and reset after each read, so bytes
                // holds only the current quality's encoding.
                photo.compress(Bitmap.CompressFormat.JPEG, photoqulity, os);
                //当前正在压缩的位图字节大小
                bytes = os.toByteArray();
                os.reset();
                if (bytes.length <= validSize) {
                    //noinspection ResultOfMethodCallIgnored
                    outPutFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(outPutFile);
                    fos.write(bytes);
                    fos.flush();
                    fos.close();
                    break;
                } else {
                    //离最大值越近，品质降低得越少
                    int decIndex = bytes.length / 1024;
                    // decIndex is the size in whole kilobytes: 62000 bytes give 60, under 65, so
                    // the next try is one lower, while 70000 bytes give 68 and drop quality by 5.
                    if (decIndex < maxIndex) {
                        photoqulity = photoqulity - 1;
                    } else {
                        photoqulity = photoqulity - 5;
                    }
                }
            } while (photoqulity >= minPhotoQulity);
            // If no tried quality fits, the loop ends without writing outPath; a step of 5 can
            // pass the minimum, e.g. 62 with minimum 60 goes to 57 and ends, so 61 and 60 are not
            // tried.
            os.close();
            //加密
            FileAttrUtils.encodeArtistAttr(FileAttrUtils.loadExifInterface(outPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存相片到指定文件
     *
     * @param photo   待保存相片
     * @param outPath 保存到文件路径
     * @param maxSize 相片最大字节数
     * @return 相片大小是否不超过最大字节数
     */
    public static boolean saveBitmap(Bitmap photo, String outPath, long maxSize) {
        if (photo == null) {
            return false;
        }
        // Encodes once at quality 100 and writes the bytes even when too large; the return only
        // says whether the size fits maxSize, which is in bytes here rather than the kilobytes of
        // saveEncryptBitmap, and an IOException gives false.
        int quality = 100;
        boolean success = false;
        File outPutFile = new File(outPath);
        if (outPutFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outPutFile.delete();
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            outPutFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outPutFile);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] bytes;
            photo.compress(Bitmap.CompressFormat.JPEG, quality, os);
            //当前压缩后的位图字节大小
            bytes = os.toByteArray();
            if (bytes.length <= maxSize) {
                success = true;
            }
            fos.write(bytes);
            fos.flush();
            fos.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 为指定文件写入加密属性
     *
     * @param file 指定文件
     */
    public static void encryptFile(File file) {
        // Applies the same EXIF attribute step as saveEncryptBitmap to a file already on disk; an
        // IOException is printed and ignored.
        try {
            //加密
            FileAttrUtils.encodeArtistAttr(FileAttrUtils.loadExifInterface(file.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //endregion


    //region 底层操作（人体抠图）
    //////////////////////////////////// 底层操作（人体抠图） /////////////////////////////////////////////////

    /**
     * 人体抠图
     *
     * @param image 图片数据
     * @return 抠图数据
     */
    private static float[] extraBodySegmentBytes(FacePPImage image) {
        // The mask is read elsewhere as one float per pixel, row-major with the image width as
        // stride, each value judged by ConUtils.validPoint; the segmenter runs with the
        // configuration set in initBodySegment.
        return BodySegmentApi.getInstance().bodySegment(image);
    }

    /**
     * 提取人脸属性
     *
     * @param face 人脸
     */
    private static void extraFaceAttr(FaceDetectApi.Face face) {
        // Null is ignored. The three calls fill fields on a face returned by detectFace in place,
        // so they must follow detection; callers needing feature or attribute values use this
        // helper or repeat some of the calls.
        if (face == null) {
            return;
        }
        //人脸区域
        FaceDetectApi.getInstance().getRect(face, false);
        //人脸特征值
        FaceDetectApi.getInstance().getExtractFeature(face);
        //附加信息（包括模糊度、眼睛、嘴巴等信息）
        FaceDetectApi.getInstance().getAttribute(face);
    }

    /**
     * 图片转化
     *
     * @param bitmap      图片
     * @param imageFormat RGBA / BGR
     * @return 人脸引擎图片数据，格式不支持时返回 null
     */
    private static FacePPImage bitmapToPPImage(Bitmap bitmap, String imageFormat) {
        // Format names match ignoring case and anything other than bgr or rgba returns null; both
        // callers here pass bgr.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        //使用 bgr 方式转为图片时宽度必须是4的倍数，否则会出现图片失真
        int offset = (width % 4);
        if (offset > 0) {
            bitmap = Bitmap.createBitmap(bitmap, offset / 2, 0, width - offset, height);
        }
        if ("bgr".equalsIgnoreCase(imageFormat)) {
            return new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2BGR(bitmap))
                    .setWidth(bitmap.getWidth())
                    .setHeight(bitmap.getHeight())
                    .setMode(1)
                    .setRotation(0)
                    .build();
        } else if ("rgba".equalsIgnoreCase(imageFormat)) {
            // RGBA data is paired with mode 3, the only place that mode appears.
            return new FacePPImage.Builder().setData(ImageTransformUtils.bitmap2RGBA(bitmap))
                    .setWidth(bitmap.getWidth())
                    .setHeight(bitmap.getHeight())
                    .setMode(3)
                    .setRotation(0)
                    .build();
        }
        return null;
    }

    /**
     * 获取人体在图片中的区域信息
     *
     * @param bodySegmentMask 人体抠像数据
     * @param width           图片宽度
     * @param height          图片高度
     * @return 人体在图片中的区域信息，抠像失败时返回 null
     */
    private static Rect getBodySegmentArea(float[] bodySegmentMask, int width, int height) {
        // Builds the bounding box from four one-sided searches: leftmost hits only within the left
        // quarter of columns, rightmost from the right edge down to that quarter, topmost only
        // within the top quarter of rows, bottommost from the bottom up to it. A body that never
        // reaches the left or top quarter keeps portraitLX or portraitLY at its start value and
        // yields null.
        Rect rect = new Rect();
        int quarterWidth = width / 4;
        final int quarterHeight = height / 4;
        //人体区域最左边的 x 坐标
        int portraitLX = width;
        //人体区域最右边的 x 坐标
        int portraitMX = 0;
        //逐行遍历
        for (int y = 0; y < height; y++) {
            //当前行起始下标
            int yBit = y * width;
            //左边四分之一内从左往右查找
            for (int x = 0; x < quarterWidth; x++) {
                // Each row stops at its first body pixel from the left, so only the smallest x
                // over all rows survives, e.g. hits at 120 and 95 in two rows give 95.
                if (ConUtils.validPoint(bodySegmentMask[yBit + x])){
                    //该 [x y] 点属于人体
                    portraitLX = Math.min(portraitLX, x);
                    break;
                }
            }
            //从右往左查找
            for (int x = width-1; x >= quarterWidth; x--) {
                if (ConUtils.validPoint(bodySegmentMask[yBit + x])) {
                    //该 [x y] 点属于人体
                    portraitMX = Math.max(portraitMX, x);
                    break;
                }
            }
        }

        //人体区域最上边的 y 坐标
        int portraitLY = height;
        //人体区域最下边的 y 坐标
        int portraitMY = 0;
        //逐列遍历
        for (int x = 0; x < width; x++) {
            //上边四分之一内从上往下查找
            for (int y = 0; y < quarterHeight; y++) {
                int yBit = y * width;
                if (ConUtils.validPoint(bodySegmentMask[yBit + x])) {
                    //该 [x y] 点属于人体
                    portraitLY = Math.min(portraitLY, y);
                    break;
                }
            }
            //从下往上查找
            for (int y = height-1; y >= quarterHeight; y--) {
                int yBit = y * width;
                if (ConUtils.validPoint(bodySegmentMask[yBit + x])) {
                    //该 [x y] 点属于人体
                    portraitMY = Math.max(portraitMY, y);
                    break;
                }
            }
        }

        //计算有效区域
        if (portraitMX > portraitLX && portraitMY > portraitLY) {
            //右、下边界为开区间
            portraitMX += 1;
            // Columns 100..979 and rows 50..1439 give Rect(100, 50, 980, 1440), 880 wide; a body
            // one column wide has portraitMX equal to portraitLX and is rejected by the strict
            // test above.
            portraitMY += 1;
            rect.set(portraitLX, portraitLY, portraitMX, portraitMY);
        } else {
            //人体抠像失败
            return null;
        }
        return rect;
    }
    //endregion


    //region 私有方法(private method)
    //////////////////////////////////// 私有方法(private method) /////////////////////////////////////////////////

    private static boolean checkEye(boolean enableCloseEye, boolean enableWearGlasses, int type) {
        // Type 0 passes under every setting; 1 needs enableCloseEye, 2 needs enableWearGlasses, 3
        // needs both, and any other value fails in every case.
        if (enableCloseEye) {
            if (enableWearGlasses) {
                //允许闭眼且允许戴眼镜
                return type == 0 || type == 1 || type == 2 || type == 3;
            } else {
                //允许闭眼
                return type == 0 || type == 1;
            }
        } else {
            if (enableWearGlasses) {
                //允许戴眼镜
                return type == 0 || type == 2;
            } else {
                return type == 0;
            }
        }
    }

    /**
     * Type 2 passes under every setting; 3 needs enableOpenMouth, 0 and 1 need enableWearMask, and
     * with both switches on every value passes, including ones the other branches reject.
     */
    private static boolean checkMouth(boolean enableWearMask, boolean enableOpenMouth, int type) {
        if (!enableWearMask) {
            if (!enableOpenMouth) {
                return type == 2;
            } else {
                //允许张嘴
                return type == 2 || type == 3;
            }
        } else {
            if (!enableOpenMouth) {
                //允许戴口罩
                return type == 0 || type == 1 || type == 2;
            } else {
                //允许戴口罩且允许张嘴
                return true;
            }
        }
    }
    //endregion


    //region 数据源类型注解定义
    //////////////////////////////////// 数据源类型注解定义 /////////////////////////////////////////////////

    /**
     * NV21数据源
     */
    public static final String NV21 = "nv21";
    /**
     * BITMAP数据源
     */
    public static final String BITMAP = "bitmap";
    /**
     * 数据源类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataSourceType {
    }
    //endregion
}
