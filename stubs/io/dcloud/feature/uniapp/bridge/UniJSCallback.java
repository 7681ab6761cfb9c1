// Stand-in for the uni-app host's JavaScript callback: a module answers a JS call through invoke.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
