// Stand-in for the OCR engine's API (the engine itself is a native library that cannot be had):
// the members the project calls. TRECAPIImpl implements it.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

public interface TRECAPI {

    TStatus TR_StartUP(Context context, String key);

    String TR_GetEngineTimeKey();

    String TR_GetUseTimeString();

    String TR_GetCopyrightInfo();

    TStatus TR_ClearUP();

    TStatus TR_SetSupportEngine(TengineID id);

    TStatus TR_SetParam(TParam param, int value);

    TStatus TR_LoadMemBitMap(Bitmap bitmap);

    TStatus TR_LoadImage(String path);

    TStatus TR_SaveImage(String path);

    /**
     * Bit mask of the card edges found along the rect's sides: left 1, top 2, right 4, bottom 8; with
     * T_SET_SCAN_MODE on, 16 when all four are found.
     */
    int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom);

    TStatus TR_RECOCR();

    TStatus TR_GetCardNumState();

    String TR_GetOCRFieldStringBuf(TFieldID field);

    String TR_GetOCRStringBuf();

    String TR_GetJsonStringBuffer();

    byte[] TR_GetFieldImage(TFieldID field);

    int TR_GetFieldImageSize();

    byte[] TR_GetHeadImgBuf();

    int TR_GetHeadImgBufSize();

    TengineID TR_GetCardType();

    TStatus TR_FreeImage();
}
