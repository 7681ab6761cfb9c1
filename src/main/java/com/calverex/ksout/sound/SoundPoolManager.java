/*
 * Lazily created singleton that loads three prompt sounds into one SoundPool and plays them by
 * string key. register has to run before playPromptSound has any effect. unregister releases the
 * pool, and after that playPromptSound does nothing until register loads the sounds again. Every
 * method reads and writes the shared instance and its pool without synchronization.
 */
package com.calverex.ksout.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.calverex.ksout.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class SoundPoolManager {

    private Map<String, Integer> voiceMap = new HashMap<>();
    private SoundPool m_soundPool = null;

    public static final String VOICE_SHUTTER = "shutter";
    public static final String VOICE_SUC = "success";
    public static final String VOICE_ERROR = "error";

    private SoundPoolManager() {
    }

    private static SoundPoolManager instance;

    public static SoundPoolManager getInstance() {

        if (instance == null)
            instance = new SoundPoolManager();
        return instance;
    }

    /**
     * 库执行前需手动调用注册，在释放库前手动调用{@link #unregister()}
     *
     * @param context 组件上下文，如{@code Activity ,Fragment ,Dialog...}
     */
    public void register(Context context) {

        loadPromptSound(context);
    }

    /**
     * 手动释放组件，考虑到业务层可能多次使用，所以释放逻辑在外层达控制
     */
    public void unregister() {
        if (m_soundPool != null) {
            m_soundPool.release();
            m_soundPool = null;
        }
    }

    //加载提示音
    private void loadPromptSound(Context context) {
        // The null check makes repeated register calls load only once; after unregister the pool
        // is null again, so the next register reloads and the put calls overwrite the old IDs
        // still left in voiceMap.
        if (m_soundPool == null) {
            // At most 10 streams play at once, on the system audio stream.
            m_soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

            // load returns a sound ID straight away while decoding goes on in the background, so a
            // play right after register may stay silent.
            int successVoice = m_soundPool.load(context.getApplicationContext(), R.raw.success, 1);
            int errorVoice = m_soundPool.load(context.getApplicationContext(), R.raw.error, 1);
            int shutterVoice = m_soundPool.load(context.getApplicationContext(), R.raw.shutter, 1);

            voiceMap.put(VOICE_SUC, successVoice);
            voiceMap.put(VOICE_ERROR, errorVoice);
            voiceMap.put(VOICE_SHUTTER, shutterVoice);

        }
    }

    public void playPromptSound(@VoiceKey String key) {

        if (voiceMap.containsKey(key)) {

            Integer soundId = voiceMap.get(key);
            // The pool check covers keys that stay in voiceMap after unregister; play runs at full
            // left and right volume, priority 0, no loop, at normal rate 1.
            if (soundId != null && m_soundPool != null)
                m_soundPool.play(soundId, 1, 1, 0, 0, 1);
        }

    }

    // 提示音key的注解
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoiceKey {
    }


}
