/*
 * Reads bank card fields from a camera frame through the TRECAPI engine and packs them into a
 * DecodeResult. Both methods call the engine in the same order: load the bitmap, optionally save
 * it, run TR_RECOCR, read the fields, then TR_FreeImage. recognize runs OCR only when the margin
 * check returns an accepted value, and it returns null when the check, the card number state or
 * OCR fails. recognizeQuick skips those checks and reports a failed read as a result with code 0.
 * Both methods write the shared result field.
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
 * 银行卡解码
 */
public class BankCardEngine implements Decoder {

    private static final String TAG = "b";
    /**
     * Every call resets this to null first, so a value from an earlier call is never returned by a
     * later one.
     */
    DecodeResult result = null;

    /**
     * Returns null unless the frame loads, passes the margin check and OCR succeeds with a card
     * number. A 400 status from OCR gives a result with code 400 instead.
     */
    @Override
    public DecodeResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                  TRECAPI api, EngineConfig config) {
        result = null;
        // A failed load returns null at once, without calling TR_FreeImage.
        if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            DebugLog.debug("engine load bitmap faild");
            return result;
        }

        if (config.isEngineSaveBitmap()) {//保存文件
            // The file name joins the current time in milliseconds with the frame rectangle. For
            // example, a rect of 10,20,300,200 gives <path>/<millis>(10_20_300_200).jpg.
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + framingRect.left + "_" + framingRect.top + "_" + framingRect.right + "_" + framingRect.bottom + ").jpg");
        }

        // The returned value sets the finder's alignment line before the code decides whether OCR
        // runs at all.
        int ret = api.TR_BankJudgeExist4Margin(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
        finderView.setAlignmentLine(ret);
        DebugLog.debug("finded ret:" + ret);
        // Only these six values let OCR run. Any other value, such as 12 or 0, goes straight to
        // TR_FreeImage and returns null.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13
                || ret == 14 || ret == 10) {//可接受的边框检测结果
            TStatus recStatus = api.TR_RECOCR();
            DebugLog.debug("recStatus:" + recStatus);
            // A 400 status frees the image and ends the call at once with code 400 and no fields.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {//400 信息检验失败
                result = new DecodeResult();
                result.getCardInfo().setCode(400);
                result.getCardInfo().setDesc("信息检验失败");
                api.TR_FreeImage();
                return result;
            }
            // This check comes before the OK test, so a TR_FAIL card number state returns null
            // even when OCR reported TR_OK.
            TStatus cardNumState = api.TR_GetCardNumState();

            if (cardNumState == TStatus.TR_FAIL) {
                DebugLog.debug("status check faild");
                api.TR_FreeImage();
                return result;
            }

            // Any status other than TR_OK, including null, skips field reading and leaves the
            // result null.
            if (recStatus != null && recStatus == TStatus.TR_OK) {
                String cardNum = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
                String BankName = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
                String OrgCode = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
                String CardType = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
                String CardName = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
                // The summary is built here from the five labelled fields; a field the engine
                // returns as null appears as the text "null".
                String allInfo = "银行卡号: " + cardNum + "\n"
                        + "发卡行    : " + BankName + "\n"
                        + "机构代码: " + OrgCode + "\n"
                        + "卡种         : " + CardType + "\n"
                        + "卡名         : " + CardName + "\n";
                String jsontInfo = api.TR_GetJsonStringBuffer();
                Bitmap cardBmp = null;
                // Only a non-null card number produces a result; the other four fields may be null
                // and are stored as they are.
                if (cardNum != null) {
                    // The cropped card image is fetched only when the source bitmap is non-null
                    // and has nonzero width and height; otherwise the field image stays null.
                    if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                        try {
                            byte[] source = api.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                            int size = api.TR_GetFieldImageSize();
                            // The decode length comes from TR_GetFieldImageSize, not from the
                            // array length. A zero size or an empty array leaves cardBmp null.
                            if (size > 0 && source != null && source.length > 0) {
                                cardBmp = BitmapFactory.decodeByteArray(source, 0, size);
                            }
                        } catch (Exception e) {
                            // A decoding exception is printed and cardBmp stays null, so the
                            // result is still built, just without a field image.
                            e.printStackTrace();
                        }
                    }
                    result = new DecodeResult();
                    // Unlike recognizeQuick, this path always stores the framing rectangle.
                    result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
                    result.getCardInfo().setFieldString(TFieldID.TBANK_NUM, cardNum);
                    result.getCardInfo().setFieldString(TFieldID.TBANK_NAME, BankName);
                    result.getCardInfo().setFieldString(TFieldID.TBANK_ORGCODE, OrgCode);
                    result.getCardInfo().setFieldString(TFieldID.TBANK_CLASS, CardType);
                    result.getCardInfo().setFieldString(TFieldID.TBANK_CARD_NAME, CardName);
                    result.getCardInfo().setAllinfo(allInfo);
                    result.getCardInfo().setJsonInfo(jsontInfo);
                    result.setImage(bitmap);
                    result.setFieldImage(cardBmp);
                    // Code 200 marks success; the only other codes this class sets are 400 and, in
                    // recognizeQuick, 0.
                    result.getCardInfo().setCode(200);
                    result.getCardInfo().setDesc("识别完成");
                }
            }
        }
        // Every path that gets past a successful load and has not already freed the image ends
        // here, including a rejected margin check.
        api.TR_FreeImage();
        return result;
    }

    /**
     * Runs OCR on the whole frame with no margin check and no card number state check. It returns
     * null only when loading fails; every other path returns a result with code 200, 400 or 0.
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
            // Unlike in recognize, the saved file name here carries only the timestamp.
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
            String cardNum = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
            String BankName = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
            String OrgCode = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
            String CardType = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
            String CardName = api.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
            String allInfo = "银行卡号: " + cardNum + "\n"
                    + "发卡行    : " + BankName + "\n"
                    + "机构代码: " + OrgCode + "\n"
                    + "卡种         : " + CardType + "\n"
                    + "卡名         : " + CardName + "\n";
            String jsontInfo = api.TR_GetJsonStringBuffer();
            Bitmap cardBmp = null;
            if (cardNum != null) {
                if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                    try {
                        byte[] source = api.TR_GetFieldImage(TFieldID.TBANK_IMG_STREAM);
                        int size = api.TR_GetFieldImageSize();
                        if (size > 0 && source != null && source.length > 0) {
                            cardBmp = BitmapFactory.decodeByteArray(source, 0, size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                result = new DecodeResult();
                result.getCardInfo().setFieldString(TFieldID.TBANK_NUM, cardNum);
                result.getCardInfo().setFieldString(TFieldID.TBANK_NAME, BankName);
                result.getCardInfo().setFieldString(TFieldID.TBANK_ORGCODE, OrgCode);
                result.getCardInfo().setFieldString(TFieldID.TBANK_CLASS, CardType);
                result.getCardInfo().setFieldString(TFieldID.TBANK_CARD_NAME, CardName);
                result.getCardInfo().setAllinfo(allInfo);
                result.getCardInfo().setJsonInfo(jsontInfo);
                // When decode-in-rect of take mode is set, the framing rectangle is left out of
                // the result.
                if (!config.isDecodeInRectOfTakeMode()) {
                    result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
                }
                result.setImage(bitmap);
                result.setFieldImage(cardBmp);
                result.getCardInfo().setCode(200);
                result.getCardInfo().setDesc("识别完成");
            } else {
                // A TR_OK run with no card number still returns a result, with code 0, which
                // differs from the null returned on a load failure.
                result = new DecodeResult();
                result.getCardInfo().setCode(0);
                result.getCardInfo().setDesc("识别失败");
            }
        } else {
            // A null status, or any non-OK status other than 400, also gives code 0.
            result = new DecodeResult();
            result.getCardInfo().setCode(0);
            result.getCardInfo().setDesc("识别失败");
        }
        api.TR_FreeImage();
        return result;
    }
}
