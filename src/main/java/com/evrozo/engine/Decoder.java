/*
 * Defines the contract every recognition engine fulfils. Each method takes a bitmap, the framing
 * rectangle, the finder view, the shared engine and the config, and returns a DecodeResult or
 * null.
 */
package com.evrozo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.idcard.TRECAPI;
import com.evrozo.android.cameraview.DecodeResult;
import com.evrozo.android.cameraview.FinderView;

/**
 * 解码器：扫码模式用recognize（含边框检测），拍照模式用recognizeQuick。
 */
public interface Decoder {

    DecodeResult recognize(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                           TRECAPI api, EngineConfig config);

    DecodeResult recognizeQuick(Bitmap bitmap, Rect framingRect, FinderView finderView, Context ctx,
                                TRECAPI api, EngineConfig config);
}
