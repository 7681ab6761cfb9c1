/*
 * Runs a camera OCR screen that can also decode a picture chosen from the gallery. On a successful
 * decode it writes the captured bitmap to a one-page PDF and returns the recognition result to the
 * caller. A gallery pick goes through openPhotos, onActivityResult and handleImage/getImagePath to
 * get a file path. decodePhoto then runs on a worker thread, stores the bitmap in the inherited
 * takeBitmap, and posts decodeSuccess or decodeFail back to the UI thread. The finder rectangle's
 * size, position and tip text are chosen from the inherited tengineID. The inherited tipDialog is
 * shown before a gallery decode and dismissed by the TAKE branches of both result callbacks.
 */
package cn.seldevia.zk;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.idcard.TRECAPI;
import com.idcard.TengineID;
import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SimpleCustomUIDocActivity extends CameraActivity {
    /**
     * 用户点击从相册选取按钮
     */
    protected ImageView btnPhoto;

    @Override
    protected void initBaseView() {
        super.initBaseView();
        // Looked up after the base initialisation; the id must be present in the inflated layout,
        // otherwise findViewById yields null and setOnClickListener throws.
        btnPhoto = findViewById(R.id.btn_custom_view_photo);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果当前不是拍照模式,先切换模式,再打开相册
                if (curMode != EngineConfig.EngingModeType.TAKE) {
                    // This matches decodePhoto, which reports every gallery result as TAKE mode.
                    changeMode();
                }
                openPhotos();
            }
        });
    }

    @Override
    protected boolean decodeSuccess(EngineConfig.EngingModeType engingMode, InfoCollection info) {
        // Wraps the single captured frame in a list, because the PDF writer takes one bitmap per
        // page; this yields a one-page document.
        List<Bitmap> list = new ArrayList<>();

        list.add(takeBitmap);
        // Writes take.pdf to the external storage root on the UI thread before the result is
        // returned, and overwrites the same file on each success. takeBitmap must be non-null
        // here; for gallery picks it is the bitmap decodePhoto just decoded.
        saveBitmapForPdf(list,Environment.getExternalStorageDirectory().getPath(),"take.pdf");


        // Gallery decodes show tipDialog and always report TAKE, so this branch dismisses the
        // dialog they opened.
        if (engingMode == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }

        // Reuses the launching intent so any extras the caller supplied travel back together with
        // the added info bundle; InfoCollection is Serializable, as putSerializable requires.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        // The result code comes from the engine configuration rather than being a fixed constant,
        // so the caller must match on that configured value.
        setResult(engineConfig.getResultCode(), intent);
        finish();

        return true;
    }


    //converted to PDF
    public File saveBitmapForPdf(List<Bitmap> list, String filePath, String fileName) {
        //创建pdf文档
        PdfDocument pdf = new PdfDocument();
        //设置文件的尺寸大小
        int pageWidth = PrintAttributes.MediaSize.ISO_A4.getWidthMils() * 72 / 1000;
        //第一张图片的缩放比例
        float scaleWidth = ((float) pageWidth) / ((float) list.get(0).getWidth());
        // Page size is in PDF points and is derived from the first bitmap only. With a 595-point
        // page width, a 1190x1684 bitmap gives scale 0.5 and page height 842. The list must hold
        // at least one bitmap, since list.get(0) throws on an empty list.
        int pageHeight = (int) (list.get(0).getHeight() * scaleWidth);
        //使用该matrix对图片进行缩放
        Matrix matrix = new Matrix();
        // The same uniform scale is applied to every page, so later bitmaps of a different size
        // are drawn at the first bitmap's scale and may be clipped or leave blank space.
        matrix.postScale(scaleWidth, scaleWidth);

        // Anti-aliasing smooths the scaled image.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Page numbers are zero-based list indexes; each page is finished before the next
        // startPage, since PdfDocument allows only one open page at a time.
        for (int page = 0; page < list.size(); page++) {
            //创建PageInfo.Builder,用来设置page信息
            PdfDocument.PageInfo.Builder builder = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, page);
            //通过PageInfo.Builder获取到PageInfo对象
            PdfDocument.PageInfo pageInfo = builder.create();
            //使用PdfDocument开启page
            PdfDocument.Page startpage = pdf.startPage(pageInfo);
            //获取该page的canvas
            Canvas canvas = startpage.getCanvas();
            //在canvas上绘制图片
            canvas.drawBitmap(list.get(page), matrix, paint);
            //完成图片的绘制
            pdf.finishPage(startpage);
        }
        //文件地址及文件名称由调用方指定
        File file = new File(filePath, fileName);
        // Declared outside the try so the catch blocks can tell whether the file was opened: null
        // means the FileOutputStream constructor itself failed.
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // writeTo serialises all finished pages; close frees the document and is repeated in
            // each catch because only one of these paths runs.
            pdf.writeTo(outputStream);
            pdf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            pdf.close();
            if (outputStream == null) {
                // When the stream never opened, the File is returned without any content having
                // been written to it.
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
            pdf.close();
            // A write failure leaves the stream open, so this branch falls through to the shared
            // close below and still returns the file.
            if (outputStream == null) {
                return file;
            }
        } catch (Throwable th) {
            // Any other throwable, such as a runtime exception, closes both the document and the
            // stream and then propagates to the caller.
            pdf.close();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
        try {
            // Reached after success or after a write failure; outputStream is non-null on both of
            // these paths.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    protected boolean decodeFail(EngineConfig.EngingModeType engingMode) {
        // Dismisses the dialog a gallery decode showed. In TAKE mode a failure closes the screen
        // and returns true; any other mode returns false and leaves the activity open.
        if (engingMode == EngineConfig.EngingModeType.TAKE) {
            if (tipDialog != null && tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }
        if (engingMode == EngineConfig.EngingModeType.TAKE) {
            finish();
            return true;
        }
        return false;
    }

    protected void decodeException(EngineConfig.EngingModeType engingMode, Throwable e) {
        Log.d("ocr", "异常");
    }

    /**
     * 前往相册选取图片
     */
    private void openPhotos() {
        // Request code 200 is the value onActivityResult checks for; the chooser lists apps that
        // answer ACTION_PICK on the external images collection.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200);
    }

    /**
     * 选取相册后返回
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data 图片数据
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final String finalUrl;
        // Only successful picks for request 200 go further; a null intent or an unresolved path
        // does nothing, and the dialog is not shown.
        if (resultCode == RESULT_OK && requestCode == 200) {
            if (data != null) {
                finalUrl = handleImage(data);
                if (finalUrl != null) {
                    tipDialog.show();
                    // Decoding runs off the UI thread; decodePhoto posts its outcome back with
                    // runOnUiThread, where the dialog is dismissed.
                    Thread decodeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            decodePhoto(engineConfig, finalUrl, engine, tengineID);
                        }
                    }, "WCameraPhotoActivityDecode");
                    decodeThread.start();
                }
            }
        }

    }

    @SuppressLint({"NewApi"})
    private String handleImage(Intent data) {
        Uri uri = data.getData();
        String path = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Expects a type:number document id; the part after the first colon becomes the
                // _id selection, so image:42 queries _id=42 in the external images table.
                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + docId.split(":")[1]);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()) && TextUtils.isDigitsOnly(docId)) {
                // Only numeric download document ids are row ids; others (such as "msf:12" or
                // "raw:/path") return null.
                path = getImagePath(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)), null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content URIs are queried directly for their _data column.
            path = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // file URIs already carry the filesystem path.
            path = uri.getPath();
        }
        // Null when no branch matched, for example a document from another provider.
        return path;
    }

    private String handleImageLow(Intent data) {
        return getImagePath(data.getData(), null);
    }

    private String getImagePath(Uri uri, String selection) {
        // Reads the _data column of the first matching row; a null cursor or an empty result
        // yields null, and a non-null cursor is closed on both branches.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        String path;
        if (cursor == null) {
            path = null;
        } else if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
        } else {
            path = null;
            cursor.close();
        }
        return path;
    }

    /**
     * 对相册中的图片进行解码
     *
     * @param config  用户配置
     * @param imgFile 图片文件地址
     * @param engine  引擎
     * @param tengine 解码对象
     */
    protected void decodePhoto(EngineConfig config, String imgFile, TRECAPI engine, TengineID tengine) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four, halving the memory of the bitmap
            // handed to OCR; these options apply only to the second decode.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inMutable = false;
            FileInputStream fin = new FileInputStream(imgFile);
            // The first pass uses default options only to check that the file decodes; a null
            // result is turned into an IOException so it takes the failure path.
            Bitmap bm1 = BitmapFactory.decodeStream(fin);
            fin.close();
            if (bm1 == null) {
                throw new IOException("not an image: " + imgFile);
            }
            // A fresh stream is opened because the first one was consumed and closed.
            FileInputStream fin2 = new FileInputStream(imgFile);
            final Bitmap decodeBm = BitmapFactory.decodeStream(fin2, new Rect(0, 0, bm1.getWidth(), bm1.getHeight()), opts);
            fin2.close();

            //获取图片内容
            takeBitmap = decodeBm;

            // Recognition runs on this worker thread; the bitmap is stored in takeBitmap
            // beforehand so decodeSuccess can write it into the PDF.
            final InfoCollection finalInfo = CustomOcrDecode.decodeByBitmap(config, decodeBm, engine, tengine);
            // Results go back to the UI thread, where decodeSuccess touches the dialog and
            // finishes the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeSuccess(EngineConfig.EngingModeType.TAKE, finalInfo);
                }
            });
        } catch (FileNotFoundException e) {
            // FileNotFoundException has to be caught before its superclass IOException; both
            // branches report a TAKE-mode failure on the UI thread.
            e.printStackTrace();
            runOnUiThread(() -> decodeFail(EngineConfig.EngingModeType.TAKE));
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> decodeFail(EngineConfig.EngingModeType.TAKE));
        }
    }

    /**
     * 得到真实分辨率
     *
     * @param context 上下文
     * @return 分辨率
     */
    @Override
    public Point getScreenResolution(Context context) {
        Point screenResolution = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // getRealMetrics is invoked by reflection and reports the full display size, including
            // system bars; if the call fails, the point stays at 0,0.
            Class.forName("android.view.Display").getMethod("getRealMetrics", new Class[]{DisplayMetrics.class}).invoke(display, new Object[]{displayMetrics});
            screenResolution.x = displayMetrics.widthPixels;
            screenResolution.y = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenResolution;
    }

    @Override
    /**
     * 根据识别类型设置取景框的位置和大小
     */
    protected FinderView setWidthHeight(FinderView finderView) {
        int landscapeWidthPercent = 66;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point screenP = getScreenResolution(this);
            // Long side over short side: 2340x1080 gives about 2.17, above 1.78, so the landscape
            // width drops to 60 percent. 1920x1080 gives 1.7778, which is not above 1.78, so 66
            // stays. A 0,0 resolution gives NaN, which also keeps 66.
            float ratio = ((float) Math.max(screenP.x, screenP.y)) / Math.min(screenP.x, screenP.y);
            if (ratio > 1.78d) {
                landscapeWidthPercent = 60;
            }
        }

        // Height values are percentages of the frame width, so 55 makes the plate frame just over
        // half as tall as it is wide; the plate type also uses its own narrower landscape width.
        if (tengineID == TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);
            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        } else if (tengineID == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (tengineID == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
            finderView.setRectPortraitWidthPercent(85);
            // A value of 130 makes the portrait frame taller than it is wide.
            finderView.setRectPortraitHeightPercentByWidth(130);
            finderView.setRectLandscapeWidthPercent(landscapeWidthPercent + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(45);
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(63);
            finderView.setRectLandscapeWidthPercent(landscapeWidthPercent);
            finderView.setRectLandscapeHeightPercentByWidth(63);
        }

        // In landscape every type except the plate type is recentred at 50, 50, overriding the
        // centres set above; the plate type keeps 50, 60.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && tengineID != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
        }

        return finderView;
    }

    @Override
    /**
     * 根据识别类型设置取景框的提示文本
     */
    protected FinderView setTipText(FinderView finderView) {
        // Each listed engine gets a prompt naming the document to place and align in the frame;
        // any other engine leaves the FinderView's existing text unchanged.
        if(tengineID == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐四周边框");
        } else if(tengineID == TengineID.TIDDOCUMENT) {
            finderView.setTipText("将文档放入框内，并对齐四周边框");
        }
        return finderView;
    }

    @Override
    /**
     * 设置自定义布局
     *
     * @return 布局文件
     */
    protected int getCustomContentView() {
        return R.layout.activity_simple_customui_doc;
    }
}
