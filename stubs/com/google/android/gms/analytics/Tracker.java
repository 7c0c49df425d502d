// Stand-in for the Google Analytics Tracker (play-services-analytics), which no registry here
// serves. It logs each hit and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.d(GoogleAnalytics.TAG, "hit (not sent): " + params);
    }
}
