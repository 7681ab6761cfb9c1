package com.evrozo.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.evrozo.android.cameraview.CropInfo;
import com.evrozo.engine.EngineConfig;
import com.idcard.TengineID;

import cn.seldevia.zk.OcrDocModule;
import cn.seldevia.zk.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The ID-card screen as ocrDoc opens it, on a 1920x1080 phone held in landscape, its camera filming a
 * bare table (nothing to recognise).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private UniHost host;
    private CameraActivity screen;

    @Before
    public void openTheIdCardScreen() throws Exception {
        System.clearProperty("camera.image");
        host = new UniHost(new OcrDocModule());
        host.call("ocrDoc", "{\"docType\":\"idcard\",\"resultType\":1}");
        assertTrue(host.runUntil(() -> host.screens.size() == 2 && host.top().findViewById(android.R.id.content).getWidth() > 0, 30_000));
        screen = (CameraActivity) host.top();
    }

    @Test
    public void finderAndCropRectsFollowTheLandscapeFinderPercents() {
        // 66% of the width, 63% of that high, in the middle of the 1920x1080 screen
        assertEquals(new Rect(327, 141, 1593, 939), screen.cameraView.getFinderView().getmFramingRect());

        // the 1280x960 preview frame: the whole width shows, its top 720 rows fill the screen's height
        CropInfo scan = screen.cameraView.calculationRect(false);
        assertEquals(new Rect(218, 94, 1062, 626), scan.getRect());
        assertEquals(1280, scan.getSize().getWidth());
        assertEquals(960, scan.getSize().getHeight());
        // the 1600x1200 picture: its top 900 rows fill the screen's height
        CropInfo take = screen.cameraView.calculationRect(true);
        assertEquals(new Rect(272, 117, 1327, 782), take.getRect());
        assertEquals(1600, take.getSize().getWidth());
        assertEquals(1200, take.getSize().getHeight());
    }

    @Test
    public void modeButtonTurnsScanToTakeAndBackAndCloseEndsWithoutAnswer() throws Exception {
        assertEquals(EngineConfig.EngingModeType.SCAN, screen.curMode);
        assertEquals(View.INVISIBLE, screen.captureButton.getVisibility());

        // in scan mode the switch waits for the frame being decoded, behind the tip dialog
        host.clicks.add("capture_mode_change");
        assertTrue(host.runUntil(() -> screen.curMode == EngineConfig.EngingModeType.TAKE && !screen.tipDialog.isShowing(), 30_000));
        assertEquals(View.VISIBLE, screen.captureButton.getVisibility());

        host.clicks.add("capture_mode_change");
        assertTrue(host.runUntil(() -> screen.curMode == EngineConfig.EngingModeType.SCAN, 30_000));
        assertEquals(View.INVISIBLE, screen.captureButton.getVisibility());

        host.clicks.add("capture_close");
        assertTrue(host.runUntil(() -> host.screens.size() == 1, 30_000));
        assertTrue(host.answers.isEmpty());
        assertEquals("取消操作", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfigWithoutAnEngineClosesTheScreen() {
        Intent intent = new Intent(host.page, CameraActivity.class).putExtra("EngineConfig", new EngineConfig(null, TengineID.TIDCARD2));
        CameraActivity noEngine = Robolectric.buildActivity(CameraActivity.class, intent).create().get();

        assertTrue(noEngine.isFinishing());
        assertEquals("引擎为空", ShadowToast.getTextOfLatestToast());
    }
}
