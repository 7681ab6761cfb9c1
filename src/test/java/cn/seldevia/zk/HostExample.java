package cn.seldevia.zk;

import android.util.Log;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the uni-app page that calls one module's JS method, and prints each value its
 * callback receives. Run through the README's command with
 * -Dmodule=PayModule -Dmethod=pay -Doptions='{"payMode":2,"orderInfo":"..."}' [-Dtimeout=seconds].
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        UniModule module = (UniModule) Class.forName("cn.seldevia.zk." + System.getProperty("module"))
                .getDeclaredConstructor().newInstance();
        UniHost host = new UniHost(module);
        int logsBefore = ShadowLog.getLogs().size();
        host.call(System.getProperty("method"), System.getProperty("options", "{}"));
        boolean answered = host.runUntilAnswered(1000L * Integer.getInteger("timeout", 120));
        for (Object answer : host.answers) {
            System.out.println("callback: " + answer);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsBefore, ShadowLog.getLogs().size())) {
            if (item.type >= Log.INFO) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        if (!answered) {
            System.out.println("no callback within the timeout");
        }
    }
}
