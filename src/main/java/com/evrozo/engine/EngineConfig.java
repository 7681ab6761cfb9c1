/*
 * Holds one recognition session's settings: the engine instance and recognition type fixed at
 * construction, plus mutable mode and feature flags. IdCardEngine reads the save, matting,
 * small-picture and take-mode flags during each decode. Because engine and tengineID are
 * non-transient fields, serializing a config succeeds only if their runtime types are Serializable
 * as well. Getters return the arrays themselves rather than copies, so a caller that changes an
 * element changes the config.
 */
package com.evrozo.engine;

import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TengineID;

import java.io.Serializable;

/**
 * 引擎配置：随Intent传给相机界面，包含引擎、识别类型和界面开关。
 */
public class EngineConfig implements Serializable {

    /**
     * 取整图时TR_FULL_IMAGE的字段值
     */
    public static final int FULL_IMAGE_OUTSIDE = 1;

    /**
     * Picks the decode path: SCAN goes through recognize, with border checks, and TAKE goes
     * through recognizeQuick, per the interface's own note.
     */
    public enum EngingModeType {
        SCAN, TAKE
    }

    public enum ScreenOrientationType {
        LANDSCAPE, PORTRAIT
    }

    /**
     * Both final fields are set only by the constructor and cannot be swapped later, so one config
     * stays tied to a single engine and recognition type.
     */
    private final TRECAPI engine;
    private final TengineID tengineID;
    /**
     * Starts in SCAN, so a config stays in scan mode unless setEngingModeType is called.
     */
    private EngingModeType engingModeType = EngingModeType.SCAN;
    private ScreenOrientationType screenOrientationType;
    /**
     * Plain int with no default other than zero; the class never reads it itself.
     */
    private int resultCode;
    private int maximumWidth;
    private int maximumPreviewWidth;
    private int scanLineColor;
    /**
     * Neither path here is checked or created by this class; it returns each one exactly as
     * stored.
     */
    private String logSaveToFilePath;
    /**
     * IdCardEngine appends "/" and a generated file name to this path, so it should name a
     * directory without a trailing separator.
     */
    private String engineSavePath;
    /**
     * Returned as the stored array, or null if none was ever assigned.
     */
    private TParam[] tParams;
    private int[] paramValues;
    private boolean showModeChange;
    /**
     * When true, readCard replaces the full frame with the card image cropped by the engine, but
     * only if that crop decodes.
     */
    private boolean bMattingOfIdcard;
    private boolean checkCopyOfIdcard;
    /**
     * When true, readCard also attaches the head-portrait image, which may be null if the engine
     * returns no bytes.
     */
    private boolean openSmallPicture;
    /**
     * Used only by recognizeQuick: when true, the framing rectangle is not attached to a
     * successful result.
     */
    private boolean decodeInRectOfTakeMode;
    private boolean saveToData;
    private boolean hideVersionTip;
    private boolean makeMeasureSpec;
    private boolean showAboutInfo;
    private boolean logcatEnable;
    private boolean logcatSaveToFile;
    private boolean forceCamera1;
    private boolean showScanLine;
    private boolean openImageRotateCheck;
    private boolean detectMode;
    private boolean scanDetectMode;
    /**
     * When true, each recognize or recognizeQuick call writes the loaded image to disk before
     * recognition runs.
     */
    private boolean engineSaveBitmap;

    public EngineConfig(TRECAPI engine, TengineID tengineID) {
        this.engine = engine;
        this.tengineID = tengineID;
    }

    public TRECAPI getEngine() {
        return engine;
    }

    public TengineID getTengineID() {
        return tengineID;
    }

    public EngingModeType getEngingModeType() {
        return engingModeType;
    }

    public void setEngingModeType(EngingModeType engingModeType) {
        this.engingModeType = engingModeType;
    }

    public ScreenOrientationType getScreenOrientationType() {
        return screenOrientationType;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public int getMaximumPreviewWidth() {
        return maximumPreviewWidth;
    }

    public int getScanLineColor() {
        return scanLineColor;
    }

    public String getLogSaveToFilePath() {
        return logSaveToFilePath;
    }

    public String getEngineSavePath() {
        return engineSavePath;
    }

    public TParam[] gettParams() {
        return tParams;
    }

    public int[] getParamValues() {
        return paramValues;
    }

    public boolean isShowModeChange() {
        return showModeChange;
    }

    public void setShowModeChange(boolean showModeChange) {
        this.showModeChange = showModeChange;
    }

    public boolean isbMattingOfIdcard() {
        return bMattingOfIdcard;
    }

    public void setbMattingOfIdcard(boolean bMattingOfIdcard) {
        this.bMattingOfIdcard = bMattingOfIdcard;
    }

    public boolean isCheckCopyOfIdcard() {
        return checkCopyOfIdcard;
    }

    public void setCheckCopyOfIdcard(boolean checkCopyOfIdcard) {
        this.checkCopyOfIdcard = checkCopyOfIdcard;
    }

    public boolean isOpenSmallPicture() {
        return openSmallPicture;
    }

    public void setOpenSmallPicture(boolean openSmallPicture) {
        this.openSmallPicture = openSmallPicture;
    }

    public boolean isDecodeInRectOfTakeMode() {
        return decodeInRectOfTakeMode;
    }

    public void setDecodeInRectOfTakeMode(boolean decodeInRectOfTakeMode) {
        this.decodeInRectOfTakeMode = decodeInRectOfTakeMode;
    }

    public boolean isSaveToData() {
        return saveToData;
    }

    public void setSaveToData(boolean saveToData) {
        this.saveToData = saveToData;
    }

    public boolean isHideVersionTip() {
        return hideVersionTip;
    }

    public void setHideVersionTip(boolean hideVersionTip) {
        this.hideVersionTip = hideVersionTip;
    }

    public boolean isMakeMeasureSpec() {
        return makeMeasureSpec;
    }

    public void setMakeMeasureSpec(boolean makeMeasureSpec) {
        this.makeMeasureSpec = makeMeasureSpec;
    }

    public boolean isShowAboutInfo() {
        return showAboutInfo;
    }

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
    }

    public boolean isLogcatEnable() {
        return logcatEnable;
    }

    public void setLogcatEnable(boolean logcatEnable) {
        this.logcatEnable = logcatEnable;
    }

    public boolean isLogcatSaveToFile() {
        return logcatSaveToFile;
    }

    public void setLogcatSaveToFile(boolean logcatSaveToFile) {
        this.logcatSaveToFile = logcatSaveToFile;
    }

    public boolean isForceCamera1() {
        return forceCamera1;
    }

    public void setForceCamera1(boolean forceCamera1) {
        this.forceCamera1 = forceCamera1;
    }

    public boolean isShowScanLine() {
        return showScanLine;
    }

    public boolean isOpenImageRotateCheck() {
        return openImageRotateCheck;
    }

    public boolean isDetectMode() {
        return detectMode;
    }

    public boolean isScanDetectMode() {
        return scanDetectMode;
    }

    public boolean isEngineSaveBitmap() {
        return engineSaveBitmap;
    }
}
