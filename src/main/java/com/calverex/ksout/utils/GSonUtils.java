/*
 * Converts between JSON text and objects with fastjson.
 */
package com.calverex.ksout.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

/**
 * JSON 与对象互转（fastjson）
 */
public class GSonUtils {

    /**
     * @return JSON 为空时返回 null
     */
    public static <T> T toBean(String json, Class<T> clazz) {
        // Null or empty input returns null without calling the parser.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
