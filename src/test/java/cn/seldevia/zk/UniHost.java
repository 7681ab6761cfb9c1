package cn.seldevia.zk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Plays the uni-app host under Robolectric: a page Activity bound to one module, a JS call by method
 * name, and the Android side of startActivityForResult (each started screen is created, run, and its
 * result handed back to the screen that started it). It plays the user too: the permissions the manifest
 * asks for are granted, the clicks are made in turn, and an album pick is answered with the album picture.
 * The device has 2 GB of memory free.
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

    /** The phone's gallery (MediaStore) as pickers answer: each picture's row has the album file in _data. */
    public static class Gallery extends ContentProvider {
        String file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            row.addRow(new Object[]{ContentUris.parseId(uri), file});
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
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
     * The user's clicks, in order: each a view id's entry name, a text on the view or the entry name of the
     * image it shows. Each is made once an enabled view it names is shown in the top screen's topmost window
     * (its own or a dialog's): on the view, or the nearest clickable view holding it.
     */
    public final Deque<String> clicks = new ArrayDeque<>();
    /** The file of the picture the user picks when a screen opens the album; null: the user backs out. */
    public String album;
    /** Whether each click is printed with what its window shows (the example prints them). */
    public boolean printClicks;

    public UniHost(UniModule module) {
        this.module = module;
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(asked != null ? asked : new String[0]);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
        // Robolectric keeps one list of started screens for the app: the screen on top started them
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        Intent offered = started == null ? null
                : Intent.ACTION_CHOOSER.equals(started.intent.getAction()) ? started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
        if (offered != null && (Intent.ACTION_PICK.equals(offered.getAction()) || Intent.ACTION_GET_CONTENT.equals(offered.getAction()))) {
            pick(top(), started.requestCode);
        } else if (started != null) {
            start(started.intent);
            requestCodes.add(started.requestCode);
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

    /** Answers an album pick with the album picture's Uri in the gallery, or backs out without one. */
    private void pick(Activity screen, int requestCode) {
        if (album == null) {
            shadowOf(screen).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY).file = album;
        Uri picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(screen).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private void click() {
        List<View> windows = windows();
        View view = clicks.isEmpty() || windows.isEmpty() ? null : find(windows.get(windows.size() - 1), clicks.peek());
        if (view != null) {
            String step = clicks.poll();
            if (printClicks) {
                System.out.println("click " + step + " on " + shows(windows.get(windows.size() - 1)));
            }
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    /** The top screen's shown windows, its own and its dialogs', the topmost last. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && (root == top().getWindow().getDecorView() || activityOf(root.getContext()) == top())) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** What the top screen and its dialogs show: their texts, and the size of each picture. */
    public String shows() {
        StringBuilder shows = new StringBuilder();
        for (View window : windows()) {
            shows.append(shows.length() > 0 ? "; " : "").append(shows(window));
        }
        return shows.toString();
    }

    private String shows(View window) {
        String name = top().getClass().getSimpleName();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow().getDecorView() == window) {
                name = dialog.getClass().getSimpleName();
            }
        }
        List<String> shown = new ArrayList<>();
        shown(window, shown);
        return name + " " + shown;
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
        try {
            return id == View.NO_ID || (id >>> 24) == 0 ? null : view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent);
            // the orientation the manifest fixes: Robolectric neither reports it nor turns the phone to it
            int orientation = page.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation;
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                screen.get().setRequestedOrientation(orientation);
                RuntimeEnvironment.setQualifiers(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
            }
            screens.add(screen.setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
