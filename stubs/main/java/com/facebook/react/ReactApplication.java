/*
 * Stand-in for React Native's host (not the real library): the application that owns the
 * ReactNativeHost. Only the members this app calls.
 */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
