package cn.seldevia.zk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app host under Robolectric: a page Activity bound to one module, a JS call by method
 * name, and the Android side of startActivityForResult (each started screen is created, run, and its
 * result handed back to the screen that started it; an album pick is answered with {@link #album}). The
 * user clicks {@link #clicks} in order. The device has 2 GB free and the app holds the permissions its
 * manifest asks for.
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
    /**
     * What the user clicks, in order, each as soon as it is shown and enabled on the top screen or a dialog:
     * a view id's entry name, a visible text, or the entry name of the image an ImageView shows.
     */
    public final Deque<String> clicks = new ArrayDeque<>();
    /** The picture the user picks when a screen opens the album; null cancels the album. */
    public File album;

    public UniHost(UniModule module) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                shadowOf(app).grantPermissions(permissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
            click();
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
            // Robolectric keeps one list of started screens: the album was opened by the screen on top.
            if (started != null && Intent.ACTION_PICK.equals(started.intent.getAction())) {
                Intent picked = album == null ? null : new Intent().setData(Uri.fromFile(album));
                shadowOf(top()).callOnActivityResult(started.requestCode, album == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
            } else if (started != null) {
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

    /**
     * Clicks the next of {@link #clicks} if it is shown: the view, or the nearest clickable view holding it;
     * prints what was clicked and what its window shows.
     */
    private void click() {
        if (clicks.isEmpty()) {
            return;
        }
        for (Map.Entry<View, String> window : windows().entrySet()) {
            View view = find(window.getKey(), clicks.peek());
            if (view != null) {
                System.out.println("click " + clicks.poll() + " on " + shows(window));
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
    }

    /** The showing dialogs' windows, then the top screen's, with their class names. */
    private Map<View, String> windows() {
        Map<View, String> windows = new LinkedHashMap<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.put(dialog.getWindow().getDecorView(), dialog.getClass().getSimpleName());
            }
        }
        windows.put(top().getWindow().getDecorView(), top().getClass().getSimpleName());
        return windows;
    }

    /** What the top screen and its dialogs show: their texts, and the size of each picture. */
    public String shows() {
        StringBuilder shows = new StringBuilder();
        for (Map.Entry<View, String> window : windows().entrySet()) {
            shows.append(shows.length() > 0 ? "; " : "").append(shows(window));
        }
        return shows.toString();
    }

    private static String shows(Map.Entry<View, String> window) {
        List<String> shown = new ArrayList<>();
        shown(window.getKey(), shown);
        return window.getValue() + " " + shown;
    }

    private static void shown(View view, List<String> shown) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            shown.add("picture " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    private static View find(View view, String name) {
        if (!view.isShown() || !view.isEnabled()) {
            return null;
        }
        if (name.equals(entryName(view, view.getId()))
                || view instanceof TextView && name.contentEquals(((TextView) view).getText())
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && name.equals(entryName(view, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String entryName(View view, int id) {
        return id > 0 && (id >>> 24) != 0 ? view.getResources().getResourceEntryName(id) : null;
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
