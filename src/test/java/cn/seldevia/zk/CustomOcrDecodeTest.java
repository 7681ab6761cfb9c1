/*
 * Checks the album path of the document decoder on a picture that contains no page. A Robolectric
 * test builds a real engine and config for the document type and expects
 * CustomOcrDecode.decodeByBitmap to report code 800.
 */
package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.evrozo.engine.EngineConfig;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomOcrDecodeTest {

    @Test
    public void anAlbumPictureWithNoPageGivesTheRecognitionFailureCode() {
        TRECAPI api = new TRECAPIImpl();
        EngineConfig config = new EngineConfig(api, TengineID.TIDDOCUMENT);
        // only the dark table
        Bitmap table = Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565);
        // Fills every pixel with one opaque dark grey, so the picture has no edges that could be
        // taken for a page.
        table.eraseColor(0xff303030);

        // The call passes the same engine and type that the config already holds.
        assertEquals(800, CustomOcrDecode.decodeByBitmap(config, table, api, TengineID.TIDDOCUMENT).getCode());
    }
}
