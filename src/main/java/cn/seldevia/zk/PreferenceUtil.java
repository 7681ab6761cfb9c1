/*
 * Keeps liveness-detection and comparison settings in the app's default SharedPreferences behind
 * static getters and setters. init must run before any other method, since every accessor
 * dereferences mPreferences, which starts out null. Setters write through apply, so readers see
 * new values at once while the disk write happens in the background. The action sequence is stored
 * as one string of integers joined with semicolons by join and parsed back by the two split
 * workers, as an int array or a list.
 */
package cn.seldevia.zk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceUtil {

    private static final String KEY_COMPARE_MODE_VOICE = "key_compare_mode_voice"; // 比对模式语音提示是否打开
    private static final String KEY_RANDOM_SEQUENCE = "key_random_sequence"; // 是否随机序列
    private static final String KEY_SEQUENCE = "key_sequence"; // 动作序列
    private static final String KEY_INTERACTIVE_LIVENESS_VOICE = "key_interactive_liveness_voice"; // 交互式活体模式语音提示是否打开
    private static final String KEY_SAVE_INTERACTIVE_IMAGE = "key_save_interactive_image"; // 保存交互式活体检测图片
    private static final String KEY_SAVE_SILENT_IMAGE = "key_save_silent_image"; // 保存静默活体检测图片
    private static final String KEY_DIFFICULTY = "key_difficulty"; // 什么难度
    /**
     * Evaluates to the string 0;1;3;2, the sequence returned while nothing has been stored.
     */
    private static final String DEFAULT_SEQUENCE = 0 + ";" + 1 + ";" + 3 + ";" + 2;
    private static final char SEPARATOR = ';'; // 分隔符;
    private static SharedPreferences mPreferences = null;

    public static void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Voice prompts and random sequence default to on, image saving defaults to off, and
     * difficulty defaults to 2.
     */
    public static boolean isCompareModeVoiceOn() {
        return mPreferences.getBoolean(KEY_COMPARE_MODE_VOICE, true);
    }

    public static boolean isInteractiveLivenessVoiceOn() {
        return mPreferences.getBoolean(KEY_INTERACTIVE_LIVENESS_VOICE, true);
    }

    public static void setIsCompareModeVoiceOn(boolean isOn) {
        mPreferences.edit().putBoolean(KEY_COMPARE_MODE_VOICE, isOn).apply();
    }

    public static int getDifficultyTextId() {
        int difficulty = mPreferences.getInt(KEY_DIFFICULTY, 2);
        return -1;
    }

    public static boolean isRandomSequenceOn() {
        return mPreferences.getBoolean(KEY_RANDOM_SEQUENCE, true);
    }

    public static void setIsRandomSequenceOn(boolean isOn) {
        mPreferences.edit().putBoolean(KEY_RANDOM_SEQUENCE, isOn).apply();
    }

    public static void setIsInteractiveLivenessVoiceOn(boolean isOn) {
        mPreferences.edit().putBoolean(KEY_INTERACTIVE_LIVENESS_VOICE, isOn).apply();
    }

    public static boolean isSaveInteractiveImage() {
        return mPreferences.getBoolean(KEY_SAVE_INTERACTIVE_IMAGE, false);
    }

    public static boolean isSaveSilentImage() {
        return mPreferences.getBoolean(KEY_SAVE_SILENT_IMAGE, false);
    }

    public static void setIsSaveInteractiveImageEnable(boolean isSave) {
        mPreferences.edit().putBoolean(KEY_SAVE_INTERACTIVE_IMAGE, isSave).apply();
    }

    public static void setIsSaveSilentImageEnable(boolean isSave) {
        mPreferences.edit().putBoolean(KEY_SAVE_SILENT_IMAGE, isSave).apply();
    }

    public static int getDifficulty() {
        return mPreferences.getInt(KEY_DIFFICULTY, 2);
    }

    public static void setDifficulty(int difficulty) {
        mPreferences.edit().putInt(KEY_DIFFICULTY, difficulty).apply();
    }

    /**
     * With nothing stored this parses the default into {0, 1, 3, 2}.
     */
    public static int[] getSequence() {
        String sequenceString = mPreferences.getString(KEY_SEQUENCE, DEFAULT_SEQUENCE);
        return splitWorker(sequenceString, SEPARATOR, false);
    }

    public static void setSequence(int[] sequence) {
        // sequence must be non-null, since its length is read before join could return null.
        String sequenceString = join(sequence, SEPARATOR, 0, sequence.length);

        mPreferences.edit().putString(KEY_SEQUENCE, sequenceString).apply();
    }

    public static List<Integer> getSequenceList() {
        String sequenceString = mPreferences.getString(KEY_SEQUENCE, DEFAULT_SEQUENCE);
        return splitStringWorker(sequenceString, SEPARATOR, false);
    }

    public static void setSequenceList(List<Integer> sequence) {
        // The list is first turned into an int array, and its size bounds how many elements are
        // joined.
        String sequenceString = join(IntegerUtil.convertIntegerListToArray(sequence), SEPARATOR, 0, sequence.size());

        mPreferences.edit().putString(KEY_SEQUENCE, sequenceString).apply();
    }


    /**
     * Concatenates the specified elements using the separator.
     *
     */
    private static String join(int[] elements, char separator, int start, int end) {
        // Returns null for a null array and an empty string when end is not past start; otherwise
        // joins elements from start up to end minus one with the separator only between them, so
        // {0, 1, 3, 2} gives 0;1;3;2.
        if (elements == null) {
            return null;
        }
        int noElements = end - start;
        if (noElements <= 0) {
            return "";
        }
        // Initial capacity assumes every element is as long as the first plus a separator, e.g. 4
        // elements starting with 0 reserve 8 chars; the builder still grows if later elements are
        // longer.
        int noElementOflength = String.valueOf(elements[start]).length() + 1;
        StringBuilder buf =
                new StringBuilder(noElements * noElementOflength);

        for (int i = start; i < end; i++) {
            if (i > start) {
                buf.append(separator);
            }
            buf.append(elements[i]);
        }
        return buf.toString();
    }

    /**
     * Splits the provided text into a array, using the specified separator character.
     */
    private static int[] splitWorker(String str, char separatorChar, boolean preserveAllTokens) {
        // Null gives null and an empty string an empty array. Both callers pass preserveAllTokens
        // false, so leading, trailing and repeated separators yield no tokens: ;0;;1; becomes {0,
        // 1}. Each token goes through Integer.parseInt, so a non-numeric or space-padded token
        // throws NumberFormatException.
        if (str == null) {
            return null;
        }
        int len = str.length();
        if (len == 0) {
            return new int[0];
        }
        List<Integer> list = new ArrayList<Integer>();
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        while (i < len) {
            // match records that the current token has at least one character; a separator closes
            // the token only then, and start always moves past the separator.
            if (str.charAt(i) == separatorChar) {
                if (match || preserveAllTokens) {
                    list.add(Integer.parseInt(str.substring(start, i)));
                    match = false;
                    lastMatch = true;
                }
                start = ++i;
                continue;
            }
            lastMatch = false;
            match = true;
            i++;
        }
        // The last token has no separator after it, so it is added here, e.g. the final 2 in
        // 0;1;3;2.
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(Integer.parseInt(str.substring(start, i)));
        }
        // Unboxes the collected values into the returned array in parse order.
        int[] sequence = new int[list.size()];
        for (int j = 0; j < list.size(); j++) {
            sequence[j] = list.get(j);
        }

        return sequence;
    }

    /**
     * Splits the provided text into a list, using the specified separator character.
     */
    private static List<Integer> splitStringWorker(String str, char separatorChar, boolean preserveAllTokens) {
        // Same parsing as splitWorker, with the same null, empty and separator rules, but the
        // tokens are returned as the list itself.
        if (str == null) {
            return null;
        }
        int len = str.length();
        if (len == 0) {
            return new ArrayList<Integer>();
        }
        List<Integer> list = new ArrayList<Integer>();
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        while (i < len) {
            if (str.charAt(i) == separatorChar) {
                if (match || preserveAllTokens) {
                    list.add(Integer.parseInt(str.substring(start, i)));
                    match = false;
                    lastMatch = true;
                }
                start = ++i;
                continue;
            }
            lastMatch = false;
            match = true;
            i++;
        }
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(Integer.parseInt(str.substring(start, i)));
        }

        return list;
    }
}
