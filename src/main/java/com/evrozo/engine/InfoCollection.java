/*
 * Collects a decode outcome as plain values. Engines fill it through the setters: a code and
 * description, per-field strings keyed by TFieldID, the full OCR text, the JSON text and the
 * framing rectangle. Only code and field strings can be read back here.
 */
package com.evrozo.engine;

import com.idcard.TFieldID;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * 识别结果集：结果码、描述、各字段文本、整页文本、json和取景框位置（不含图片，可随Intent传递）。
 */
public class InfoCollection implements Serializable {

    private int code;
    private String desc;
    /**
     * An EnumMap accepts null values, so getFieldString returns null both for a field never set
     * and for one the engine read as null.
     */
    private final EnumMap<TFieldID, String> fieldStrings = new EnumMap<>(TFieldID.class);
    private String allinfo;
    private String jsonInfo;
    /**
     * Stored in the order left, top, right, bottom, as IdCardEngine builds it; the array is kept,
     * not copied.
     */
    private int[] framingRectIntArr;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFieldString(TFieldID id) {
        return fieldStrings.get(id);
    }

    public void setFieldString(TFieldID id, String value) {
        fieldStrings.put(id, value);
    }

    public void setAllinfo(String allinfo) {
        this.allinfo = allinfo;
    }

    public void setJsonInfo(String jsonInfo) {
        this.jsonInfo = jsonInfo;
    }

    public void setFramingRectIntArr(int[] framingRectIntArr) {
        this.framingRectIntArr = framingRectIntArr;
    }
}
