/*
 * Stand-in for the Appodeal ad service, which is not rebuilt here. It shows no ad: show() says so
 * in the log and returns false. Only the members that Guts calls.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {

    public static boolean show(Activity activity, int adTypes) {
        Log.i("Appodeal", "no ad shown (ad types " + adTypes + ") in " + activity.getLocalClassName());
        return false;
    }

    /**
     * Drops the callbacks, whereas Appodeal keeps them for its interstitial events.
     */
    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        // No ad is ever shown, so there is nothing to call back.
    }
}
