// Stand-in for the uni-app host's page instance that a module is bound to: it gives the page
// Activity as the context and runs work on its UI thread.
package io.dcloud.feature.uniapp.common;

import android.app.Activity;
import android.content.Context;

public class UniSDKInstance {

    private final Activity activity;

    public UniSDKInstance(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
