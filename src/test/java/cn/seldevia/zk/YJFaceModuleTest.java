/*
 * Drives YJFaceModule through UniHost. Each test builds a fresh host, calls YJFace with empty
 * options, queues clicks and an album answer, and runs the looper until the callback answers or a
 * screen shows an expected text. The camera's picture is chosen through the camera.image system
 * property, which startApp resets and some tests point at noface.jpg. Collected photos are checked
 * by assertCollected: 480 x 640, at most 40 KiB, and watermarked.
 */
package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.FaceParameterConfig;
import com.calverex.ksout.MyFileManager;
import com.calverex.ksout.ui.CollectPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Photo collection through the page: the front camera or the album gives the small portrait under
 * src/test/resources, the screens check it and save the photo, with the face engine MyApplication starts,
 * on a device with an xhdpi screen and 2 GB free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class YJFaceModuleTest {

    /**
     * A relative path, resolved against the directory the tests run in; both camera.image and
     * host.album take file paths under it.
     */
    private static final String FACES = "src/test/resources/com/calverex/ksout/";

    private Application app;

    @Before
    public void startApp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        AppStart.awaitFaceEngine();
        // Reset before every test because some tests set camera.image to noface.jpg, and a system
        // property outlives the test that set it.
        System.setProperty("camera.image", FACES + "face_portrait.jpg");
    }

    @Test
    public void theFrontCameraCapturesOnItsOwn() throws Exception {
        // Nothing else is clicked, so the photo comes from the camera alone, and usePhoto only
        // confirms the result dialog.
        assertCollected(usePhoto(yjFace()));
    }

    @Test
    public void anAlbumPortraitBecomesAPhoto() throws Exception {
        // the camera films no face, so only the album can give the photo
        System.setProperty("camera.image", FACES + "noface.jpg");
        UniHost host = yjFace();
        host.album = FACES + "face_portrait.jpg";
        // Queued before any run loop; UniHost clicks it once a shown view named c1_album_selector
        // appears, and answers the pick with host.album.
        host.clicks.add("c1_album_selector");
        String path = usePhoto(host);
        assertCollected(path);
        // The grey wall beside the head is now the background colour; the face is kept.
        Bitmap photo = BitmapFactory.decodeFile(path);
        int background = Color.parseColor(new FaceParameterConfig().backgroundColor);
        // Points 40 and 440 across, at row 200, lie beside the head in the 480-wide photo, while
        // 240, 240 lies inside the face.
        assertColour(background, photo.getPixel(40, 200));
        assertColour(background, photo.getPixel(440, 200));
        assertNotEquals(background, photo.getPixel(240, 240));
    }

    @Test
    public void aSmallAlbumPictureIsRefusedAndAMarked480x640PhotoIsTakenAsIs() throws Exception {
        File marked = new File(app.getCacheDir(), "marked.jpg");
        Bitmap portrait = BitmapFactory.decodeFile(FACES + "face_portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(marked)) {
            // A 480 x 640 crop of the portrait, written as a JPEG at quality 90 and then passed
            // through encryptFile before the host is built.
            Bitmap.createBitmap(portrait, 0, 0, 480, 640).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FaceEngineUtils.encryptFile(marked);
        UniHost host = yjFace();
        host.album = FACES + "noface.jpg";
        host.clicks.add("c1_album_selector");
        // noface.jpg is answered first, and the run waits until 图片过小 is shown before the album
        // answer is changed.
        assertTrue(host.runUntil(() -> host.shows().contains("图片过小"), 10_000));
        host.album = marked.getPath();
        // The pick is repeated through 重新选择, now answered with the marked file.
        host.clicks.add("重新选择");
        // The callback is expected to receive the marked file's own path.
        assertEquals(marked.getPath(), usePhoto(host));
    }

    @Test
    public void theRecordsDeleteOnePhotoAndSelectAnother() throws Exception {
        File dir = MyFileManager.getPhotoCollectDir(app);
        File older = new File(dir, "1.jpg");
        File newer = new File(dir, "2.jpg");
        Files.copy(new File(FACES + "face_other.jpg").toPath(), older.toPath());
        Files.copy(new File(FACES + "face_portrait.jpg").toPath(), newer.toPath());
        // 2.jpg is made one second newer than 1.jpg, and the test expects the first iv_img found,
        // the top record, to be 2.jpg.
        assertTrue(newer.setLastModified(older.lastModified() + 1000));
        UniHost host = yjFace();
        host.clicks.addAll(Arrays.asList("c1_photo_record_selector", "iv_img", "删除"));
        // Waits on the file itself, since deletion is the effect the test checks.
        assertTrue(host.runUntil(() -> !newer.exists(), 10_000));
        RecyclerView records = host.top().findViewById(com.calverex.ksout.R.id.recycler_view);
        // One record is left, 1.jpg.
        assertEquals(1, records.getAdapter().getItemCount());
        host.clicks.addAll(Arrays.asList("iv_img", "选择"));
        // Selecting the remaining record returns 1.jpg's path.
        assertEquals(older.getPath(), usePhoto(host));
    }

    @Test
    public void theMaskIsClearInsideItsFrame() throws Exception {
        System.setProperty("camera.image", FACES + "noface.jpg");
        UniHost host = yjFace();
        // Waits for the collection screen to be on top and for its mask view to hold a bitmap; the
        // camera sees no face.
        assertTrue(host.runUntil(() -> host.top() instanceof CollectPhotoActivity && mask(host) != null, 10_000));

        Bitmap mask = mask(host);
        int[] pixels = new int[mask.getWidth() * mask.getHeight()];
        mask.getPixels(pixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
        // Starts at the highest alpha, 255, and keeps the lowest over every pixel; 0 means at
        // least one fully clear pixel, while the corner at 0, 0 stays at 0xCC, which is 204.
        int clearest = 255;
        for (int pixel : pixels) {
            clearest = Math.min(clearest, Color.alpha(pixel));
        }
        assertEquals(0, clearest);
        assertEquals(0xCC, Color.alpha(mask.getPixel(0, 0)));
    }

    @Test
    public void backingOutOfTheResultDialogClosesThePageWithoutAnAnswer() throws Exception {
        UniHost host = yjFace();
        // Waits up to 30 seconds for 采集结果 to be shown.
        assertTrue(host.runUntil(() -> host.shows().contains("采集结果"), 30_000));

        // Backs out of the latest dialog directly, not through a queued click.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Only the page is left once the collector has finished and been popped, and answers must
        // still be empty.
        assertTrue(host.runUntil(() -> host.screens.size() == 1, 10_000));
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void aRecreatedPageWaitsForTheCollectorItStarted() throws Exception {
        UniHost host = yjFace();
        assertTrue(host.runUntil(() -> host.top() instanceof CollectPhotoActivity, 10_000));

        // Recreates the collection screen; the new instance must not start another screen for a
        // result, and the photo still arrives.
        host.screens.get(1).recreate();
        assertNull(shadowOf(host.screens.get(1).get()).getNextStartedActivityForResult());
        assertCollected(usePhoto(host));
    }

    private static UniHost yjFace() throws Exception {
        // Each test starts from a new host and module, with YJFace called on empty options.
        UniHost host = new UniHost(new YJFaceModule());
        host.call("YJFace", "{}");
        return host;
    }

    /** The picture the collection screen lays over the camera's preview, once it has one. */
    private static Bitmap mask(UniHost host) {
        ImageView view = host.top().findViewById(com.calverex.ksout.R.id.c1_mask);
        // null while the view is absent or holds no bitmap yet.
        return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Clicks 使用照片 in the result dialog; the path the callback receives. */
    private static String usePhoto(UniHost host) throws Exception {
        host.clicks.add("使用照片");
        assertTrue(host.runUntilAnswered(30_000));
        // Exactly one answer is expected.
        assertEquals(1, host.answers.size());
        return (String) host.answers.get(0);
    }

    /** The JPEG's colour, within what its compression changes. */
    private static void assertColour(int expected, int actual) {
        // A tolerance of 8 on each of red, green and blue.
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    private static void assertCollected(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, filling outWidth and outHeight without loading pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(480, options.outWidth);
        assertEquals(640, options.outHeight);
        // 40 * 1024 is 40960 bytes.
        assertTrue(new File(path).length() <= 40 * 1024);
        assertTrue(FaceEngineUtils.containWatermark(path));
    }
}
