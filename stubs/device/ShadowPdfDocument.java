// Stands in for the device's PDF writer behind android.graphics.pdf.PdfDocument under Robolectric, where
// the native document never opens ("document is closed!"). Each page's Canvas draws on a white bitmap at
// two pixels per PDF point; writeTo writes the finished pages as a PDF (Apache PDFBox), each page one JPEG
// image of its size in points. Pages must be started and finished in turn, as on a device.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike a device, whose page Canvas records vector PDF content, this keeps each page only as a
 * bitmap at two pixels per point, so text and shapes reach the file as a JPEG picture with no text
 * to select or search.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final float PIXELS_PER_POINT = 2f;

    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<Bitmap> pageImages = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentImage;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        currentImage = Bitmap.createBitmap(Math.round(pageInfo.getPageWidth() * PIXELS_PER_POINT),
                Math.round(pageInfo.getPageHeight() * PIXELS_PER_POINT), Bitmap.Config.ARGB_8888);
        currentImage.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentImage);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        if (page != currentPage) {
            throw new IllegalStateException("invalid page");
        }
        pageInfos.add(page.getInfo());
        pageImages.add(currentImage);
        // The page's canvas goes with it, as on a device.
        ReflectionHelpers.setField(page, "mCanvas", null);
        currentPage = null;
        currentImage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // A null stream is not refused up front here, unlike the device's writeTo, which throws
        // IllegalArgumentException before writing anything.
        throwIfClosed();
        if (currentPage != null) {
            throw new IllegalStateException("Current page not finished!");
        }
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pageInfos.size(); i++) {
                PdfDocument.PageInfo info = pageInfos.get(i);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                pageImages.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                PDImageXObject image = JPEGFactory.createFromByteArray(pdf, jpeg.toByteArray());
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
        out.flush();
    }

    @Implementation
    protected void close() {
        closed = true;
        pageImages.clear();
        currentPage = null;
        currentImage = null;
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
    }
}
