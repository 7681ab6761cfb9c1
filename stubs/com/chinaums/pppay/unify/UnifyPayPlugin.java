// Stand-in for the unified-pay SDK's plugin. It is a billing stand-in: it keeps and logs each request
// it is handed and never reports a payment as made.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnifyPayPlugin {

    private static final String TAG = "UnifyPayPlugin";
    private static UnifyPayPlugin instance;

    private final List<UnifyPayRequest> requests = new ArrayList<>();

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        requests.add(request);
        Log.i(TAG, "pay request kept, not paid: channel=" + request.payChannel + " data=" + request.payData);
    }

    public List<UnifyPayRequest> getRequests() {
        return requests;
    }
}
