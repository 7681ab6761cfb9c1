/*
 * Defines the integer result codes for face and photo checks and maps them to Chinese user-facing
 * messages through getMessage. SUCCESS is zero and INVALID_PARAMS is negative; the other codes are
 * distinct positive hex values, so each one can serve as a switch case label. CompareResult and
 * VerifyResult treat only SUCCESS as success. Codes that have no case in the switch get an empty
 * message.
 */
package com.calverex.ksout.result;

public class ResultCode {

    /**
     * 正常返回
     */
    public static final int SUCCESS = 0x00;

    /**
     * 入参错误
     */
    public static final int INVALID_PARAMS = -0x01;
    /**
     * 未检测到人脸
     */
    public static final int NO_FACE = 0x10;

    /**
     * Image-too-small code; getMessage maps it to a message saying the picture is too small.
     */
    public static final int SMALL_SIZE = 0x0F;

    /**
     * 检测到多个人脸
     */
    public static final int MULTIPLE_FACES = 0x20;

    /**
     * 眼睛状态检测未通过，可能为闭眼或遮挡
     */
    public static final int INVALID_EYE_STATUS = 0x31;

    /**
     * 相机配置无效
     */
    public static final int INVALID_CAMERA_CONFIG = 0x60;

    /**
     * getMessage maps this code to a message saying the subject is not looking straight ahead.
     */
    public static final int INVALID_EYE_LIGHT = 0x40;

    /**
     * 嘴巴状态检测未通过，可能为张嘴
     */
    public static final int INVALID_MOUTH_STATUS = 0x32;
    /**
     * 低头(或仰头)检测未通过
     */
    public static final int INVALID_PITCH = 0x33;

    /**
     * 人脸偏航角结果(水平面旋转,左偏右偏)检测未通过
     */
    public static final int INVALID_YAW = 0x34;

    /**
     * 左侧脸(或右侧脸)检测未通过
     */
    public static final int INVALID_ROLL = 0x35;

    /**
     * 不居中
     */
    public static final int FACE_NOT_CENTER_HORIZONTAL = 0x36;

    /**
     * 头顶距离上沿超过限制
     */
    public static final int INVALID_HAIR_TOP_MARGIN = 0x37;
    /**
     * 眉毛距离上沿限制
     */
    public static final int INVALID_EYE_TOP_MARGIN = 0x38;

    /**
     * 人脸大小截取不符合限制
     */
    public static final int INVALID_FACE_WIDTH = 0x39;


    /**
     * 根据ErrorCode 获取相关错误信息。
     *
     * @param code 错误代码
     * @return 错误信息
     */
    public static String getMessage(int code) {

        // Starting empty means SUCCESS, INVALID_CAMERA_CONFIG and any unknown code return an empty
        // string rather than null.
        String message = "";

        switch (code) {

            case INVALID_PARAMS:
                message = "无效的入参";
                break;
            case NO_FACE:
                message = "未检测到人脸";
                break;
            case SMALL_SIZE:
                message = "图片尺寸太小";
                break;
            case MULTIPLE_FACES:
                message = "检测到多人脸";
                break;
            case INVALID_EYE_STATUS:
                message = "非正常眼睛状态（闭眼、遮住、戴眼镜）";
                break;
            case INVALID_MOUTH_STATUS:
                message = "非正常嘴巴状态（张嘴）";
                break;
            case INVALID_PITCH:
                message = "低头(或仰头)";
                break;
            case INVALID_YAW:
                message = "左偏头(或右偏头)";
                break;
            case INVALID_ROLL:
                message = "左侧脸(或右侧脸)";
                break;
            case FACE_NOT_CENTER_HORIZONTAL:
                message = "人脸未水平居中";
                break;
            case INVALID_HAIR_TOP_MARGIN:
                message = "头顶与上边沿距离不符合要求";
                break;
            case INVALID_EYE_TOP_MARGIN:
                message = "眉毛与上边沿距离不符合要求";
                break;
            case INVALID_FACE_WIDTH:
                message = "人脸宽度不符合要求";
                break;

            // INVALID_SHARPNESS is declared below this method, but a static final int initialised
            // with a literal is a compile-time constant, so it can serve as a case label here
            // whatever its position in the class.
            case INVALID_SHARPNESS:
                message = "五官清晰度不够";
                break;

            case INVALID_EYE_LIGHT:
                message = "未正视前方";
                break;
            default:
                break;
        }

        return message;
    }

    /**
     * 五官清晰度检测未通过
     */
    public static final int INVALID_SHARPNESS = 0x30;

}
