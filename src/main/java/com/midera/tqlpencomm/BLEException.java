package com.midera.tqlpencomm;

/**
 * A Bluetooth LE failure reported to the listeners (scan timeout, connect or write failure).
 */
public class BLEException extends Exception {
    public BLEException(String message) {
        super(message);
    }
}
