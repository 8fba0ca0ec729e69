/*
 * A Robolectric shadow for ResultReceiver.send, used by tests that list it among their shadows. It
 * wraps delivery in a Runnable that calls the receiver's onReceiveResult by reflection and posts
 * it to the receiver's own mHandler, so the result only arrives when that looper runs.
 */
package com.garsavex.solitaire98;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helper: a ResultReceiver that delivers on its handler's thread, as Android's does, where
 * Robolectric's own delivers at once on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver {

    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        };
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        // Without a handler, the result is delivered at once on the calling thread.
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
