/*
 * Reads Chinese ID cards through the shared engine. Both entry points follow the same sequence:
 * load the bitmap, optionally save it, run OCR, map the special 400 status, build the result with
 * readCard, and free the image. recognize first asks the engine for a border check inside the
 * framing rectangle and reads only on an accepted result. recognizeQuick skips that check and
 * always returns a result once the load succeeds. Each call's result passes through the instance
 * field, so calls on one instance must not overlap.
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
 * 身份证解码
 */
public class IdCardEngine implements Decoder {

    private static final String TAG = "a";
    /**
     * Shared by both entry points and cleared at the start of each call, so a stale result from an
     * earlier frame is never returned.
     */
    DecodeResult result = null;

    @Override
    public DecodeResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                  TRECAPI api, EngineConfig config) {
        result = null;
        // On a load failure the method returns null without calling TR_FreeImage, because nothing
        // was loaded to free.
        if (api.TR_LoadMemBitMap(bitmap) == TStatus.TR_FAIL) {
            DebugLog.debug("engine load bitmap faild");
            return result;
        }
        // With a 10,20,300,200 rectangle the saved file is named like
        // <path>/<millis>(10_20_300_200).jpg, so the frame can be matched to its crop later.
        if (config.isEngineSaveBitmap()) {//保存文件
            api.TR_SaveImage(config.getEngineSavePath() + "/" + System.currentTimeMillis() + "(" + framingRect.left + "_" + framingRect.top + "_" + framingRect.right + "_" + framingRect.bottom + ").jpg");
        }
        // The border check looks only inside the framing rectangle and returns an int code. The
        // finder view receives that code before acceptance is tested, so the on-screen alignment
        // lines update even for rejected frames.
        int ret = api.TR_BankJudgeExist4Margin(framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
        finderView.setAlignmentLine(ret);
        DebugLog.debug("finded ret:" + ret);
        // Only these six codes go on to OCR; any other code skips recognition, frees the image and
        // returns null.
        if (ret == 15 || ret == 7 || ret == 11 || ret == 13
                || ret == 14 || ret == 10) {//可接受的边框检测结果
            TStatus recStatus = api.TR_RECOCR();
            DebugLog.debug("recStatus:" + recStatus);
            // The 400 status is checked before the card-number state, so a failed information
            // check returns code 400 rather than null.
            if (recStatus == TStatus.ERR_HTTP_RECEIVE_400) {//400 信息检验失败
                result = new DecodeResult();
                result.getCardInfo().setCode(400);
                result.getCardInfo().setDesc("信息检验失败");
                api.TR_FreeImage();
                return result;
            }
            // A failing card-number state returns null even when OCR reported TR_OK; the image is
            // freed first, as on every return after a successful load.
            if (api.TR_GetCardNumState() == TStatus.TR_FAIL) {
                DebugLog.debug("status check faild");
                api.TR_FreeImage();
                return result;
            }
            // Statuses other than TR_OK and 400 leave the result null. A readCard result gets the
            // rectangle attached for the caller.
            if (recStatus == TStatus.TR_OK) {
                result = readCard(bitmap, api, config);
                if (result != null) {
                    result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
                }
            }
        }
        // Reached for accepted and rejected frames alike, so every successful load is matched by
        // one free.
        api.TR_FreeImage();
        return result;
    }

    @Override
    public DecodeResult recognizeQuick(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                       TRECAPI api, EngineConfig config) {
        // Take mode runs OCR on the whole loaded bitmap without any border check.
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
        if (recStatus == TStatus.TR_OK) {
            result = readCard(bitmap, api, config);
        }
        // After a successful load, this method never returns null: an OCR miss becomes code 0 with
        // a failure description.
        if (result == null) {
            result = new DecodeResult();
            result.getCardInfo().setCode(0);
            result.getCardInfo().setDesc("识别失败");
        } else if (!config.isDecodeInRectOfTakeMode()) {
            result.getCardInfo().setFramingRectIntArr(new int[]{framingRect.left, framingRect.top, framingRect.right, framingRect.bottom});
        }
        api.TR_FreeImage();
        return result;
    }

    /**
     * 读取正面（姓名）或背面（签发机关）的字段；抠图时以裁出的证件为图片，小图为头像。都未读到时返回null。
     */
    private DecodeResult readCard(Bitmap bitmap, TRECAPI api, EngineConfig config) {
        // All nine fields are read before the front/back test, so a back-side read still carries
        // nulls for the front fields, and the reverse.
        String name = api.TR_GetOCRFieldStringBuf(TFieldID.NAME);
        String sex = api.TR_GetOCRFieldStringBuf(TFieldID.SEX);
        String folk = api.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
        String birthday = api.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
        String address = api.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
        String num = api.TR_GetOCRFieldStringBuf(TFieldID.NUM);
        String passNum = api.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
        String issue = api.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
        String period = api.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
        // A front side yields a name and a back side yields an issuing authority; with neither,
        // the frame counts as unread.
        if (name == null && issue == null) {
            return null;
        }
        DecodeResult decodeResult = new DecodeResult();
        decodeResult.getCardInfo().setFieldString(TFieldID.NAME, name);
        decodeResult.getCardInfo().setFieldString(TFieldID.SEX, sex);
        decodeResult.getCardInfo().setFieldString(TFieldID.FOLK, folk);
        decodeResult.getCardInfo().setFieldString(TFieldID.BIRTHDAY, birthday);
        decodeResult.getCardInfo().setFieldString(TFieldID.ADDRESS, address);
        decodeResult.getCardInfo().setFieldString(TFieldID.NUM, num);
        decodeResult.getCardInfo().setFieldString(TFieldID.IDC_PASS_NUM, passNum);
        decodeResult.getCardInfo().setFieldString(TFieldID.ISSUE, issue);
        decodeResult.getCardInfo().setFieldString(TFieldID.PERIOD, period);
        decodeResult.getCardInfo().setAllinfo(api.TR_GetOCRStringBuf());
        decodeResult.getCardInfo().setJsonInfo(api.TR_GetJsonStringBuffer());
        // The input bitmap is the default image, and the matting and portrait steps below may
        // override or add to it.
        decodeResult.setImage(bitmap);
        if (config.isbMattingOfIdcard()) {//抠图
            Bitmap card = decodeImage(api.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE), api.TR_GetFieldImageSize());
            if (card != null) {
                decodeResult.setImage(card);
            }
        }
        if (config.isOpenSmallPicture()) {//头像
            decodeResult.setFieldImage(decodeImage(api.TR_GetHeadImgBuf(), api.TR_GetHeadImgBufSize()));
        }
        decodeResult.getCardInfo().setCode(200);
        decodeResult.getCardInfo().setDesc("识别完成");
        return decodeResult;
    }

    /**
     * Decodes the first size bytes of source. Zero or negative size, a null array or an empty
     * array give null, as does any content BitmapFactory cannot decode.
     */
    private static Bitmap decodeImage(byte[] source, int size) {
        if (size > 0 && source != null && source.length > 0) {
            return BitmapFactory.decodeByteArray(source, 0, size);
        }
        return null;
    }
}
