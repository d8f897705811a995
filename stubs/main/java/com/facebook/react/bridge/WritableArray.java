/*
 * Stand-in for React Native's bridge (not the real library): a JS array built by native code.
 */
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);
}
