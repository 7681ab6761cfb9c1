package cn.seldevia.zk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calverex.ksout.FaceEngineUtils;
import com.calverex.ksout.LocalFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's application starts every part the modules use, the face engine on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void theAppStartsItsPartsAndTheFaceEngineReportsTheModelsAbilities() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        AppStart.awaitFaceEngine();
        // the model lists detection, attributes, comparison and body segmentation
        for (int code : new int[]{1, 2, 3, 6}) {
            assertTrue(FaceEngineUtils.isFunctionAvailable(code));
        }
        assertFalse(FaceEngineUtils.isFunctionAvailable(7));
        assertTrue(LocalFileManager.getInstance().getExternalFilesDir("xcz").isDirectory());
    }
}
