// Stand-in for Facebook's analytics (an ad/analytics service, not rebuilt): records nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }
}
