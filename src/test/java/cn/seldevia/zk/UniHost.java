package cn.seldevia.zk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the uni-app host under Robolectric: a page Activity bound to one module, a JS call by method
 * name, and the Android side of startActivityForResult (each started screen is created, run, and its
 * result handed back to the screen that started it).
 */
public class UniHost {

    /** The uni-app page: it forwards its results and its end to the module. */
    public static class HostActivity extends Activity {
        UniModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            module.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            module.onActivityDestroy();
        }
    }

    public final UniModule module;
    public final HostActivity page;
    /** Every value the JS callback received, in order. */
    public final List<Object> answers = new ArrayList<>();
    /** Started screens, the page first; the last is the one on top. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** The request code each screen was started with, by its place in screens. */
    private final List<Integer> requestCodes = new ArrayList<>();

    public UniHost(UniModule module) {
        this.module = module;
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
        page = controller.get();
        page.module = module;
        module.mUniSDKInstance = new UniSDKInstance(page);
        controller.setup();
        screens.add(controller);
        requestCodes.add(-1);
        module.onActivityCreate();
    }

    /** Calls the module's @UniJSMethod {@code name} with the JSON options, as JavaScript would. */
    public void call(String name, String options) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                JSONObject data = JSON.parseObject(options);
                method.invoke(module, data, (io.dcloud.feature.uniapp.bridge.UniJSCallback) answers::add);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen on top. */
    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the main looper and background work, starts what the screens ask for and returns the
     * results of those that finish, until {@code done} holds or {@code millis} pass.
     */
    public boolean runUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            step();
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public boolean runUntilAnswered(long millis) throws InterruptedException {
        return runUntil(() -> !answers.isEmpty(), millis);
    }

    private void step() {
        for (int i = 0; i < screens.size(); i++) {
            ShadowActivity shadow = shadowOf(screens.get(i).get());
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                start(started.intent);
                requestCodes.add(started.requestCode);
            }
        }
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity screen = screens.get(i).get();
            if (screen.isFinishing()) {
                ShadowActivity shadow = shadowOf(screen);
                Activity parent = screens.get(i - 1).get();
                screens.get(i).pause().stop().destroy();
                screens.remove(i);
                int requestCode = requestCodes.remove(i);
                shadowOf(parent).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
