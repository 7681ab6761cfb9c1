// Stand-in for the uni-app host's module base class: the host creates each module, binds it to the
// page through mUniSDKInstance and forwards the page Activity's lifecycle and results to it.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
