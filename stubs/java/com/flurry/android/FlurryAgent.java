// Stand-in for the Flurry analytics SDK: events go to the Android log, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static class Builder {
        /**
         * All builder settings are ignored here; Flurry's builder applies them when build() runs.
         */
        public Builder withLogEnabled(boolean enabled) { return this; }

        public Builder withCaptureUncaughtExceptions(boolean capture) { return this; }

        public Builder withContinueSessionMillis(long millis) { return this; }

        public Builder withLogLevel(int level) { return this; }

        public void build(Context ctx, String apiKey) {
            Log.d("Flurry", "session started");
        }
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.d("Flurry", eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
        Log.d("Flurry", eventId + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d("Flurry", "end " + eventId);
    }
}
