// Stand-in for the face SDK's engine handle. The model it reads is the bundled asset in its
// plainest form: a text listing the abilities it offers, one name per line. initHandle accepts a
// model that lists known abilities only, and nothing else is checked: the stand-in binds no
// licence to any package.
package com.megvii.facepp.multi.sdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FaceppApi {

    public enum Ability {
        FACE_DETECT,
        FACE_DETECT_ATTRIBUTE,
        FACE_COMPARE,
        DENSE_LMK,
        SKELETON,
        SEGMENT,
        HAND,
        SCENE
    }

    private static FaceppApi instance;
    private static long handles;

    private long handle;
    private int logLevel;

    public static synchronized FaceppApi getInstance() {
        if (instance == null) {
            instance = new FaceppApi();
        }
        return instance;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * @return 0 when the model lists at least one ability and only known ones, else 1
     */
    public synchronized int initHandle(byte[] model) {
        if (getAbilityList(model).isEmpty()) {
            return 1;
        }
        handle = ++handles;
        return 0;
    }

    /**
     * @return the abilities the model lists, or an empty list when it is missing or names an
     * unknown one
     */
    public List<Ability> getAbilityList(byte[] model) {
        List<Ability> abilities = new ArrayList<>();
        if (model == null) {
            return abilities;
        }
        for (String line : new String(model, StandardCharsets.UTF_8).split("\n")) {
            String name = line.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                abilities.add(Ability.valueOf(name));
            } catch (IllegalArgumentException e) {
                abilities.clear();
                break;
            }
        }
        return abilities;
    }

    public synchronized void ReleaseHandle() {
        handle = 0;
    }

    public synchronized long getHandle() {
        return handle;
    }
}
