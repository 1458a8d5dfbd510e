/*
 * Stand-in for Google Analytics' tracker: it reads its settings (the <string> entries of a tracker
 * resource, such as ga_trackingId) and writes each hit to the log under the tag "GAv4".
 */
package com.google.android.gms.analytics;

import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> settings = new HashMap<>();
    private boolean advertisingIdCollection;

    Tracker(XmlResourceParser parser) {
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only <string> entries are read, so <bool> and <integer> settings such as
                // ga_autoActivityTracking are ignored, unlike in Google Analytics.
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                    settings.put(parser.getAttributeValue(null, "name"), parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable tracker settings", e);
        } finally {
            parser.close();
        }
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "hit " + params + " tid=" + settings.get("ga_trackingId")
                + " adid=" + advertisingIdCollection);
    }
}
