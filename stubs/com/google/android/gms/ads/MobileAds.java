// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), written for this
// project: the member the app calls; it serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Empty here; the real call starts the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
