/*
 * Stand-in for React Native's bridge (not the real library): a module the JS side can call.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
