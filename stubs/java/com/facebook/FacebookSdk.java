// Stand-in for the Facebook SDK, which would call Facebook's servers when it starts.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context ctx) { }
}
