package com.parse;

public class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null; // never started: the app lacks ACCESS_NETWORK_STATE
        Parse.destroy();
    }
}
