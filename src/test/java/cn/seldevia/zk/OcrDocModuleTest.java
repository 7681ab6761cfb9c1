package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Both jobs of ocrDoc, from the JS call through the real screens, the device stand-ins and the engine
 * stand-in to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrDocModuleTest {

    private static final String CARD = "src/test/resources/camera/idcard.jpg";
    private static final String PAGE = "src/test/resources/ocr/doc.jpg";
    /** PAGE (595 x 842) on a dark table, with 120 px of table to each side and 90 px above and below. */
    private static final String PAGE_ON_TABLE = "src/test/resources/ocr/page_on_table.jpg";

    private UniHost ocrDoc(String cameraImage, String options) throws Exception {
        if (cameraImage != null) {
            System.setProperty("camera.image", cameraImage);
        } else {
            System.clearProperty("camera.image");
        }
        UniHost host = new UniHost(new OcrDocModule());
        host.call("ocrDoc", options);
        return host;
    }

    /** The answer is a JPEG of a page standing on its side; the screen left the page in take.pdf. */
    private static Bitmap assertPageImageAndPdf(UniHost host) throws Exception {
        assertTrue(host.runUntilAnswered(120_000));
        Bitmap page = BitmapFactory.decodeFile((String) host.answers.get(0));
        assertNotNull(page);
        assertTrue(page.getWidth() > page.getHeight());
        File pdf = new File(Environment.getExternalStorageDirectory(), "take.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertEquals(1, host.screens.size());
        return page;
    }

    @Test
    public void idCardScanAnswersTheNameAndNumberReadFromTheFrames() throws Exception {
        UniHost host = ocrDoc(CARD, "{\"docType\":\"idcard\",\"resultType\":1}");

        assertTrue(host.runUntilAnswered(120_000));
        JSONObject card = (JSONObject) host.answers.get(0);
        assertEquals("李明华", card.getString("NAME"));
        assertEquals("110108198805121234", card.getString("NUM"));
    }

    @Test
    public void documentShutterAnswersThePathOfThePageAndWritesThePdf() throws Exception {
        UniHost host = ocrDoc(PAGE, "{\"docType\":\"doc\",\"resultType\":2}");
        host.clicks.add("shutter");

        assertPageImageAndPdf(host);
    }

    @Test
    public void documentFromTheAlbumGoesThroughCustomOcrDecode() throws Exception {
        // the camera sees only the table; the photo of the page on the table comes from the album
        UniHost host = ocrDoc(null, "{\"docType\":\"doc\",\"resultType\":2}");
        host.album = PAGE_ON_TABLE;
        host.clicks.add("btn_custom_view_photo");

        // the page alone, turned a quarter as the module saves it; the whole photo is 1022 x 835
        Bitmap page = assertPageImageAndPdf(host);
        assertEquals(842, page.getWidth(), 10);
        assertEquals(595, page.getHeight(), 10);
    }

    @Test
    public void anAlbumPickThatIsNoReadablePictureClosesTheScreenWithoutAnAnswer() throws Exception {
        // a file that is no picture, then a file that is gone
        for (String picked : new String[]{"pom.xml", "src/test/resources/ocr/gone.jpg"}) {
            UniHost host = ocrDoc(null, "{\"docType\":\"doc\",\"resultType\":2}");
            host.album = picked;
            host.clicks.add("btn_custom_view_photo");

            assertTrue(picked, host.runUntil(() -> host.screens.size() == 1, 30_000));
            assertTrue(host.answers.isEmpty());
        }
    }

    @Test
    public void aDownloadWhoseDocumentIdIsNoNumberIsNotPicked() throws Exception {
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        Uri download = DocumentsContract.buildDocumentUri(downloads, "msf:12");
        UniHost host = ocrDoc(null, "{\"docType\":\"doc\",\"resultType\":2}");
        assertTrue(host.runUntil(() -> host.screens.size() == 2, 30_000));
        Activity screen = host.top();
        assertTrue(DocumentsContract.isDocumentUri(screen, download));

        shadowOf(screen).callOnActivityResult(200, Activity.RESULT_OK, new Intent().setData(download));
        assertTrue(host.runUntil(() -> true, 1_000));
        assertEquals(2, host.screens.size());
        assertFalse(screen.isFinishing());
    }
}
