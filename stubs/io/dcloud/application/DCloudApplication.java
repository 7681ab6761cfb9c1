// Stand-in for the uni-app host's Application class, which the app's own Application extends.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
