package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.LocalFileManager;
import com.calverex.ksout.MyFileManager;
import com.calverex.ksout.SharePreferenceObj;
import com.calverex.ksout.ui.c1.Camera1ParamsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.OpencvHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Photo collection through the page: the front camera or the album gives the small portrait under
 * src/test/resources, the screens check it and save the photo; the app is started as MyApplication does,
 * on a device with an xhdpi screen and 2 GB free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class YJFaceModuleTest {

    private static final String FACES = "src/test/resources/com/calverex/ksout/";

    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        SharePreferenceObj.getInstance().init(app, app.getPackageName() + ".spData");
        Camera1ParamsManager.getInstance().init(app, "defaultCamera1ParamsV0001.json");
        LocalFileManager.getInstance().init(app);
        OpencvHelper.init();
        FaceEngineUtils.initFacePPApi(app);
        FaceEngineUtils.initFaceDetectApi();
        FaceEngineUtils.defaultFaceConfidenceFilter();
        FaceEngineUtils.initBodySegment(1);
        System.setProperty("camera.image", FACES + "face_portrait.jpg");
    }

    @Test
    public void theFrontCameraCapturesOnItsOwn() throws Exception {
        assertCollected(usePhoto(yjFace()));
    }

    @Test
    public void anAlbumPortraitBecomesAPhoto() throws Exception {
        UniHost host = yjFace();
        pick(host, new File(FACES + "face_portrait.jpg"));
        assertCollected(usePhoto(host));
    }

    @Test
    public void aSmallAlbumPictureIsRefusedAndAMarked480x640PhotoIsTakenAsIs() throws Exception {
        UniHost host = yjFace();
        pick(host, new File(FACES + "noface.jpg"));
        assertTrue(host.runUntil(() -> text(host, "图片过小") != null, 10_000));
        click(host, "重新选择");
        File marked = new File(app.getCacheDir(), "marked.jpg");
        Bitmap portrait = BitmapFactory.decodeFile(FACES + "face_portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(marked)) {
            Bitmap.createBitmap(portrait, 0, 0, 480, 640).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FaceEngineUtils.encryptFile(marked);
        answerPick(host, marked);
        assertEquals(marked.getPath(), usePhoto(host));
    }

    @Test
    public void theRecordsDeleteOnePhotoAndSelectAnother() throws Exception {
        File dir = MyFileManager.getPhotoCollectDir(app);
        File older = new File(dir, "1.jpg");
        File newer = new File(dir, "2.jpg");
        Files.copy(new File(FACES + "face_other.jpg").toPath(), older.toPath());
        Files.copy(new File(FACES + "face_portrait.jpg").toPath(), newer.toPath());
        assertTrue(newer.setLastModified(older.lastModified() + 1000));
        UniHost host = yjFace();
        click(host, "c1_photo_record_selector");
        click(host, "iv_img");
        click(host, "删除");
        assertTrue(host.runUntil(() -> !newer.exists(), 5_000));
        RecyclerView records = host.top().findViewById(com.calverex.ksout.R.id.recycler_view);
        assertEquals(1, records.getAdapter().getItemCount());
        click(host, "iv_img");
        click(host, "选择");
        assertEquals(older.getPath(), usePhoto(host));
    }

    private static UniHost yjFace() throws Exception {
        UniHost host = new UniHost(new YJFaceModule());
        host.call("YJFace", "{}");
        return host;
    }

    /** Clicks 使用照片 in the result dialog; the path the callback receives. */
    private static String usePhoto(UniHost host) throws Exception {
        click(host, "使用照片");
        assertTrue(host.runUntilAnswered(10_000));
        assertEquals(1, host.answers.size());
        return (String) host.answers.get(0);
    }

    private static void assertCollected(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(480, options.outWidth);
        assertEquals(640, options.outHeight);
        assertTrue(new File(path).length() <= 40 * 1024);
        assertTrue(FaceEngineUtils.containWatermark(path));
    }

    /** Clicks the album button and answers the album with the picture. */
    private static void pick(UniHost host, File picture) throws Exception {
        click(host, "c1_album_selector");
        answerPick(host, picture);
    }

    private static void answerPick(UniHost host, File picture) throws Exception {
        Activity screen = host.top();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    // --- to be replaced by UniHost's clicks

    private static void click(UniHost host, String name) throws Exception {
        View[] found = new View[1];
        assertTrue(name, host.runUntil(() -> (found[0] = find(host, name)) != null, 60_000));
        View view = found[0];
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View text(UniHost host, String name) {
        return find(host, name);
    }

    private static View find(UniHost host, String name) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = find(dialog.getWindow().getDecorView(), name);
                if (view != null) {
                    return view;
                }
            }
        }
        return find(host.top().getWindow().getDecorView(), name);
    }

    private static View find(View view, String name) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId()))
                || view instanceof TextView && name.contentEquals(((TextView) view).getText())
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() > 0
                && name.equals(view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
