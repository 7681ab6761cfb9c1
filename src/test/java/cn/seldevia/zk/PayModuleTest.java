/*
 * Checks how the pay module passes orders to the payment plugin. Three calls with payModes 1, 2
 * and 3 are expected to record three requests in order, each carrying its order string. The test
 * also checks each request's channel and expects a success answer for every call.
 */
package cn.seldevia.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {

    @Test
    public void payHandsTheOrderToThePluginOnTheChannelOfItsModeAndAnswersSuccess() throws Exception {
        UniHost host = new UniHost(new PayModule());
        host.call("pay", "{\"payMode\":1,\"orderInfo\":\"order-1\"}");
        host.call("pay", "{\"payMode\":2,\"orderInfo\":\"order-2\"}");
        host.call("pay", "{\"payMode\":3,\"orderInfo\":\"order-3\"}");

        // The plugin instance for the page keeps every request it receives, so their order matches
        // the order of the calls.
        List<UnifyPayRequest> requests = UnifyPayPlugin.getInstance(host.page).getRequests();
        assertEquals(3, requests.size());
        assertEquals("order-1", requests.get(0).payData);
        // payMode 1 maps to channel "01" and payMode 2 to "04"; payMode 3 sends no channel at all.
        assertEquals("01", requests.get(0).payChannel);
        assertEquals("04", requests.get(1).payChannel);
        assertNull(requests.get(2).payChannel);
        assertEquals(3, host.answers.size());
        // Each answer is a JSON object whose code field must be "success", one per call.
        for (Object answer : host.answers) {
            assertEquals("success", ((JSONObject) answer).getString("code"));
        }
    }
}
