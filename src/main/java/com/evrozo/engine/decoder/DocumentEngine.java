/*
 * Extracts document text from a camera frame through the TRECAPI engine and attaches a full image
 * taken from the engine, falling back to the input bitmap. recognize can first run a scan
 * detection pass that shows a tip on the finder. It then runs the margin check again and performs
 * OCR only for accepted values. recognizeQuick goes straight to OCR. Unlike the card decoders, a
 * TR_OK recognition is enough for success, and both methods set the nValue of the shared
 * TR_FULL_IMAGE field from config before fetching the image.
 */
package com.evrozo.engine.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
 * 文档解码
 */
public class DocumentEngine implements Decoder {

    private static final String TAG = "d";

    /**
     * Reset to null at the start of each call.
     */
    DecodeResult result = null;

    @Override
    public DecodeResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                  TRECAPI api, EngineConfig config) {
        result = null;

        if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            DebugLog.debug("engine load bitmap faild");
            return result;
        }
        if (config.isEngineSaveBitmap()) {//保存文件
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + framingRect.left + "_" + framingRect.top + "_" + framingRect.right + "_" + framingRect.bottom + ").jpg");
        }
        // Without scan detect mode, the detection pass is skipped and the margin check below
        // always runs.
        boolean detected = true;
        if (config.isScanDetectMode()) {//边框扫描识别提示
            // This first margin call only feeds the detection tip and the gate below.
            int detectRet = api.TR_BankJudgeExist4Margin(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
            finderView.setDetectTip(detectRet);
            DebugLog.debug("detect ret:" + detectRet);
            // Passes only when the low five bits are all set. For example, 31 or 63 pass, but 15
            // (binary 01111) fails, and the call then returns null without OCR.
            detected = ((detectRet & 0x1f) == 31);
            // The alignment line is cleared here and set again from the second margin call if
            // detection passes.
            finderView.setAlignmentLine(0);
        }
        if (detected) {
            // The margin check runs again even in scan detect mode, and this value, not detectRet,
            // decides whether OCR runs.
            int ret = api.TR_BankJudgeExist4Margin(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
            finderView.setAlignmentLine(ret);
            // The accepted values are 31, 15, 10, 11 and 14; any other value frees the image and
            // returns null.
            DebugLog.debug("finded ret:" + ret);
            //可接受的边框检测结果
            if (ret == 31 ||
                    ret == 15 ||
                    ret == 10 ||
                    ret == 11 ||
                    ret == 14
                    ) {
                TStatus recStatus = api.TR_RECOCR();
                DebugLog.debug("recStatus:" + recStatus);
                if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {//400 信息检验失败
                    result = new DecodeResult();
                    result.getCardInfo().setCode(400);
                    result.getCardInfo().setDesc("信息检验失败");
                    api.TR_FreeImage();
                    return result;
                }
                // Checked before the OK status, so a TR_FAIL state returns null even after a TR_OK
                // run.
                TStatus cardNumState = api.TR_GetCardNumState();

                if (cardNumState == TStatus.TR_FAIL) {
                    DebugLog.debug("status check faild");
                    api.TR_FreeImage();
                    return result;
                }

                // Success needs only TR_OK; the document text may be null and is stored as it is.
                if (recStatus != null && recStatus == TStatus.TR_OK) {
                    String documentText = api.TR_GetOCRFieldStringBuf(TFieldID.DOC_TEXT);
                    String allInfo = api.TR_GetOCRStringBuf();
                    String jsontInfo = api.TR_GetJsonStringBuffer();
                    // Unlike recognizeQuick, recognize never stores the framing rectangle.
                    result = new DecodeResult();
                    result.getCardInfo().setFieldString(TFieldID.DOC_TEXT, documentText);
                    result.getCardInfo().setAllinfo(allInfo);
                    result.getCardInfo().setJsonInfo(jsontInfo);
                    DebugLog.info("Document crop");
                    int imagesize;

                    byte[] image;
                    TFieldID fullImageField = TFieldID.TR_FULL_IMAGE;

                    // nValue is set on the shared TR_FULL_IMAGE object itself, so the value stays
                    // set for any later use of that field.
                    fullImageField.nValue = config.FULL_IMAGE_OUTSIDE;
                    image = api.TR_GetFieldImage(fullImageField);
                    imagesize = api.TR_GetFieldImageSize();

                    // A zero size or an empty array keeps the input bitmap as the image.
                    if (imagesize > 0 && image != null && image.length > 0) {
                        try {
                            result.setImage(BitmapFactory.decodeByteArray(image, 0, imagesize));
                            // If decoding yields null, the input bitmap is used instead.
                            if (result.getImage() == null) {
                                result.setImage(bitmap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        result.setImage(bitmap);
                    }
                    result.getCardInfo().setCode(200);
                    result.getCardInfo().setDesc("识别完成");
                }
            }
        }
        api.TR_FreeImage();
        return result;
    }

    /**
     * Runs OCR without the detection pass or the margin check; it returns null only when loading
     * fails.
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
            String documentText = api.TR_GetOCRFieldStringBuf(TFieldID.DOC_TEXT);
            String allInfo = api.TR_GetOCRStringBuf();
            String jsontInfo = api.TR_GetJsonStringBuffer();
            result = new DecodeResult();
            result.getCardInfo().setFieldString(TFieldID.DOC_TEXT, documentText);
            result.getCardInfo().setAllinfo(allInfo);
            result.getCardInfo().setJsonInfo(jsontInfo);
            // The framing rectangle is kept unless decoding in the rectangle of take mode.
            if (!config.isDecodeInRectOfTakeMode()) {
                result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
            }
            DebugLog.info("Document crop");
            int imagesize;

            byte[] image;
            TFieldID fullImageField = TFieldID.TR_FULL_IMAGE;

            // Same shared setting as in recognize, applied before the full image is fetched.
            fullImageField.nValue = config.FULL_IMAGE_OUTSIDE;
            image = api.TR_GetFieldImage(fullImageField);
            imagesize = api.TR_GetFieldImageSize();

            if (imagesize > 0 && image != null && image.length > 0) {
                try {
                    result.setImage(BitmapFactory.decodeByteArray(image, 0, imagesize));
                    if (result.getImage() == null) {
                        result.setImage(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                result.setImage(bitmap);
            }
            result.getCardInfo().setCode(200);
            result.getCardInfo().setDesc("识别完成");
        } else {
            // A null status, or any non-OK status other than 400, gives code 0 with a description
            // meaning recognition failed because of a status error.
            result = new DecodeResult();
            result.getCardInfo().setCode(0);
            result.getCardInfo().setDesc("识别失败(识别状态错误)");
        }
        // Every return after a successful load is preceded by freeing the image.
        api.TR_FreeImage();
        return result;
    }
}
