/*
 * Passes an order string from JavaScript to the unified pay plugin with a channel chosen from
 * payMode, then answers the callback right after sending the request.
 */
package cn.seldevia.zk;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PayModule extends UniModule {
    String TAG="PayModule";

    @UniJSMethod(uiThread = true)
    public void pay(JSONObject data, UniJSCallback callback) {
        int payMode=data.getInteger("payMode");
        String orderInfo = data.getString("orderInfo");
        UnifyPayRequest unifyPayRequest = new UnifyPayRequest();
        unifyPayRequest.payData = orderInfo;
        // payMode 1 sets channel 01 and 2 sets channel 04; any other value leaves payChannel
        // unset.
        if(payMode==1){
            unifyPayRequest.payChannel = "01";
        }else if(payMode==2){
            unifyPayRequest.payChannel = "04";
        }
        UnifyPayPlugin.getInstance(mUniSDKInstance.getContext()).sendPayRequest(unifyPayRequest);
        // code success only means the request was handed to the plugin; the payment outcome is not
        // awaited here.
        JSONObject result = new JSONObject();
        result.put("code","success");
        callback.invoke(result);
    }

}
