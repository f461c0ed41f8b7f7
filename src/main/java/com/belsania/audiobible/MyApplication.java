package com.belsania.audiobible;

import android.app.Application;
import android.util.Log;

/**
 * The application object, reachable from every screen through getInstance. Usage is tracked by
 * writing each event and screen view to the log, as no analytics server is here.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Tracking only writes to the log under the Tracking tag. Nothing is sent anywhere.
     */
    public void trackScreenView(String screenName) {
        Log.i("Tracking", "Screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i("Tracking", "Event: " + category + " / " + action + " / " + label);
    }
}
