// Stand-in for the AppsFlyer attribution SDK: events go to the Android log, nothing is sent.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application app) {
        Log.d("AppsFlyer", "start tracking");
    }

    public void trackEvent(Context ctx, String eventName, Map<String, Object> values) {
        Log.d("AppsFlyer", eventName + (values == null ? "" : " " + values));
    }
}
