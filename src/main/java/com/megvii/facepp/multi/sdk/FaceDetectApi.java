/*
 * Wraps native face-analysis calls for one shared engine handle taken from FaceppApi. Every public
 * method reads that handle first; when it is zero, the method skips native code and returns a
 * code, null, -1 or nothing. detectFace must run first: it builds Face objects carrying the native
 * face index, rectangle and 84 landmarks. Later per-face calls pass face.index back to native and
 * write into the same Face object. Native results arrive as flat float arrays, and the private
 * load helpers decode them by position.
 */
package com.megvii.facepp.multi.sdk;

import android.graphics.PointF;
import android.graphics.Rect;

import com.megvii.facepp.multi.sdk.gaze.GazeInfo;
import com.megvii.facepp.multi.sdk.gaze.GazeResult;
import com.megvii.facepp.multi.sdk.jni.FaceDetectJni;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Singleton entry point; callers obtain it through getInstance rather than constructing it.
 */
public class FaceDetectApi {

	/**
	 * Landmark counts; each is both the PointF array size and the type value sent to
	 * nativeGetLandmark.
	 */
	public static final int LMK_106 = 106;
	public static final int LMK_84 = 84;

	/** 关键点个数：{@link #LMK_84} 或 {@link #LMK_106} */
	@Retention(RetentionPolicy.SOURCE)
	public @interface lmkType {
	}

	/**
	 * Plain value holder copied to and from native by getFaceppConfig and setFaceppConfig.
	 */
	public static class FaceppConfig {

		public static final int DETECTION_MODE_DETECT = 0;
		public static final int DETECTION_MODE_TRACKING = 1;

		/**
		 * Read back from element 0 of the native config array.
		 */
		public int minFaceSize;

		/**
		 * 检测模式：{@link #DETECTION_MODE_DETECT} 或 {@link #DETECTION_MODE_TRACKING}
		 */
		public int detectionMode;

		/**
		 * The four ROI bounds travel to native as separate ints in left, top, right, bottom order.
		 */
		public int roi_left;
		public int roi_top;
		public int roi_right;
		public int roi_bottom;
		/**
		 * 人脸置信度的过滤条件
		 */
		public float face_confidence_filter;
		/**
		 * 检测方向 true：后置相机
		 */
		public boolean is_back_camera = false;

		/**
		 * 是否绑定大核 CPU
		 */
        public boolean is_bind_big_cpu = false;

	}

	/**
	 * Filled in stages: detectFace sets the identity, rectangle and landmarks, and the other
	 * getters add their fields to the same object.
	 */
	public static class Face {

		/**
		 * trackID and index come from elements 0 and 1 of nativeGetFaceInfo; index is the key
		 * every later per-face native call uses.
		 */
		public int trackID;
		/** 人脸序号 */
		public int index;
		/** 人脸置信度 */
		public float confidence = 0.0f;
		/** 人脸框 */
		public Rect rect;
		/**
		 * 人脸关键点，{@link #LMK_84} 或 {@link #LMK_106} 个
		 */
		public PointF[] points;
		/** 抬头的角度，表示抬头的俯仰姿态 */
		public float pitch = 0.0f;
		/** 摇头的角度 */
		public float yaw = 0.0f;
		/** 摆头的角度，表示人脸的摆头（平面内旋转）动作 */
		public float roll = 0.0f;
		/** 眼睛状态信息 */
		public int leftEyeType;
		public int rightEyeType;
		/** 嘴巴状态信息 */
		public int mouthType;
		/**
		 * minority 分数
		 */
		public float minority = 0.0f;
		/**
		 * 图片模糊程度判断分数
		 */
		public float blurness = 0.0f;
		/** 女性分数 */
		public float female = 0.0f;
		/** 男性分数 */
		public float male = 0.0f;
		/**
		 * 年龄
		 */
		public int age = 0;
		/**
		 * 表情状态 {@link ExpressionType}，返回检测结果中得分数最高的一个表情
		 */
		public ExpressionType expressionType;
		/**
		 * 鼻子遮挡情况
		 */
		public float nose_score;
		/**
		 * 下巴遮挡情况
		 */
		public float chin_score;
		/**
		 * 左脸遮挡情况
		 */
		public float left_face_score;
		/**
		 * 右脸遮挡情况
		 */
		public float right_face_score;

		//视线角度
		public GazeResult gazeResult;
		//人脸特征
		public byte[] feature;
	}

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static FaceDetectApi mInstance;

	private FaceDetectApi() {

	}

	public static FaceDetectApi getInstance() {
		if (mInstance == null) {
			mInstance = new FaceDetectApi();
		}
		return mInstance;
	}

	/**
	 * 初始化人脸检测
	 *
	 * @return 句柄为空时返回 7，否则为 native 返回值
	 */
	public int initFaceDetect() {
		// A zero handle yields 7 here, unlike the 2 or 4 the other methods return.
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			return FaceDetectJni.instance().nativeInitFaceDetect(handle);
		}
		return 7;
	}

	/**
	 * @return 当前配置，句柄为空时为 null
	 */
	public FaceppConfig getFaceppConfig() {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			FaceppConfig config = new FaceppConfig();
			// Element 1 of this array is never read, and is_bind_big_cpu is not restored from
			// native, so it keeps its default of false.
			float[] results = FaceDetectJni.instance().nativeGetFaceppConfig(handle);
			config.minFaceSize = (int) results[0];
			config.detectionMode = (int) results[2];
			config.roi_left = (int) results[3];
			config.roi_top = (int) results[4];
			config.roi_right = (int) results[5];
			config.roi_bottom = (int) results[6];
			config.face_confidence_filter = results[7];
			// Any nonzero value, after truncation to int, means back camera.
			config.is_back_camera = (int) results[8] != 0;

			return config;
		}
		return null;
	}

	/**
	 * 人脸检测的config，使用{@link #getFaceppConfig()}获取配置
	 *
	 * @param config
	 * @return <ul>
	 * 2. 句柄为空 ;
	 * 6. 参数为空 ;
	 * 其余为 native 返回值
	 * </ul>
	 */
	public int setFaceppConfig(FaceppConfig config) {
		// The null check comes before the handle check, so a null config returns 6 even when no
		// handle exists.
		if (config == null) {
			return 6;
		}
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			return FaceDetectJni.instance().nativeSetFaceppConfig(handle, config.minFaceSize, config.detectionMode,
					config.roi_left, config.roi_top, config.roi_right, config.roi_bottom,
					config.face_confidence_filter, config.is_back_camera,config.is_bind_big_cpu);
		}
		return 2;
	}

	/**
	 * 检测图片中的人脸
	 *
	 * @param image
	 * @return 图片无效或句柄为空时返回 null
	 */
	public Face[] detectFace(FacePPImage image) {
		Face[] result = null;
		int faceCount = 0;
		// Raises the calling thread to maximum priority and leaves it there, even if the image is
		// then rejected.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Returns null for an invalid image and also for a zero handle. With a valid handle and no
		// faces, it returns an empty array.
		if (image == null || !image.checkContent()) {
			return result;
		}

		long handle = FaceppApi.getInstance().getHandle();

		if (handle != 0) {
			// 1.获取detect算法检出人脸个数
			faceCount = FaceDetectJni.instance().nativeFaceDetect(handle, image.getData(), image.getWidth(), image.getHeight(), image.getMode(), image.getAngle());
			result = new Face[faceCount];

			//  2.获取人脸列表
			for (int i = 0; i < faceCount; ++i) {

				// 准备载体信息
				float[] detectResult = FaceDetectJni.instance().nativeGetFaceInfo(handle, i);
				Face faceInfo = new Face();
				// 根据载体信息加工人脸信息，关键点从下标 10 开始
				loadFaceBaseInfo(faceInfo, detectResult);
				loadFacePointsInfo(faceInfo, detectResult, LMK_84, 10);

				result[i] = faceInfo;
			}
		}

		return result;
	}

	/**
	 * 该接口用于人脸分析，传入需要进行人脸分析的{@link Face}，得到获取人脸框的结果
	 */
	public int getRect(Face face, boolean isDetect) {
		// Writes into the existing face.rect, which loadFaceBaseInfo creates, so the face should
		// come from detectFace. Returns 4 for a zero handle, 6 for a null native result and 0 on
		// success.
		long handle = FaceppApi.getInstance().getHandle();

		if (handle != 0) {
			float[] detectResult = FaceDetectJni.instance().nativeGetRect(handle, face.index, isDetect);
			if (detectResult != null) {
				face.rect.left = (int) detectResult[0];
				face.rect.top = (int) detectResult[1];
				face.rect.right = (int) detectResult[2];
				face.rect.bottom = (int) detectResult[3];
			} else {
				return 6;
			}

		} else {
			return 4;
		}
		return 0;
	}

	/**
	 * 重置跟踪状态
	 */
	public int resetTrack() {
		// Returns the native result, or 2 when there is no handle.
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			return FaceDetectJni.instance().nativeResetTrack(handle);
		}
		return 2;
	}

	/**
	 * nativeGetAttribute 获取该人脸的属性值
	 *
	 * @param face nativeGetFaceInfo 获取的人脸信息
	 */
	public int getAttribute(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			// Fills 11 base attributes, then calls getExpression, getEyeGaze and getOcclusion.
			// Their return codes don't affect this method's result of 0.
			float[] detectResult = FaceDetectJni.instance().nativeGetAttribute(handle, face.index);
			if (detectResult != null) {
				loadFaceAttributeInfo(face, detectResult);

				//获取表情
				getExpression(face);
				// 获取视线
				getEyeGaze(face);

				// 获取遮挡
				getOcclusion(face);
			} else {
				return 6;
			}

		} else {
			return 4;
		}
		return 0;
	}


	/**
	 * 获取人脸 遮挡脸部的情况
	 */
	public int getOcclusion(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			// Occlusion layout: nose, chin, left face and right face scores at positions 0 to 3.
			float[] results = FaceDetectJni.instance().nativeGetOcclusion(handle, face.index);

			face.nose_score = results[0];
			face.chin_score = results[1];
			face.left_face_score = results[2];
			face.right_face_score = results[3];

		} else {

			return 4;
		}
		return 0;
	}


	/**
	 * 获取人脸表情
	 */
	public int getExpression(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			float[] expression = FaceDetectJni.instance().nativeGetExpression(handle, face.index);
			if (expression == null) {
				return 6;
			}
			// Any length other than 7 falls through to return 2 and leaves expressionType
			// unchanged.
			if (expression.length == 7) {
				// 取得分最高的表情
				ExpressionType result = ExpressionType.MG_EXPRESSION_TYPE_NONE;
				// Starting at 0 with strict comparisons means all-zero or negative scores give
				// NONE, and ties go to the earlier index. For example, scores 0.1, 0.3, 0.3, 0, 0,
				// 0, 0 yield DISGUST.
				float max = 0;
				if (expression[0] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_ANGRY;
					max = expression[0];
				}
				if (expression[1] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_DISGUST;
					max = expression[1];
				}
				if (expression[2] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_FEAR;
					max = expression[2];
				}
				if (expression[3] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_HAPPY;
					max = expression[3];
				}
				if (expression[4] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_SAD;
					max = expression[4];
				}
				if (expression[5] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_SURPRISE;
					max = expression[5];
				}

				// As the last candidate, neutral needs no update to max.
				if (expression[6] > max) {
					result = ExpressionType.MG_EXPRESSION_TYPE_NEUTRAL;
				}
				face.expressionType = result;
				return 0;
			}
		}
		return 2;
	}

	/**
	 * 获取视线信息
	 */
	public int getEyeGaze(Face face){
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			// Expects exactly 18 floats, nine per eye: center x and y, vector x, y and z, roll,
			// pitch, yaw and hwRatio. The left eye uses 0 to 8 and the right eye 9 to 17.
			float[] eyeTracking = FaceDetectJni.instance().nativeGetGaze(handle, face.index);
			if (eyeTracking == null || eyeTracking.length != 18){
				return 6;
			}
			GazeResult result = new GazeResult();
			GazeInfo leftGaze = new GazeInfo();
			leftGaze.setCenterX(eyeTracking[0]);
			leftGaze.setCenterY(eyeTracking[1]);

			leftGaze.setVectorX(eyeTracking[2]);
			leftGaze.setVectorY(eyeTracking[3]);
			leftGaze.setVectorZ(eyeTracking[4]);

			leftGaze.setRoll(eyeTracking[5]);
			leftGaze.setPitch(eyeTracking[6]);
			leftGaze.setYaw(eyeTracking[7]);

			leftGaze.setHwRatio(eyeTracking[8]);

			GazeInfo rightGaze = new GazeInfo();
			rightGaze.setCenterX(eyeTracking[9]);
			rightGaze.setCenterY(eyeTracking[10]);

			rightGaze.setVectorX(eyeTracking[11]);
			rightGaze.setVectorY(eyeTracking[12]);
			rightGaze.setVectorZ(eyeTracking[13]);

			rightGaze.setRoll(eyeTracking[14]);
			rightGaze.setPitch(eyeTracking[15]);
			rightGaze.setYaw(eyeTracking[16]);
			rightGaze.setHwRatio(eyeTracking[17]);

			result.setLeftEyeGaze(leftGaze);
			result.setRightEyeGaze(rightGaze);
			face.gazeResult = result;

		} else {
			return 2;
		}
		return 0;
	}

	/**
	 * 获取人脸关键点
	 *
	 * @param face
	 * @param type 查看{@link lmkType}，仅支持 84 与 106
	 */
	public int getLandmark(Face face, @lmkType int type, boolean isTrack) {
		// The type is validated before the handle, so a bad type returns 1 even without a handle.
		if (type != LMK_84 && type != LMK_106) {
			return 1;
		}
		long handle = FaceppApi.getInstance().getHandle();

		if (handle != 0) {
			float[] detectResult = FaceDetectJni.instance().nativeGetLandmark(handle, face.index, type, isTrack);
			// Points start at offset 0, so 106 landmarks need 212 floats. face.points is replaced
			// with a new array.
			if (detectResult != null)
				loadFacePointsInfo(face, detectResult, type, 0);
			else {
				return 6;
			}
		} else {

			return 2;
		}
		return 0;
	}


	/**
	 * 获取 3D 姿态角
	 */
	public int getPose3D(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			// Overwrites the same pitch, yaw and roll fields that getAttribute sets, so whichever
			// call runs last wins.
			float[] poseAngles = FaceDetectJni.instance().nativeGetPose3D(handle, face.index);
			if (poseAngles != null) {
				loadFace3DPoseInfo(face, poseAngles);
			} else {
				return 6;
			}

		} else {
			return 2;
		}
		return 0;
	}

	/**
	 * 获取年龄性别
	 */
	public int getAgeGender(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			// Overwrites age, female and male, which getAttribute also sets.
			float[] ageGender = FaceDetectJni.instance().nativeGetAgeGender(handle, face.index);
			if (ageGender != null) {
				loadFaceAgeGenderInfo(face, ageGender);
			} else {
				return 6;
			}

		} else {
			return 2;
		}
		return 0;
	}

	/**
	 * 提取人脸特征，结果存入 {@link Face#feature}
	 *
	 * @return 0 成功；1 face 为空；2 句柄为空；6 提取失败
	 */
	public int getExtractFeature(Face face) {
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			if (face != null) {
				// Only a positive native index counts as success; that index is then used to fetch
				// the feature bytes.
				int featureIndex = FaceDetectJni.instance().nativeExtractFeature(handle, face.index);

				if (featureIndex > 0) {
					byte[] resultArray = FaceDetectJni.instance().nativeGetFeatureData(handle, featureIndex);
					if (resultArray != null) {
					    face.feature = resultArray;
					} else {
						return 6;
					}
				} else {
					return 6;
				}
			} else {
				return 1;
			}
		} else {
			return 2;
		}
		return 0;
	}

	public double faceCompare(Face face, Face face1) {
		long handle = FaceppApi.getInstance().getHandle();
        if (handle != 0){
        	if (face != null && face1 != null){
        		if (face.feature != null && face1.feature != null){
        			// Passes the first face's byte length divided by four, so 512 bytes gives 128.
        			// Returns -1 if the handle, either face or either feature is missing.
        			int len = face.feature.length / 4;
        			return FaceDetectJni.instance().nativeFaceCompare(handle, face.feature,face1.feature,len);
				}
			}
		}
		return -1;
	}


	/**
	 * 释放人脸检测
	 */
	public void releaseFaceDetect() {
		// Does nothing when no handle exists.
		long handle = FaceppApi.getInstance().getHandle();
		if (handle != 0) {
			FaceDetectJni.instance().nativeReleaseFaceDetect(handle);
		}
	}

	/**
	 * Reads the first seven floats of the per-face array into a newly allocated Rect.
	 */
	private void loadFaceBaseInfo(Face result, float[] detectResult) {
		int index = 0;
		result.trackID = (int) detectResult[index++];
		result.index = (int) detectResult[index++];
		result.confidence = detectResult[index++];

		result.rect = new Rect();
		result.rect.left = (int) detectResult[index++];
		result.rect.top = (int) detectResult[index++];
		result.rect.right = (int) detectResult[index++];
		result.rect.bottom = (int) detectResult[index++];
	}

	/**
	 * Consumes two floats per point, x then y, from start onward, so type points need start plus
	 * 2*type elements.
	 */
	private void loadFacePointsInfo(Face result, float[] detectResult, int type, int start) {
		// 获取landmark
		PointF[] points = new PointF[type];
		int index = start;
		for (int i = 0; i < type; i++) {
			points[i] = new PointF();
			points[i].x = detectResult[index++];
			points[i].y = detectResult[index++];
		}
		result.points = points;
	}

	/**
	 * Attribute layout of 11 floats: pitch, yaw, roll, left and right eye type, mouth type,
	 * minority, blurness, age, female, male. The int casts truncate toward zero.
	 */
	private void loadFaceAttributeInfo(Face result, float[] detectResult) {
		int index = 0;
		result.pitch = detectResult[index++];
		result.yaw = detectResult[index++];
		result.roll = detectResult[index++];
		result.leftEyeType = (int) detectResult[index++];
		result.rightEyeType = (int) detectResult[index++];
		result.mouthType = (int) detectResult[index++];
		result.minority = detectResult[index++];
		result.blurness = detectResult[index++];
		result.age = (int) detectResult[index++];
		result.female = detectResult[index++];
		result.male = detectResult[index++];
	}

	private void loadFace3DPoseInfo(Face result, float[] detectResult) {
		int index = 0;
		result.pitch = detectResult[index++];
		result.yaw = detectResult[index++];
		result.roll = detectResult[index++];

	}

	/**
	 * Age is truncated to an int, so 27.9 becomes 27.
	 */
	private void loadFaceAgeGenderInfo(Face result, float[] detectResult) {
		int index = 0;

		result.age = (int) detectResult[index++];
		result.female = detectResult[index++];
		result.male = detectResult[index++];
	}

	public enum EyeStatus {
		/** 非墨镜，睁眼 */
		MG_EYESTATUS_NOGLASSES_EYEOPEN,
		/** 非墨镜，闭眼 */
		MG_EYESTATUS_NOGLASSES_EYECLOSE,
		/** 普通眼镜，睁眼 */
		MG_EYESTATUS_NORMALGLASSES_EYEOPEN,
		/** 普通眼镜，闭眼 */
		MG_EYESTATUS_NORMALGLASSES_EYECLOSE,
		/** 深色墨镜 */
		MG_EYESTATUS_DARKGLASSES,
		/** 其它遮挡情况 */
		MG_EYESTATUS_OTHER_OCCLUSION
	}

	public enum MouthStatus {
		/** 捂嘴或带有口罩 */
		MG_MOUTHSTATUS_MASK_OR_RESPIRATOR,
		/** 其它遮挡情况 */
		MG_MOUTHSTATUS_OTHER_OCCLUSION,
		/** 嘴巴闭合 */
		MG_MOUTHSTATUS_CLOSE,
		/** 嘴巴张开 */
		MG_MOUTHSTATUS_OPEN
	}

	/**
	 * getExpression maps native score positions 0 to 6 onto the first seven constants in this
	 * order, and uses NONE when no score is positive.
	 */
	public enum ExpressionType {
		/** 生气 */
		MG_EXPRESSION_TYPE_ANGRY,
		/** 厌恶. */
		MG_EXPRESSION_TYPE_DISGUST,
		/** 恐惧 */
		MG_EXPRESSION_TYPE_FEAR,
		/** 开心 */
		MG_EXPRESSION_TYPE_HAPPY,
		/** 难过 */
		MG_EXPRESSION_TYPE_SAD,
		/** 惊讶 */
		MG_EXPRESSION_TYPE_SURPRISE,
		/** 中性 */
		MG_EXPRESSION_TYPE_NEUTRAL,
		/** 无 */
		MG_EXPRESSION_TYPE_NONE
	}

}
