/*
 * Stand-in for React Native's bridge (not the real library): a JS function handed to a module.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
