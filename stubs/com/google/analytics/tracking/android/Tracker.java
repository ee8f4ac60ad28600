// Stand-in for the Google Analytics v3 Tracker: it accepts fields and hits and sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
