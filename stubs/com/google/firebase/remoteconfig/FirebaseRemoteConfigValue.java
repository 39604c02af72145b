package com.google.firebase.remoteconfig;

/**
 * Stand-in for a Firebase Remote Config value.
 */
public interface FirebaseRemoteConfigValue {
    String asString();
}
