package cn.seldevia.zk;

import com.calverex.ksout.FaceEngineUtils;

import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * MyApplication starts the face engine on a thread of its own: runs that use the engine wait for it.
 */
public final class AppStart {

    public static void awaitFaceEngine() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // abilities are listed once the engine has read its model, by then the thread is running
        while (!abilitiesListed() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(MyApplication.class.getName())) {
                    thread.getKey().join();
                    break;
                }
            }
        }
    }

    /** The engine's thread may still be adding abilities while the list is read: read it again. */
    private static boolean abilitiesListed() {
        try {
            return FaceEngineUtils.isFunctionAvailable(1);
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }
}
