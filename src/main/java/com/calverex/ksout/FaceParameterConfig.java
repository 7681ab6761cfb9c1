/*
 * Holds tunable thresholds and on/off switches for face-photo quality checks as public mutable
 * fields whose defaults are set at construction; the shown code only stores them and reads none.
 * The check* flags choose which tests run, and the paired min/max fields give each test's accepted
 * range. initDefaultBackgroundColor is the only method, and it replaces the background color after
 * construction based on the running app's package name.
 */
package com.calverex.ksout;

import android.content.Context;

import com.calverex.ksout.utils.ConUtils;

public class FaceParameterConfig {

    public boolean checkBlurness = true;
    public boolean checkFaceSize = true;
    public boolean checkPitch = true;
    public boolean checkRoll = true;
    public boolean checkYaw = true;
    public boolean checkFaceXDeviation = false;
    public boolean checkEye = false;
    public boolean checkEyeLight = true;
    public boolean checkMouth = false;
    public boolean checkHairHeight = true;
    public boolean checkHeadTopDistance = false;
    public boolean checkClarity = true;
    public boolean checkBright = true;
    public boolean checkBodyWidth = true;
    public boolean checkDirty = true;
    public boolean checkShoulder = false;

    /**
     * 图片质量判断
     */
    public float blurness = 0.02f;
    /**
     * Each angle limit is ConUtils.toRadian of a positive value, negated for the minimum, so every
     * pitch, roll and yaw range is symmetric about zero.
     */
    public double minPitch = -ConUtils.toRadian(10); //俯仰
    public double maxPitch = ConUtils.toRadian(10);
    public double minRoll = -ConUtils.toRadian(8);   //翻滚
    public double maxRoll = ConUtils.toRadian(8);
    public double minYaw = -ConUtils.toRadian(8);    //偏航
    public double maxYaw = ConUtils.toRadian(8);
    public int minFaceSize = 195;
    public int maxFaceSize = 240;
    public int faceHorizontalDeviation = 20;         //人脸水平偏
    public boolean enableCloseEye = false;           //闭眼
    public boolean enableWearGlasses = false;         //戴眼镜
    public boolean enableOpenMouth = true;            //张嘴
    /**
     * 人脸横/纵/深(x/y/z)轴区间范围
     */
    public double maxCenterXY = 0.7;                 //x/y中心点最大值
    /**
     * The center bounds 0.3 and 0.7 sit equally either side of 0.5, and the vector bounds are plus
     * and minus 0.4.
     */
    public double minCenterXY = 0.3;
    public double maxVectorXY = 0.4;
    public double minVectorXY = -0.4;
    public double minVectorZ = 0.65;
    public double minHWRatio = 0.15;

    //清晰度
    public double clarity = 80;
    public int minHairHeight = 120;
    public int maxHairHeight = 170;
    public int minHeadTopDistance = 50;
    public int maxHeadTopDistance = 70;
    /**
     * A fixedTopDistance of 56 lies inside the 50 to 70 head-top range above.
     */
    public int fixedTopDistance = 56;

    public boolean enableWearMask = false;            //戴口罩
    public double minEnvironmentBrightThreshold = 80; //环境亮度阈值
    public double minFaceBrightThreshold = 128;       //人脸亮度阈值

    public String backgroundColor = "#FF64C5FF";
    public float maxShoulderDiffRatio = 0.03125f;


    /**
     * Must be called with a Context after construction; one package name keeps the initial color
     * string, and every other package gets the alternative string.
     */
    public void initDefaultBackgroundColor(Context context){
        if ("cn.seldevia.zk".equals(context.getPackageName())){
            backgroundColor = "#FF64C5FF";
        } else {
            backgroundColor = "#FFFFFFFF";
        }
    }
}
