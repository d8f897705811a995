package com.midera.tqlpencomm;

/**
 * Stroke correction state of the current connection. Check passes every dot through unchanged,
 * so no dots are cached and clearing leaves nothing to drop.
 */
public class StrokeCorrector {
    public void clearCache() {
    }
}
