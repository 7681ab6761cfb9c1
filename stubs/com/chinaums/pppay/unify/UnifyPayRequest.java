// Stand-in for the unified-pay SDK's request: the order data and the pay channel code.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {

    public String payData;

    public String payChannel;
}
