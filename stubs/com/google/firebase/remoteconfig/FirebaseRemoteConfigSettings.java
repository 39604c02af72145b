package com.google.firebase.remoteconfig;

/**
 * Stand-in for the Firebase Remote Config settings: the app throttles fetches itself, so the
 * interval is taken and not kept.
 */
public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
