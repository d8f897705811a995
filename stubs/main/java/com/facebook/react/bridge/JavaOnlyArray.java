/*
 * Stand-in for React Native's bridge (not the real library): an array held in Java, printed as
 * JSON.
 */
package com.facebook.react.bridge;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    public List<Object> toArrayList() {
        return values;
    }

    @Override
    public String toString() {
        return new Gson().toJson(values);
    }
}
