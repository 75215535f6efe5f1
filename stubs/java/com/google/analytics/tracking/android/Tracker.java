/*
 * Stand-in for the Google Analytics v3 SDK's Tracker: it keeps the fields that set() gives and
 * records each hit that send() gets, with those fields, in the log under the tag "GAV3".
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        Log.i("GAV3", hit.toString());
    }
}
