package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/**
 * Liveness through the page: the front camera films the small portrait under src/test/resources, the
 * live face is compared with the image at the url. The face engine is the one the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessModuleTest {

    /**
     * A path relative to the working directory, so the tests must run from the module root for the
     * files to be found.
     */
    private static final String FACES = "src/test/resources/com/calverex/ksout/";

    @Before
    public void startEngine() throws InterruptedException {
        // Waits for the face engine the application starts on its own thread; without this wait,
        // the liveness screen could reach an engine that is not ready.
        AppStart.awaitFaceEngine();
        // Set before each test, so every liveness screen films the same portrait whatever photo
        // the URL names.
        System.setProperty("camera.image", FACES + "face_portrait.jpg");
    }

    @Test
    public void theLiveFaceMatchesThePhotoOfTheSamePersonOnly() throws Exception {
        // The filmed face is always face_portrait.jpg, so only the identical photo matches; any
        // other photo yields the failure text.
        assertEquals(Collections.singletonList("success"), liveness("face_portrait.jpg").answers);
        assertEquals(Collections.singletonList("活体检测失败"), liveness("face_other.jpg").answers);
    }

    @Test
    public void cancelCodesLeaveTheCallbackSilentAndTheErrorFlagFails() throws Exception {
        UniHost host = new UniHost(new LivenessModule());
        host.call("liveness", "{\"url\":\"" + url("face_portrait.jpg") + "\"}");
        // A cancelled result and a result code of 0x101 with an empty intent both leave the
        // callback silent, as the next assertion checks.
        shadowOf(host.page).callOnActivityResult(LivenessModule.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        shadowOf(host.page).callOnActivityResult(LivenessModule.REQUEST_CODE, 0x101, new Intent());
        assertTrue(host.answers.isEmpty());
        // An OK result carrying result_deal_error_inner set to true is answered with the failure
        // text, not success.
        Intent error = new Intent().putExtra("result_deal_error_inner", true);
        shadowOf(host.page).callOnActivityResult(LivenessModule.REQUEST_CODE, Activity.RESULT_OK, error);
        assertEquals(Collections.singletonList("活体检测失败"), host.answers);
    }

    /**
     * Fails the test if no answer arrives within 60 seconds; otherwise it returns the host for its
     * answers to be inspected.
     */
    private static UniHost liveness(String photo) throws Exception {
        UniHost host = new UniHost(new LivenessModule());
        host.call("liveness", "{\"url\":\"" + url(photo) + "\"}");
        assertTrue(host.runUntilAnswered(60_000));
        return host;
    }

    private static String url(String photo) {
        // Turns the relative path into an absolute file: URI, the form the module's url option
        // receives.
        return new File(FACES + photo).toURI().toString();
    }
}
