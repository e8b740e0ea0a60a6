/*
 * Stand-in for the Flurry analytics SDK, which can't be had here: the two calls MainActivity
 * makes, and no analytics.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    public static void onStartSession(final Context context, final String apiKey) {
    }

    public static void onEndSession(final Context context) {
    }
}
