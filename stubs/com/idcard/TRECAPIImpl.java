// Stand-in for the OCR engine (a native library that cannot be had). A trial engine: it reads the loaded
// image with the tesseract command (chi_sim+eng) and computes the fields, the text, the JSON, the edge
// checks and the images from that image. It never reports itself as a licensed build. Serializable, as it
// travels inside EngineConfig.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRECAPIImpl implements TRECAPI, Serializable {

    private static final Pattern ID_NUM = Pattern.compile("(?<![0-9A-Za-z])\\d{17}[0-9Xx](?![0-9A-Za-z])");
    private static final Pattern DIGIT_RUN = Pattern.compile("\\d[\\d ]{14,}\\d");
    private static final Pattern BANK_NAME = Pattern.compile("\\p{IsHan}{2,}银行");
    private static final Pattern BANK_CLASS = Pattern.compile("借记卡|贷记卡|信用卡");
    // tesseract often splits Chinese text into single-character words
    private static final Pattern SPACE_BY_HAN = Pattern.compile("(?<=\\p{IsHan})\\s+|\\s+(?=\\p{IsHan})");
    private static final Map<String, TFieldID> IDCARD_LABELS = labels("姓名", TFieldID.NAME, "性别", TFieldID.SEX,
            "民族", TFieldID.FOLK, "出生", TFieldID.BIRTHDAY, "住址", TFieldID.ADDRESS, "签发机关", TFieldID.ISSUE,
            "有效期限", TFieldID.PERIOD, "通行证号码", TFieldID.IDC_PASS_NUM);
    private static final Map<String, TFieldID> LICENCE_LABELS = labels("统一社会信用代码", TFieldID.BLIC_CODE,
            "名称", TFieldID.BLIC_NAME, "类型", TFieldID.BLIC_TYPE, "住所", TFieldID.BLIC_ADDR,
            "法定代表人", TFieldID.BLIC_PERSON, "注册资本", TFieldID.BLIC_CAPTIAL, "成立日期", TFieldID.BLIC_DATE,
            "营业期限", TFieldID.BLIC_PERIOD, "登记机关", TFieldID.BLIC_ISSUE);
    private static Boolean tesseractReady;

    private TengineID engine;
    private final EnumMap<TParam, Integer> params = new EnumMap<>(TParam.class);
    private int[] pixels;
    private int width;
    private int height;
    private final EnumMap<TFieldID, String> fields = new EnumMap<>(TFieldID.class);
    private String text;
    private int[] numberLine;
    private int fieldImageSize;
    private int headImageSize;

    private static Map<String, TFieldID> labels(Object... pairs) {
        Map<String, TFieldID> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (TFieldID) pairs[i + 1]);
        }
        return map;
    }

    private static synchronized boolean tesseractReady() {
        if (tesseractReady == null) {
            try {
                Process p = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
                String langs = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                tesseractReady = p.waitFor() == 0 && langs.contains("chi_sim") && langs.contains("eng");
            } catch (IOException | InterruptedException e) {
                tesseractReady = false;
            }
        }
        return tesseractReady;
    }

    @Override
    public TStatus TR_StartUP(Context context, String key) {
        return tesseractReady() ? TStatus.TR_OK : TStatus.TR_FAIL;
    }

    /** A trial engine has no key. */
    @Override
    public String TR_GetEngineTimeKey() {
        return "";
    }

    @Override
    public String TR_GetUseTimeString() {
        return "试用版本";
    }

    @Override
    public String TR_GetCopyrightInfo() {
        return "OCR engine stand-in: tesseract (chi_sim+eng)";
    }

    @Override
    public TStatus TR_ClearUP() {
        TR_FreeImage();
        clearResults();
        params.clear();
        engine = null;
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_SetSupportEngine(TengineID id) {
        if (!tesseractReady()) {
            return TStatus.TR_ENGINE_ERROR;
        }
        engine = id;
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_SetParam(TParam param, int value) {
        params.put(param, value);
        return TStatus.TR_OK;
    }

    private boolean on(TParam param) {
        Integer value = params.get(param);
        return value != null && value == 1;
    }

    @Override
    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return TStatus.TR_FAIL;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        clearResults();
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_LoadImage(String path) {
        return TR_LoadMemBitMap(BitmapFactory.decodeFile(path));
    }

    @Override
    public TStatus TR_SaveImage(String path) {
        byte[] jpeg = jpeg(new int[]{0, 0, width, height});
        if (jpeg == null) {
            return TStatus.TR_FAIL;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
            return TStatus.TR_OK;
        } catch (IOException e) {
            return TStatus.TR_FAIL;
        }
    }

    @Override
    public TStatus TR_FreeImage() {
        pixels = null;
        width = 0;
        height = 0;
        return TStatus.TR_OK;
    }

    private void clearResults() {
        fields.clear();
        text = null;
        numberLine = null;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private int gray(int x, int y) {
        int c = pixels[clamp(y, 0, height - 1) * width + clamp(x, 0, width - 1)];
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    /**
     * The first row (horizontal) or column from 'from' towards 'to' along which one straight edge runs:
     * the brightness steps the same way across it over half of [a, b] (a tenth at each end left out for
     * rounded corners). -1 when there is none.
     */
    private int findEdge(boolean horizontal, int from, int to, int a, int b) {
        int last = (horizontal ? height : width) - 1;
        int along = (horizontal ? width : height) - 1;
        from = clamp(from, 0, last);
        to = clamp(to, 0, last);
        a = clamp(a, 0, along);
        b = clamp(b, 0, along);
        int margin = (b - a) / 10;
        int step = from <= to ? 1 : -1;
        for (int p = from; p != to + step; p += step) {
            int up = 0;
            int down = 0;
            for (int q = a + margin; q < b - margin; q++) {
                int d = horizontal ? gray(q, p + 1) - gray(q, p - 1) : gray(p + 1, q) - gray(p - 1, q);
                if (d >= 40) {
                    up++;
                } else if (d <= -40) {
                    down++;
                }
            }
            if (Math.max(up, down) * 2 > b - a - 2 * margin && b - a > 2 * margin) {
                return p;
            }
        }
        return -1;
    }

    @Override
    public int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom) {
        if (pixels == null) {
            return 0;
        }
        int bandX = Math.max(2, (right - left) / 10);
        int bandY = Math.max(2, (bottom - top) / 10);
        int mask = 0;
        if (findEdge(false, left - bandX, left + bandX, top, bottom) >= 0) {
            mask |= 1;
        }
        if (findEdge(true, top - bandY, top + bandY, left, right) >= 0) {
            mask |= 2;
        }
        if (findEdge(false, right - bandX, right + bandX, top, bottom) >= 0) {
            mask |= 4;
        }
        if (findEdge(true, bottom - bandY, bottom + bandY, left, right) >= 0) {
            mask |= 8;
        }
        if (mask == 15 && on(TParam.T_SET_SCAN_MODE)) {
            mask |= 16;
        }
        return mask;
    }

    /**
     * The card or page: the image within the outermost straight edges found from each side in to the middle,
     * the top and bottom ones between the left and right ones.
     */
    private int[] cardBounds() {
        int l = Math.max(findEdge(false, 0, width / 2, 0, height - 1), 0);
        int r = findEdge(false, width - 1, width / 2, 0, height - 1);
        r = r < 0 ? width : r + 1;
        int t = findEdge(true, 0, height / 2, l, r - 1);
        int b = findEdge(true, height - 1, height / 2, l, r - 1);
        return new int[]{l, Math.max(t, 0), r, b < 0 ? height : b + 1};
    }

    private byte[] jpeg(int[] box) {
        int l = clamp(box[0], 0, width);
        int t = clamp(box[1], 0, height);
        int w = clamp(box[2], 0, width) - l;
        int h = clamp(box[3], 0, height) - t;
        if (pixels == null || w <= 0 || h <= 0) {
            return null;
        }
        Bitmap part = Bitmap.createBitmap(pixels, t * width + l, width, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, out);
        part.recycle();
        return out.toByteArray();
    }

    @Override
    public TStatus TR_RECOCR() {
        clearResults();
        if (pixels == null) {
            return TStatus.TR_FAIL;
        }
        List<String> lines = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
        try {
            ocr(lines, boxes);
        } catch (IOException | InterruptedException e) {
            return TStatus.TR_FAIL;
        }
        if (lines.isEmpty()) {
            return TStatus.TR_FAIL;
        }
        text = String.join("\n", lines);
        if (engine == TengineID.TIDDOCUMENT) {
            fields.put(TFieldID.DOC_TEXT, text);
        } else if (engine == TengineID.TIDBANK) {
            readBankCard(lines, boxes);
        } else if (engine == TengineID.TIDBIZLIC) {
            readLabels(lines, LICENCE_LABELS);
        } else if (engine == TengineID.TIDCARD2) {
            readLabels(lines, IDCARD_LABELS);
            for (String line : lines) {
                Matcher m = ID_NUM.matcher(line.replaceAll("\\s+", ""));
                if (m.find()) {
                    fields.put(TFieldID.NUM, m.group().toUpperCase());
                    break;
                }
            }
        }
        return TStatus.TR_OK;
    }

    /** Runs tesseract on the image; gives its text lines (blank ones left out) and their boxes (l, t, r, b). */
    private void ocr(List<String> lines, List<int[]> boxes) throws IOException, InterruptedException {
        File in = File.createTempFile("ocr", ".pgm");
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(in))) {
                out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out.write(gray(x, y));
                    }
                }
            }
            Process p = new ProcessBuilder("tesseract", in.getPath(), "stdout", "-l", "chi_sim+eng", "--psm", "6", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("tesseract failed");
            }
            // columns: level page block par line word left top width height conf text; level 4 is a line, 5 a word
            StringBuilder line = null;
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !(c[0].equals("4") || c[0].equals("5"))) {
                    continue;
                }
                if (c[0].equals("4")) {
                    add(line, lines);
                    line = new StringBuilder();
                    int l = Integer.parseInt(c[6]);
                    int t = Integer.parseInt(c[7]);
                    boxes.add(new int[]{l, t, l + Integer.parseInt(c[8]), t + Integer.parseInt(c[9])});
                } else if (line != null && !c[11].trim().isEmpty()) {
                    line.append(line.length() > 0 ? " " : "").append(c[11].trim());
                }
            }
            add(line, lines);
            for (int i = boxes.size() - 1; i >= 0; i--) {
                if (lines.get(i) == null) {
                    lines.remove(i);
                    boxes.remove(i);
                }
            }
        } finally {
            in.delete();
        }
    }

    private static void add(StringBuilder line, List<String> lines) {
        if (line != null) {
            String s = SPACE_BY_HAN.matcher(line).replaceAll("");
            lines.add(s.isEmpty() ? null : s);
        }
    }

    /** A field's value: no spaces, no marks at either end. */
    private static String clean(String s) {
        return s.replaceAll("\\s+", "").replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
    }

    /** Each label's value runs to the next label on its line; an address goes on over the lines that follow. */
    private void readLabels(List<String> lines, Map<String, TFieldID> labels) {
        TFieldID last = null;
        for (String line : lines) {
            TreeMap<Integer, String> at = new TreeMap<>();
            for (String label : labels.keySet()) {
                int i = line.indexOf(label);
                if (i >= 0) {
                    at.put(i, label);
                }
            }
            if (at.isEmpty()) {
                String value = clean(line);
                if ((last == TFieldID.ADDRESS || last == TFieldID.BLIC_ADDR) && !ID_NUM.matcher(value).find()) {
                    if (!value.isEmpty()) {
                        fields.merge(last, value, String::concat);
                    }
                } else {
                    last = null;
                }
                continue;
            }
            for (Map.Entry<Integer, String> e : at.entrySet()) {
                Integer next = at.higherKey(e.getKey());
                String value = clean(line.substring(e.getKey() + e.getValue().length(), next == null ? line.length() : next));
                last = labels.get(e.getValue());
                if (!value.isEmpty()) {
                    fields.put(last, value);
                }
            }
        }
    }

    private void readBankCard(List<String> lines, List<int[]> boxes) {
        for (int i = 0; i < lines.size() && numberLine == null; i++) {
            Matcher m = DIGIT_RUN.matcher(lines.get(i));
            while (m.find()) {
                String number = m.group().replace(" ", "");
                if (number.length() >= 16 && number.length() <= 19) {
                    fields.put(TFieldID.TBANK_NUM, number);
                    numberLine = boxes.get(i);
                    break;
                }
            }
        }
        Matcher name = BANK_NAME.matcher(text);
        if (name.find()) {
            fields.put(TFieldID.TBANK_NAME, name.group());
        }
        Matcher kind = BANK_CLASS.matcher(text);
        if (kind.find()) {
            fields.put(TFieldID.TBANK_CLASS, kind.group());
        }
    }

    /** OK when the last recognition found any field. */
    @Override
    public TStatus TR_GetCardNumState() {
        return fields.isEmpty() ? TStatus.TR_FAIL : TStatus.TR_OK;
    }

    @Override
    public String TR_GetOCRFieldStringBuf(TFieldID field) {
        return fields.get(field);
    }

    @Override
    public String TR_GetOCRStringBuf() {
        return text;
    }

    @Override
    public String TR_GetJsonStringBuffer() {
        Map<String, String> json = new LinkedHashMap<>();
        for (Map.Entry<TFieldID, String> e : fields.entrySet()) {
            json.put(e.getKey().name(), e.getValue());
        }
        return new JSONObject(json).toString();
    }

    /** TR_FULL_IMAGE: the card or page cut out; TBANK_IMG_STREAM: the line of the card number. JPEG. */
    @Override
    public byte[] TR_GetFieldImage(TFieldID field) {
        byte[] jpeg = null;
        if (field == TFieldID.TR_FULL_IMAGE) {
            jpeg = jpeg(cardBounds());
        } else if (field == TFieldID.TBANK_IMG_STREAM && numberLine != null && on(TParam.T_SET_BANK_LINE_STREAM)) {
            jpeg = jpeg(numberLine);
        }
        fieldImageSize = jpeg == null ? 0 : jpeg.length;
        return jpeg;
    }

    @Override
    public int TR_GetFieldImageSize() {
        return fieldImageSize;
    }

    /** The portrait of a read ID card's front: its place in the card's layout, as JPEG. */
    @Override
    public byte[] TR_GetHeadImgBuf() {
        byte[] jpeg = null;
        if (engine == TengineID.TIDCARD2 && fields.containsKey(TFieldID.NAME) && on(TParam.T_SET_HEADIMG)) {
            int[] card = cardBounds();
            int w = card[2] - card[0];
            int h = card[3] - card[1];
            jpeg = jpeg(new int[]{card[0] + w * 62 / 100, card[1] + h / 10, card[0] + w * 95 / 100, card[1] + h * 3 / 4});
        }
        headImageSize = jpeg == null ? 0 : jpeg.length;
        return jpeg;
    }

    @Override
    public int TR_GetHeadImgBufSize() {
        return headImageSize;
    }

    @Override
    public TengineID TR_GetCardType() {
        return engine;
    }
}
