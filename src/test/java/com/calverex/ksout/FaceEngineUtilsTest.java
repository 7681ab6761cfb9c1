package com.calverex.ksout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.calverex.ksout.result.CompareResult;
import com.calverex.ksout.result.VerifyResult;

import cn.seldevia.zk.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.OpencvHelper;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The face engine on small copies of ../shared/data: face_portrait.jpg (its upper left 520 x 720
 * at full scale), face_other.jpg (re-encoded) and noface.jpg (at 0.4 scale).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineUtilsTest {

    @Before
    public void startEngine() throws InterruptedException {
        AppStart.awaitFaceEngine();
    }

    @Test
    public void theSamePersonScoresAbove80AndAnotherPersonDoesNot() {
        Bitmap portrait = image("face_portrait.jpg");
        CompareResult smaller = compare(portrait, moved(portrait, 0.8f, 60, 40));
        CompareResult larger = compare(portrait, moved(portrait, 1.2f, -50, -40));
        CompareResult other = compare(portrait, image("face_other.jpg"));
        System.out.println("similarity: smaller copy " + smaller.errorMessage + ", larger copy " + larger.errorMessage
                + ", another person " + other.errorMessage);
        assertTrue(smaller.isSuccess() && smaller.similar > 80);
        assertTrue(larger.isSuccess() && larger.similar > 80);
        assertTrue(other.isSuccess() && other.similar <= 80);

        assertEquals(16, compare(image("noface.jpg"), portrait).errorCode);
    }

    @Test
    public void anAlbumPortraitBecomesAMarked480x640PhotoOnTheBackgroundColour() throws IOException {
        Bitmap portrait = image("face_portrait.jpg");
        // Every check the defaults turn on; this portrait's face box is about 210 px.
        FaceParameterConfig parameter = new FaceParameterConfig();
        VerifyResult result = new VerifyResult();
        FaceEngineUtils.verifyAlbumBitmap(portrait, parameter, result);
        assertTrue(result.getSuitableMessage(), result.isSuccess() && result.isEligible());
        Bitmap photo = result.target;
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        int background = Color.parseColor(parameter.backgroundColor);
        // The grey wall beside the head is now the background colour; the face is kept.
        assertEquals(background, photo.getPixel(40, 200));
        assertEquals(background, photo.getPixel(440, 200));
        assertNotEquals(background, photo.getPixel(240, 240));

        File file = new File(LocalFileManager.getInstance().getExternalFilesDir("xcz"), "photo.jpg");
        FaceEngineUtils.saveBitmap(photo, file.getPath(), 40 * 1024 - 18);
        assertFalse(FaceEngineUtils.containWatermark(file.getPath()));
        FaceEngineUtils.encryptFile(file);
        assertTrue(FaceEngineUtils.containWatermark(file.getPath()));
        try (InputStream in = new FileInputStream(file)) {
            assertEquals(480, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void brightnessIsTheMeanValueSoAThirdAsBrightAnImageRanksLower() {
        Bitmap bright = image("face_portrait.jpg");
        Bitmap dark = Bitmap.createBitmap(bright.getWidth(), bright.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0x555555, 0));
        new Canvas(dark).drawBitmap(bright, 0, 0, paint);
        double brightValue = OpencvHelper.getBitmapBright(bright);
        double darkValue = OpencvHelper.getBitmapBright(dark);
        assertTrue(darkValue < brightValue);
        assertEquals(brightValue / 3, darkValue, 1);
    }

    private static CompareResult compare(Bitmap photo1, Bitmap photo2) {
        CompareResult result = new CompareResult();
        FaceEngineUtils.faceBitmapCompare(photo1, photo2, result);
        return result;
    }

    private static Bitmap image(String name) {
        try (InputStream in = FaceEngineUtilsTest.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bitmap scaled and moved by (dx, dy) on white, at its own size. */
    private static Bitmap moved(Bitmap src, float scale, float dx, float dy) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        canvas.drawBitmap(src, matrix, null);
        return result;
    }
}
