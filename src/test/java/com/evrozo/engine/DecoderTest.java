/*
 * Checks under Robolectric that an ID-card decoder refuses a frame whose scan rect holds no card.
 * The card is drawn into the left half of a white frame twice its width, and the rect sits inside
 * the empty right half.
 */
package com.evrozo.engine;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.evrozo.android.cameraview.FinderView;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FinderView finder = new FinderView(context);

    static Bitmap image(String name) {
        return BitmapFactory.decodeStream(DecoderTest.class.getResourceAsStream("/camera/" + name));
    }

    /**
     * Builds a TIDCARD2 config with head-image output, card matting and small pictures switched
     * on, so the refusal is checked with those options active.
     */
    private static EngineConfig idCardConfig() {
        TRECAPI api = new TRECAPIImpl();
        api.TR_SetSupportEngine(TengineID.TIDCARD2);
        api.TR_SetParam(TParam.T_SET_HEADIMG, 1);
        EngineConfig config = new EngineConfig(api, TengineID.TIDCARD2);
        config.setbMattingOfIdcard(true);
        config.setOpenSmallPicture(true);
        return config;
    }

    @Test
    public void idCardScanRefusesAFrameWithNoCardInTheRect() {
        Bitmap card = image("idcard.jpg");
        int w = card.getWidth();
        int h = card.getHeight();
        // the card beside the rect, not in it
        Bitmap frame = Bitmap.createBitmap(2 * w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(card, 0, 0, null);
        EngineConfig config = idCardConfig();
        Decoder decoder = new EngineFactory().createDecoder(TengineID.TIDCARD2);

        // The rect is inset by an eighth of the card's size from each side of the white half, so
        // the card's right edge at x = w stays outside it. With w = 800 and h = 400 the rect is
        // (900, 50, 1500, 350).
        Rect rect = new Rect(w + w / 8, h / 8, 2 * w - w / 8, h - h / 8);
        assertNull(decoder.recognize(frame, rect, finder, context, config.getEngine(), config));
    }
}
