/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android), an analytics service that is not
 * rebuilt here: the two calls the project makes are accepted and nothing is sent.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
