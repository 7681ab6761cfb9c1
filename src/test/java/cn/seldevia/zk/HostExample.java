package cn.seldevia.zk;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * The start: plays the uni-app page that calls one module's JS method, and prints each value its
 * callback receives. Run through the README's command with
 * -Dmodule=PayModule -Dmethod=pay -Doptions='{"payMode":2,"orderInfo":"..."}' [-Dtimeout=seconds];
 * -Dclicks=a,b,... names what the user clicks, in order (a view id's entry name, a visible text or the
 * entry name of the image a button shows), -Dalbum=path the picture the user picks in the album. The
 * device has an xhdpi screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class HostExample {

    @Test
    public void run() throws Exception {
        AppStart.run();
        UniModule module = (UniModule) Class.forName("cn.seldevia.zk." + System.getProperty("module"))
                .getDeclaredConstructor().newInstance();
        UniHost host = new UniHost(module);
        if (!System.getProperty("clicks", "").isEmpty()) {
            host.clicks.addAll(Arrays.asList(System.getProperty("clicks").split(",")));
        }
        if (System.getProperty("album") != null) {
            host.album = new File(System.getProperty("album"));
        }
        int logsBefore = ShadowLog.getLogs().size();
        host.call(System.getProperty("method"), System.getProperty("options", "{}"));
        boolean answered = host.runUntilAnswered(1000L * Integer.getInteger("timeout", 120));
        for (Object answer : host.answers) {
            System.out.println("callback: " + answer);
            File file = new File(String.valueOf(answer));
            if (file.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                System.out.println("file: " + options.outMimeType + " " + options.outWidth + "x" + options.outHeight + ", "
                        + file.length() + " bytes, EXIF Artist " + new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_ARTIST));
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsBefore, ShadowLog.getLogs().size())) {
            if (item.type >= Log.INFO) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        if (!answered) {
            System.out.println("no callback within the timeout; the screen shows: " + host.shows());
        }
    }
}
