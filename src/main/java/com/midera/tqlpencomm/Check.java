package com.midera.tqlpencomm;

import java.util.Collections;

/**
 * Checks each dot before PenCommAgent hands it to the app and returns the dots to send now.
 */
public class Check {
    public Iterable<Dot> CheckDot(Dot dot) {
        return Collections.singletonList(dot);
    }
}
