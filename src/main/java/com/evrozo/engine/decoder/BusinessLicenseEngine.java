/*
 * Reads business licence fields from a camera frame through the TRECAPI engine into a
 * DecodeResult. It uses the same order of engine calls: load, optional save, TR_RECOCR, field
 * reads, TR_FreeImage. recognize runs OCR only for an accepted margin value and returns null when
 * the check, the card number state or OCR fails. recognizeQuick skips both checks and reports
 * failure as a result with code 0. A read succeeds when either the licence code or the name is
 * non-null, and no cropped field image is attached.
 */
package com.evrozo.engine.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.evrozo.android.cameraview.DebugLog;
import com.evrozo.android.cameraview.DecodeResult;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.engine.Decoder;
import com.evrozo.engine.EngineConfig;

/**
 * 营业执照解码
 */
public class BusinessLicenseEngine implements Decoder {

    private static final String TAG = "c";
    /**
     * Reset to null at the start of each call; it holds whatever the current call returns.
     */
    DecodeResult result = null;


    /**
     * Returns null unless all of these hold: the frame loads, the margin value is accepted, the
     * number state is not TR_FAIL, OCR returns TR_OK, and the code or name is read. A 400 status
     * gives a result with code 400.
     */
    @Override
    public DecodeResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                  TRECAPI api, EngineConfig config) {
        result = null;
        if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            DebugLog.debug("engine load bitmap faild");
            return result;
        }

        if (config.isEngineSaveBitmap()) {//保存文件
            // For example, a rect of 10,20,300,200 gives <path>/<millis>(10_20_300_200).jpg.
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + framingRect.left + "_" + framingRect.top + "_" + framingRect.right + "_" + framingRect.bottom + ").jpg");
        }

        int ret = api.TR_BankJudgeExist4Margin(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
        // The value is shown on the finder as the alignment line whether or not it is accepted
        // below.
        finderView.setAlignmentLine(ret);
        DebugLog.debug("finded ret:" + ret);
        // Only these four values run OCR. The values 14 and 10, which BankCardEngine accepts, are
        // rejected here, and the call returns null.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13) {//可接受的边框检测结果
            TStatus recStatus = api.TR_RECOCR();
            DebugLog.debug("recStatus:" + recStatus);
            // The image is freed before this early return, as on every exit after a successful
            // load.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {//400 信息检验失败
                result = new DecodeResult();
                result.getCardInfo().setCode(400);
                result.getCardInfo().setDesc("信息检验失败");
                api.TR_FreeImage();
                return result;
            }
            // Checked before the OK status, so a TR_FAIL state returns null even after a TR_OK
            // recognition.
            TStatus cardNumState = api.TR_GetCardNumState();

            if (cardNumState == TStatus.TR_FAIL) {
                DebugLog.debug("status check faild");
                api.TR_FreeImage();
                return result;
            }

            // A null or non-OK status skips the reads and leaves the result null.
            if (recStatus != null && recStatus == TStatus.TR_OK) {
                String code = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CODE);
                String name = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_NAME);
                String type = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_TYPE);
                String addr = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ADDR);
                String person = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERSON);
                String reg = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CAPTIAL);
                String estblish = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_DATE);
                String dead = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERIOD);
                String fissuing = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ISSUE);
                // The full text comes from the engine as one string rather than being built from
                // the nine fields.
                String allInfo = api.TR_GetOCRStringBuf();
                String jsontInfo = api.TR_GetJsonStringBuffer();
                // Either identifier is enough: a read with a name but no code still succeeds. The
                // seven other fields may be null and are stored as they are.
                if (code != null || name != null) {
                    result = new DecodeResult();
                    // This path always stores the framing rectangle.
                    result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
                    result.getCardInfo().setFieldString(TFieldID.BLIC_CODE, code);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_NAME, name);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_TYPE, type);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_ADDR, addr);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_PERSON, person);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_CAPTIAL, reg);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_DATE, estblish);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_PERIOD, dead);
                    result.getCardInfo().setFieldString(TFieldID.BLIC_ISSUE, fissuing);
                    result.getCardInfo().setAllinfo(allInfo);
                    result.getCardInfo().setJsonInfo(jsontInfo);
                    result.setImage(bitmap);
                    result.getCardInfo().setCode(200);
                    result.getCardInfo().setDesc("识别完成");
                }
            }
        }
        // Also reached when the margin value is rejected, so the image is freed even though OCR
        // never ran.
        api.TR_FreeImage();
        return result;
    }

    /**
     * Runs OCR without the margin or number state checks. It returns null only on a load failure;
     * every other path gives a result with code 200, 400 or 0.
     */
    @Override
    public DecodeResult recognizeQuick(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                       TRECAPI api, EngineConfig config) {
        result = null;
        if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            DebugLog.debug("engine load bitmap faild");
            return result;
        }
        if (config.isEngineSaveBitmap()) {//保存文件
            // Only the timestamp names the saved file here.
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + ".jpg");
        }

        TStatus recStatus = api.TR_RECOCR();
        if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {//400 信息检验失败
            result = new DecodeResult();
            result.getCardInfo().setCode(400);
            result.getCardInfo().setDesc("信息检验失败");
            api.TR_FreeImage();
            return result;
        }
        if (recStatus != null && recStatus == TStatus.TR_OK) {
            String code = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CODE);
            String name = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_NAME);
            String type = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_TYPE);
            String addr = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ADDR);
            String person = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERSON);
            String reg = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_CAPTIAL);
            String estblish = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_DATE);
            String dead = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_PERIOD);
            String fissuing = api.TR_GetOCRFieldStringBuf(TFieldID.BLIC_ISSUE);
            String allInfo = api.TR_GetOCRStringBuf();
            String jsontInfo = api.TR_GetJsonStringBuffer();
            // Same success rule as recognize: the code or the name must be read.
            if (code != null || name != null) {
                result = new DecodeResult();
                result.getCardInfo().setFieldString(TFieldID.BLIC_CODE, code);
                result.getCardInfo().setFieldString(TFieldID.BLIC_NAME, name);
                result.getCardInfo().setFieldString(TFieldID.BLIC_TYPE, type);
                result.getCardInfo().setFieldString(TFieldID.BLIC_ADDR, addr);
                result.getCardInfo().setFieldString(TFieldID.BLIC_PERSON, person);
                result.getCardInfo().setFieldString(TFieldID.BLIC_CAPTIAL, reg);
                result.getCardInfo().setFieldString(TFieldID.BLIC_DATE, estblish);
                result.getCardInfo().setFieldString(TFieldID.BLIC_PERIOD, dead);
                result.getCardInfo().setFieldString(TFieldID.BLIC_ISSUE, fissuing);
                result.getCardInfo().setAllinfo(allInfo);
                result.getCardInfo().setJsonInfo(jsontInfo);
                // The framing rectangle is left out when decoding in the rectangle of take mode.
                if (!config.isDecodeInRectOfTakeMode()) {
                    result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
                }
                result.setImage(bitmap);
                result.getCardInfo().setCode(200);
                result.getCardInfo().setDesc("识别完成");
            } else {
                // Code 0 here covers a TR_OK run that read neither the code nor the name.
                result = new DecodeResult();
                result.getCardInfo().setCode(0);
                result.getCardInfo().setDesc("识别失败");
            }
        } else {
            // Code 0 also covers a null status or any failure other than 400.
            result = new DecodeResult();
            result.getCardInfo().setCode(0);
            result.getCardInfo().setDesc("识别失败");
        }
        api.TR_FreeImage();
        return result;
    }
}
