/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib; not the real library): why a Bluetooth
 * operation failed.
 */
package com.tstudy.blepenlib.exception;

public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
