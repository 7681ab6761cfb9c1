// Stand-in for the OCR engine's field names (the engine itself is a native library that cannot be had).
// nValue is the field's code for the native call; callers may set it, the stand-in reads it nowhere.
package com.idcard;

public enum TFieldID {
    NAME, SEX, FOLK, BIRTHDAY, ADDRESS, NUM, IDC_PASS_NUM, ISSUE, PERIOD,
    TBANK_NUM, TBANK_NAME, TBANK_ORGCODE, TBANK_CLASS, TBANK_CARD_NAME, TBANK_IMG_STREAM,
    BLIC_CODE, BLIC_NAME, BLIC_TYPE, BLIC_ADDR, BLIC_PERSON, BLIC_CAPTIAL, BLIC_DATE, BLIC_PERIOD, BLIC_ISSUE,
    DOC_TEXT, TR_FULL_IMAGE;

    public int nValue;
}
