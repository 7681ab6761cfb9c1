package com.evrozo.android.cameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The camera layer through Camera1Impl on the device stand-in that films the named image: frames and
 * pictures come in the camera's layout with a rotation that, undone, shows the image upright.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {

    private static final String IMAGE = "src/test/resources/camera/idcard.jpg";

    private Camera1Impl camera;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private Bitmap picture;
    private int pictureRotation;

    @Before
    public void openCamera() {
        System.setProperty("camera.image", IMAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = new Camera1Impl(new SurfaceViewPreview(activity, new FrameLayout(activity)), activity);
        camera.setAutoFocus(true);
        camera.setMaximumWidth(2500);
        camera.setMaximumPreviewWidth(2000);
        camera.setOnFrameBytesListener((nv21, width, height, rotation) -> {
            frame = nv21;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        });
        camera.setOnPictureTakenListener((bitmap, rotation) -> {
            picture = bitmap;
            pictureRotation = rotation;
        });
    }

    @Test
    public void framesOfBothCamerasTurnUpright() throws Exception {
        assertTrue(camera.start());
        for (int facing : new int[] {0, CameraView.FACING_FRONT}) {
            camera.setFacing(facing);
            frame = null;
            runUntil(() -> frame != null);
            assertEquals(camera.getPreviewSize().getWidth(), frameWidth);
            assertEquals(camera.getPreviewSize().getHeight(), frameHeight);
            assertEquals(frameWidth * frameHeight * 3 / 2, frame.length);
            int[] luma = new int[frameWidth * frameHeight];
            for (int i = 0; i < luma.length; i++) {
                luma[i] = frame[i] & 0xff;
            }
            assertUpright(luma, frameWidth, frameHeight, frameRotation);
        }
        camera.stop();
    }

    @Test
    public void picturesTurnUpright() throws Exception {
        assertTrue(camera.start());
        camera.takePicture();
        runUntil(() -> picture != null);
        assertEquals(camera.getPictureSize().getWidth(), picture.getWidth());
        assertEquals(camera.getPictureSize().getHeight(), picture.getHeight());
        assertUpright(luma(picture), picture.getWidth(), picture.getHeight(), pictureRotation);
        camera.stop();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Turning the camera image back by its rotation must show the named image upright: its bright card,
     * cut from the dark table around it, matches the image cell by cell, and matches worse upside down.
     */
    private static void assertUpright(int[] luma, int width, int height, int rotation) throws IOException {
        assertEquals(0, rotation % 90);
        int turns = (360 - rotation) / 90 % 4;
        for (int i = 0; i < turns; i++) {
            luma = turnClockwise(luma, width, height);
            int w = width;
            width = height;
            height = w;
        }
        byte[] bytes = Files.readAllBytes(Paths.get(IMAGE));
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull(image);
        float[] expected = cells(luma(image), image.getWidth(), image.getHeight(), 0);
        float[] seen = cells(luma, width, height, 100);
        float upright = 0;
        float upsideDown = 0;
        for (int i = 0; i < seen.length; i++) {
            upright += Math.abs(seen[i] - expected[i]) / seen.length;
            upsideDown += Math.abs(seen[i] - expected[seen.length - 1 - i]) / seen.length;
        }
        assertTrue("upright " + upright + ", upside down " + upsideDown, upright < 8 && upsideDown > 2 * upright);
    }

    private static int[] turnClockwise(int[] luma, int width, int height) {
        int[] turned = new int[luma.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = luma[y * width + x];
            }
        }
        return turned;
    }

    private static int[] luma(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            argb[i] = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
        }
        return argb;
    }

    /** Mean brightness of 8x5 cells over the box of the pixels brighter than the threshold. */
    private static float[] cells(int[] luma, int width, int height, int threshold) {
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (luma[y * width + x] > threshold) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        assertTrue("nothing bright", right > left);
        float[] cells = new float[40];
        int[] counts = new int[40];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int cell = (y - top) * 5 / (bottom - top) * 8 + (x - left) * 8 / (right - left);
                cells[cell] += luma[y * width + x];
                counts[cell]++;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] /= counts[i];
        }
        return cells;
    }
}
