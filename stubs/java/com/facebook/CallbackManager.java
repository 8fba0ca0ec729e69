// Stand-in for the Facebook SDK's callback manager; nothing is fed to it.
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
