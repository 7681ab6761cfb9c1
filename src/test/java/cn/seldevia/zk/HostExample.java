package cn.seldevia.zk;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The start: plays the uni-app page that calls one module's JS method, and prints each value its
 * callback receives. Run through the README's command with
 * -Dmodule=PayModule -Dmethod=pay -Doptions='{"payMode":2,"orderInfo":"..."}' [-Dtimeout=seconds],
 * and for the screens: [-Dcamera.image=file] [-Dclicks=a,b,...] [-Dalbum=file]: what the user clicks, in
 * order (a view id's entry name, a visible text or the entry name of the image a button shows), and the
 * picture the user picks in the album. It runs until the callback answers or the user is back on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Android's own window logs, left out of what the run prints. */
    private static final Set<String> FRAMEWORK_TAGS = new TreeSet<>(Arrays.asList("WindowOnBackDispatcher", "OrientationEventListener"));

    @Test
    public void run() throws Exception {
        AppStart.awaitFaceEngine();
        UniModule module = (UniModule) Class.forName("cn.seldevia.zk." + System.getProperty("module"))
                .getDeclaredConstructor().newInstance();
        UniHost host = new UniHost(module);
        if (!System.getProperty("clicks", "").isEmpty()) {
            host.clicks.addAll(Arrays.asList(System.getProperty("clicks").split(",")));
        }
        host.album = System.getProperty("album");
        host.printClicks = true;
        int logsBefore = ShadowLog.getLogs().size();
        host.call(System.getProperty("method"), System.getProperty("options", "{}"));
        boolean ended = host.runUntil(() -> !host.answers.isEmpty() || host.screens.size() == 1,
                1000L * Integer.getInteger("timeout", 120));
        if (ended && host.answers.isEmpty()) {
            // back on the page: work the module started in the background may still answer
            host.runUntilAnswered(10_000);
        }
        for (Object answer : host.answers) {
            System.out.println("callback: " + answer);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsBefore, ShadowLog.getLogs().size())) {
            if (item.type >= Log.INFO && !FRAMEWORK_TAGS.contains(item.tag)) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        // what the screens left in the shared storage and the app's external files (Robolectric deletes
        // them when the run ends)
        Set<Path> files = new TreeSet<>();
        for (File root : new File[]{Environment.getExternalStorageDirectory(), host.page.getExternalFilesDir(null)}) {
            if (root != null && root.isDirectory()) {
                try (Stream<Path> found = Files.walk(root.toPath())) {
                    found.filter(Files::isRegularFile).forEach(files::add);
                }
            }
        }
        for (Path file : files) {
            BitmapFactory.Options image = new BitmapFactory.Options();
            image.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.toString(), image);
            System.out.println("file: " + file + ", " + file.toFile().length() + " bytes"
                    + (image.outWidth > 0 ? ", an image of " + image.outWidth + "x" + image.outHeight
                    + ", EXIF Artist " + artist(file) : ""));
        }
        if (host.answers.isEmpty()) {
            System.out.println(ended ? "no callback: the user is back on the page"
                    : "no callback within the timeout; the screen shows: " + host.shows());
        }
    }

    private static String artist(Path file) {
        try {
            return new ExifInterface(file.toString()).getAttribute(ExifInterface.TAG_ARTIST);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
