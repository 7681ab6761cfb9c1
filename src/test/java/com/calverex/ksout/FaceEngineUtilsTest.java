/*
 * Runs the face engine and OpencvHelper on bitmaps loaded as resources beside this class, after
 * AppStart.awaitFaceEngine returns. One test expects errorCode 16 when a picture without a face is
 * compared. The other draws a darkened copy and checks its brightness is about a third of the
 * original's.
 */
package com.calverex.ksout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.calverex.ksout.result.CompareResult;

import cn.seldevia.zk.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.OpencvHelper;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

/**
 * The face engine on small copies of ../shared/data: face_portrait.jpg (its upper left 520 x 720
 * at full scale) and noface.jpg (at 0.4 scale).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineUtilsTest {

    @Before
    public void startEngine() throws InterruptedException {
        AppStart.awaitFaceEngine();
    }

    @Test
    public void aPictureWithNoFaceIsNotCompared() {
        // noface.jpg goes first; the test expects errorCode 16 in the result.
        assertEquals(16, compare(image("noface.jpg"), image("face_portrait.jpg")).errorCode);
    }

    @Test
    public void brightnessIsTheMeanValueSoAThirdAsBrightAnImageRanksLower() {
        Bitmap bright = image("face_portrait.jpg");
        Bitmap dark = Bitmap.createBitmap(bright.getWidth(), bright.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Multiplies each channel by 0x55 out of 0xFF, that is 85/255 or a third, and adds
        // nothing, so each pixel of dark is a third of bright's.
        paint.setColorFilter(new LightingColorFilter(0x555555, 0));
        new Canvas(dark).drawBitmap(bright, 0, 0, paint);
        double brightValue = OpencvHelper.getBitmapBright(bright);
        double darkValue = OpencvHelper.getBitmapBright(dark);
        assertTrue(darkValue < brightValue);
        // A delta of 1 allows for rounding: a mean of 120 expects about 40.
        assertEquals(brightValue / 3, darkValue, 1);
    }

    private static CompareResult compare(Bitmap photo1, Bitmap photo2) {
        CompareResult result = new CompareResult();
        // faceBitmapCompare fills the given result in place, and the caller reads errorCode from
        // it.
        FaceEngineUtils.faceBitmapCompare(photo1, photo2, result);
        return result;
    }

    private static Bitmap image(String name) {
        // getResourceAsStream resolves the name against this class's package, so the images sit
        // beside it under src/test/resources.
        try (InputStream in = FaceEngineUtilsTest.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
