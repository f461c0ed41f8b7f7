// Stand-in for Google Mobile Ads (not served here, and no ad server is reachable): only the members
// this app calls. Initialising does nothing; every ad load fails.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
