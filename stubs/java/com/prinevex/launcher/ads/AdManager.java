// Stand-in for the app's ad helper over the Facebook and AdMob ad services (not rebuilt): no ads are
// loaded or shown.
package com.prinevex.launcher.ads;

import android.app.Activity;

public class AdManager {

    public AdManager(Activity activity, String facebookPlacementId, String admobUnitId) {
    }

    public void loadAds() {
    }

    public void show() {
    }

    public void destroy() {
    }
}
