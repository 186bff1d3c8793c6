/*
 * Stand-in for the Amazon game services client (sign-in, achievements, leaderboards, saves), which
 * no registry serves. It holds only what TVActivity calls: initialize answers at once through the
 * callback with the client, release keeps the instance for the next resume, shutdown drops it.
 */
package com.amazon.ags.api;

import android.app.Activity;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static AmazonGamesClient instance;

    public static void initialize(Activity activity, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        instance = new AmazonGamesClient();
        callback.onServiceReady(instance);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static AmazonGamesClient getInstance() {
        return instance;
    }

    /** Binds the client to the engine's native side; the stand-in has nothing to bind. */
    public void initializeJni() {
    }

    /** Lets go of the service while paused; the instance stays for the next resume. */
    public static void release() {
    }

    public static void shutdown() {
        instance = null;
    }
}
