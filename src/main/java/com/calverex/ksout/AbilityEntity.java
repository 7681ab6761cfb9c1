/*
 * Holds one selectable ability as an integer code with Chinese and English display names; the int
 * constants are the codes it is meant to carry.
 */
package com.calverex.ksout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AbilityEntity {
    public static final int FACE_DETECT = 1;
    public static final int FACEPLUS_DETECT = 2;
    public static final int FACE_COMPARE = 3;
    public static final int DENSE_LMK = 4;
    public static final int SKELETON_DETECT = 5;
    public static final int SEGMENT = 6;
    public static final int HAND_DETECT = 7;
    public static final int SCENE = 8;

    /**
     * Retained only in source, so nothing checks at runtime that a value marked with it is one of
     * the constants above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {
    }

    public AbilityEntity(@Code int code, String zhName, String enName) {
        this.code = code;
        this.zhName = zhName;
        this.enName = enName;
    }

    @Code
    public int code;
    public String zhName;
    public String enName;
}
