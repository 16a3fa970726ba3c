// Stand-in for Google Mobile Ads (an ad service, not rebuilt): initialises nothing, shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
