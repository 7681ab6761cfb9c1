package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrozo.android.activity.CameraActivity;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;
import com.idcard.TFieldID;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomOcrDecodeTest {

    @Test
    public void decodeByBitmapReadsTheIdCardAndGivesTheFailureCodesOfRefusedImages() {
        Bitmap card = BitmapFactory.decodeStream(getClass().getResourceAsStream("/ocr/idcard.jpg"));
        TRECAPI api = new TRECAPIImpl();
        EngineConfig config = new EngineConfig(api, TengineID.TIDCARD2);
        config.setbMattingOfIdcard(true);
        config.setOpenSmallPicture(true);

        InfoCollection info = CustomOcrDecode.decodeByBitmap(config, card, api, TengineID.TIDCARD2);
        assertEquals(200, info.getCode());
        assertEquals("李明华", info.getFieldString(TFieldID.NAME));
        assertEquals("110108198805121234", info.getFieldString(TFieldID.NUM));
        assertNotNull(CameraActivity.takeBitmap);
        assertNotNull(CameraActivity.smallBitmap);

        assertEquals(802, CustomOcrDecode.decodeByBitmap(config, null, api, TengineID.TIDCARD2).getCode());
        Bitmap blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        assertEquals(800, CustomOcrDecode.decodeByBitmap(config, blank, api, TengineID.TIDCARD2).getCode());
    }
}
