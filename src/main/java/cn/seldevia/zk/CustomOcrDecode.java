/*
 * Runs the TRECAPI recognition engine on one image and packs the outcome into an InfoCollection
 * holding a numeric code, a description from MESSAGE_INFO and, on success, the recognized fields,
 * the full text and the JSON. Both public entry points follow the same order. engineParam selects
 * the engine and sets its parameters, the image is loaded from a path or a Bitmap, and ocrDecode
 * runs recognition and reads the fields that match the engine. The loaded image is then freed. A
 * failure at any step stops the sequence and returns an InfoCollection carrying only the matching
 * code and description. For ID cards and documents, cropped images are also decoded and stored in
 * CameraActivity's static smallBitmap and takeBitmap fields as a side effect.
 */
package cn.seldevia.zk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.activity.CameraActivity;
import com.evrozo.engine.EngineConfig;
import com.evrozo.engine.InfoCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * OCR识别结果加工
 */
public class CustomOcrDecode {

    /*
     * 拍照识别失败
     */
    private final static int TR_RECOCR_FAIL = 800;
    /**
     * 拍照识别成功
     */
    private final static int TR_RECOCR_OK = 200;
    /**
     * 拍照识别时如果返回状态为 ERR_HTTP_RECEIVE_400 则代表信息检验失败
     */
    private final static int TR_ERR_HTTP_RECEIVE_400 = 400;
    /**
     * 引擎参数设置失败
     */
    private final static int TR_ENGINT_PARAM_FAIL = 801;
    /**
     * 加载图片失败
     */
    private final static int TR_LOADIMAGE_FAIL = 802;
    /**
     * 文件类型不支持
     */
    private final static int TR_PICTURE_NOT_SUPPORT = 803;

    /**
     * Maps each result code set on an InfoCollection to its description; every code this class
     * sets (200, 400, 800, 801, 802) has an entry, so the get calls below never yield null.
     */
    private static final Map<Integer, String> MESSAGE_INFO = new HashMap<Integer, String>() {
        {
            put(TR_RECOCR_OK, "TR_RECOCR OK");
            put(TR_ERR_HTTP_RECEIVE_400, "HTTP_RECEIVE Fail(信息检验失败)");
            put(TR_RECOCR_FAIL, "TR_RECOCR Fail");
            put(TR_ENGINT_PARAM_FAIL, "engineParam() Fail");
            put(TR_LOADIMAGE_FAIL, "TR_LoadImage Fail");
            put(TR_PICTURE_NOT_SUPPORT, "File type not support");
        }
    };

    //银行卡参数设置——是否开启银行卡照片提取的模式
    private static final int BANK_PHOTO_MODEL = 1;
    //正常模式——银行卡照片提取模式关闭的模式
    private static final int NO_BANK_PHOTO_MODEL = 0;
    //启用参数
    private static final int PARAM_ENABLE = 1;
    //禁用参数
    private static final int PARAM_DISENABLE = 0;

    /**
     * 从文件路径获取数据
     */
    @Deprecated
    public static InfoCollection decodeByPath(EngineConfig engineConfig, String path, TRECAPI trecapi, TengineID id) {
        // Path route: engineParam receives a null bitmap here, so the TIDBQLABLE width and height
        // parameters are never set on this route.
        InfoCollection mInfoCollection = new InfoCollection();

        TStatus rc1 = engineParam(engineConfig, trecapi, id, null);
        if (rc1 != TStatus.TR_OK) {
            mInfoCollection.setCode(TR_ENGINT_PARAM_FAIL);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_ENGINT_PARAM_FAIL));
            return mInfoCollection;
        }

        // The image must be loaded after the engine is configured and before ocrDecode runs; a
        // load failure is reported as code 802.
        TStatus rc2 = trecapi.TR_LoadImage(path);
        if (rc2 != TStatus.TR_OK) {
            mInfoCollection.setCode(TR_LOADIMAGE_FAIL);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_LOADIMAGE_FAIL));
            return mInfoCollection;
        }
        // ocrDecode builds a fresh InfoCollection that replaces the empty one created above; the
        // image is freed only after every field and image buffer has been read from the engine.
        mInfoCollection = ocrDecode(engineConfig, trecapi, id);
        trecapi.TR_FreeImage();
        return mInfoCollection;
    }

    /**
     * 从内存中获取数据
     */
    public static InfoCollection decodeByBitmap(EngineConfig engineConfig, Bitmap bitmap, TRECAPI trecapi, TengineID id) {
        InfoCollection mInfoCollection = new InfoCollection();
        // Passing the bitmap lets engineParam give its size to the TIDBQLABLE engine, e.g. a
        // 1280x720 bitmap sets width 1280 and height 720.
        TStatus rc1 = engineParam(engineConfig, trecapi, id, bitmap);
        if (rc1 != TStatus.TR_OK) {
            mInfoCollection.setCode(TR_ENGINT_PARAM_FAIL);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_ENGINT_PARAM_FAIL));
            return mInfoCollection;
        }
        // Loads the pixels from memory instead of a file; the rest matches the path route, with
        // 801 for a parameter failure and 802 for a load failure.
        TStatus rc2 = trecapi.TR_LoadMemBitMap(bitmap);
        if (rc2 != TStatus.TR_OK) {
            mInfoCollection.setCode(TR_LOADIMAGE_FAIL);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_LOADIMAGE_FAIL));
            return mInfoCollection;
        }
        mInfoCollection = ocrDecode(engineConfig, trecapi, id);
        trecapi.TR_FreeImage();
        return mInfoCollection;
    }

    /**
     * 对引擎类型和参数进行配置
     */
    private static TStatus engineParam(EngineConfig engineConfig, TRECAPI trecapi, TengineID id, Bitmap bitmap) {
        // Only the engine selection result is checked and returned; the TR_SetParam results below
        // are ignored, so once the engine switch succeeds, TR_OK is returned.
        TStatus rc = trecapi.TR_SetSupportEngine(id);
        if (rc != TStatus.TR_OK) {
            return rc;
        }

        // Recognition mode is 1 for bank cards and 0 for every other engine, so selecting another
        // engine on the same TRECAPI instance sets the mode back to 0.
        if (id == TengineID.TIDBANK) {
            //开启银行卡照片提取
            trecapi.TR_SetParam(TParam.T_SET_RECMODE, BANK_PHOTO_MODEL);

        } else {
            //常规模式
            trecapi.TR_SetParam(TParam.T_SET_RECMODE, NO_BANK_PHOTO_MODEL);
        }
        //开启人像提取
        trecapi.TR_SetParam(TParam.T_SET_HEADIMG, PARAM_ENABLE);
        //行模式设置数据流
        trecapi.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, PARAM_ENABLE);
        //TIDBQLABLE 引擎需要传入图片宽高
        if (id == TengineID.TIDBQLABLE) {
            // Without a bitmap, as on the path route, the size parameters are skipped.
            if (null != bitmap) {
                trecapi.TR_SetParam(TParam.T_SET_BQ_WIDTH, bitmap.getWidth());
                trecapi.TR_SetParam(TParam.T_SET_BQ_HEIGHT, bitmap.getHeight());
            }
        }
        return rc;
    }

    /**
     * Runs recognition on the already loaded image and fills an InfoCollection according to the
     * engine id. ERR_HTTP_RECEIVE_400 is tested before the generic failure check so it keeps its
     * own code 400 instead of falling into 800. On success the code is 200, and what is read
     * depends on the branch: bank card, TIDCARD2, document, or any other engine.
     */
    private static InfoCollection ocrDecode(EngineConfig engineConfig, TRECAPI trecapi, TengineID id) {
        InfoCollection mInfoCollection = new InfoCollection();
        TStatus rc = trecapi.TR_RECOCR();
        if (rc == TStatus.ERR_HTTP_RECEIVE_400) {
            mInfoCollection.setCode(TR_ERR_HTTP_RECEIVE_400);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_ERR_HTTP_RECEIVE_400));
            return mInfoCollection;
        } else if (rc != TStatus.TR_OK) {
            mInfoCollection.setCode(TR_RECOCR_FAIL);
            mInfoCollection.setDesc(MESSAGE_INFO.get(TR_RECOCR_FAIL));
            return mInfoCollection;
        }

        mInfoCollection.setCode(TR_RECOCR_OK);
        mInfoCollection.setDesc(MESSAGE_INFO.get(TR_RECOCR_OK));

        // The bank branch composes allinfo itself from the five fields rather than asking the
        // engine for its full text; a null field appears as the text null in that string.
        if (id == TengineID.TIDBANK) {
            //设置卡号
            String banknum = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NUM);
            //设置发卡行
            String bankname = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_NAME);
            //设置机构代码
            String bankcode = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_ORGCODE);
            //设置卡种
            String bankclass = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CLASS);
            //设置卡名
            String bankcardname = trecapi.TR_GetOCRFieldStringBuf(TFieldID.TBANK_CARD_NAME);
            //整页文本
            String allinfo = "银行卡号: " + banknum +
                    "\n发卡行    : " + bankname +
                    "\n机构代码: " + bankcode +
                    "\n卡种         : " + bankclass +
                    "\n卡名         : " + bankcardname +
                    "\n";
            //获取json数据文本
            String json = trecapi.TR_GetJsonStringBuffer();

            mInfoCollection.setFieldString(TFieldID.TBANK_NUM, banknum);
            mInfoCollection.setFieldString(TFieldID.TBANK_NAME, bankname);
            mInfoCollection.setFieldString(TFieldID.TBANK_ORGCODE, bankcode);
            mInfoCollection.setFieldString(TFieldID.TBANK_CLASS, bankclass);
            mInfoCollection.setFieldString(TFieldID.TBANK_CARD_NAME, bankcardname);
            mInfoCollection.setAllinfo(allinfo);
            mInfoCollection.setJsonInfo(json);

        } else if (id == TengineID.TIDCARD2) {
            //姓名
            String name = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NAME);
            //民族
            String folk = trecapi.TR_GetOCRFieldStringBuf(TFieldID.FOLK);
            //生日
            String birthday = trecapi.TR_GetOCRFieldStringBuf(TFieldID.BIRTHDAY);
            //地址
            String address = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ADDRESS);
            //身份证号码
            String num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.NUM);
            //性别
            String sex = trecapi.TR_GetOCRFieldStringBuf(TFieldID.SEX);
            //港澳通行证-证号
            String pass_num = trecapi.TR_GetOCRFieldStringBuf(TFieldID.IDC_PASS_NUM);
            //签发日期
            String issue = trecapi.TR_GetOCRFieldStringBuf(TFieldID.ISSUE);
            //证件期限
            String period = trecapi.TR_GetOCRFieldStringBuf(TFieldID.PERIOD);
            //卡证类型（结果未使用）
            trecapi.TR_GetCardType();

            //整页文本
            String allinfo = trecapi.TR_GetOCRStringBuf();
            //获取json数据文本
            String json = trecapi.TR_GetJsonStringBuffer();

            mInfoCollection.setFieldString(TFieldID.NAME, name);
            mInfoCollection.setFieldString(TFieldID.SEX, sex);
            mInfoCollection.setFieldString(TFieldID.FOLK, folk);
            mInfoCollection.setFieldString(TFieldID.BIRTHDAY, birthday);
            mInfoCollection.setFieldString(TFieldID.ADDRESS, address);
            mInfoCollection.setFieldString(TFieldID.NUM, num);
            mInfoCollection.setFieldString(TFieldID.IDC_PASS_NUM, pass_num);
            mInfoCollection.setFieldString(TFieldID.PERIOD, period);
            mInfoCollection.setFieldString(TFieldID.ISSUE, issue);
            mInfoCollection.setAllinfo(allinfo);
            mInfoCollection.setJsonInfo(json);
            // The head image is only taken when the config asks for it and a name was recognized,
            // so a card with an empty or null name leaves smallBitmap unchanged.
            if (engineConfig.isOpenSmallPicture() && !(null == name || "".equals(name))) {
                //如果是识别成功了的图片才考虑抠头像
                //此处个人信息项中的头像设置调用
                byte[] mHead_Img = trecapi.TR_GetHeadImgBuf();
                //头像数据大小
                int mTReadBuffSize = trecapi.TR_GetHeadImgBufSize();
                // Decoding uses the size reported by the engine rather than the array length, so
                // both the size and the array are checked for emptiness first; when nothing
                // decodes, smallBitmap keeps its previous value.
                if (mTReadBuffSize > 0 && mHead_Img != null && mHead_Img.length > 0) {
                    Bitmap headPagBitmap = BitmapFactory.decodeByteArray(mHead_Img, 0, mTReadBuffSize);
                    if (null != headPagBitmap) {
                        // Copies into an immutable RGB_565 bitmap, two bytes per pixel, before
                        // storing it in the static field shared with CameraActivity.
                        CameraActivity.smallBitmap = headPagBitmap.copy(Bitmap.Config.RGB_565, false);
                    }
                }

            }
            // The full-card crop needs the matting flag plus either a recognized name or a
            // recognized issue date, so a card showing only one of the two still qualifies.
            if (engineConfig.isbMattingOfIdcard() && (!(null == name || "".equals(name)) || !(null == issue || "".equals(issue)))) {
                byte[] mCutPage = trecapi.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE);
                //图片数据大小
                int mCutPageSize = trecapi.TR_GetFieldImageSize();
                if (mCutPageSize > 0 && mCutPage != null && mCutPage.length > 0) {
                    try {
                        Bitmap cutPagBitmap = BitmapFactory.decodeByteArray(mCutPage, 0, mCutPageSize);
                        if (null != cutPagBitmap) {
                            // Overwrites the shared takeBitmap; an exception while decoding is
                            // printed and leaves the previous value in place.
                            CameraActivity.takeBitmap = cutPagBitmap.copy(Bitmap.Config.RGB_565, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }


        } else if (id == TengineID.TIDDOCUMENT) {
            //获取文档信息
            String docInfo = trecapi.TR_GetOCRFieldStringBuf(TFieldID.DOC_TEXT);

            //整页文本
            String allinfo = trecapi.TR_GetOCRStringBuf();
            //获取json数据文本
            String json = trecapi.TR_GetJsonStringBuffer();

            mInfoCollection.setFieldString(TFieldID.DOC_TEXT, docInfo);
            mInfoCollection.setAllinfo(allinfo);
            mInfoCollection.setJsonInfo(json);

            // Document pages always attempt the full-page crop, with no config flag or field
            // check, unlike the ID card branch.
            byte[] mCutPage = trecapi.TR_GetFieldImage(TFieldID.TR_FULL_IMAGE);
            int mTReadBuffSize = trecapi.TR_GetFieldImageSize();
            if (mTReadBuffSize > 0&& mCutPage != null && mCutPage.length > 0) {
                try {
                    Bitmap cutPagBitmap = BitmapFactory.decodeByteArray(mCutPage, 0, mTReadBuffSize);

                    if (null != cutPagBitmap) {
                        CameraActivity.takeBitmap = cutPagBitmap.copy(Bitmap.Config.RGB_565, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            //获取其他卡证信息

            //整页文本
            String allinfo = trecapi.TR_GetOCRStringBuf();
            //获取json数据文本
            String json = trecapi.TR_GetJsonStringBuffer();


            // Engines without a dedicated branch only get the full text and the JSON; no
            // individual field strings are set.
            mInfoCollection.setAllinfo(allinfo);
            mInfoCollection.setJsonInfo(json);
        }
        return mInfoCollection;
    }
}
