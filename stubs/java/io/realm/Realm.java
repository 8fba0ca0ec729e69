// Stand-in for the Realm database: the game only opens and closes it, so it holds nothing.
package io.realm;

import android.content.Context;

public class Realm {

    private static boolean initialized;

    public static void init(Context ctx) {
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    /**
     * Empty, unlike Realm, which releases the instance.
     */
    public void close() { }
}
