package cn.seldevia.zk;

import com.calverex.ksout.FaceEngineUtils;

import java.util.Map;

/**
 * MyApplication starts the face engine on a thread of its own: runs that use the engine wait for it.
 */
public final class AppStart {

    public static void awaitFaceEngine() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        // abilities are listed once the engine has read its model, by then the thread is running
        while (!FaceEngineUtils.isFunctionAvailable(1) && System.currentTimeMillis() < end) {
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
}
