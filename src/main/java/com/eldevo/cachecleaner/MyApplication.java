/*
 * Sets up ads and Firebase Analytics when the process starts and offers static helpers that
 * activities call to log events and screens. These helpers use the analytics instance stored in
 * onCreate, so they expect onCreate to have run first.
 */
package com.eldevo.cachecleaner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {

    /**
     * Static so the helpers can reach it without an Application reference; it is assigned in
     * onCreate.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getString(R.string.add_id));

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Device model, Android release and a fixed app version of 3 are attached as user
        // properties to the logged data.
        mFirebaseAnalytics.setUserProperty("Device", Build.MODEL);
        mFirebaseAnalytics.setUserProperty("AndroidVersion", Build.VERSION.RELEASE);
        mFirebaseAnalytics.setUserProperty("AppVersion", String.valueOf(3));

    }

    public static void logEvent(Activity context, @Size(min = 1, max = 36) @Nullable String eventName,
                                String param, String value) {
        // Every event carries an isOnline flag taken at the moment of logging.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isOnline", isNetworkAvailable(context));
        // The extra parameter is added only when both name and value are non-empty; the clean
        // button passes empty strings, so its event carries only isOnline.
        if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(value)) {
            bundle.putString(param, value);
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void setScreen(@Nullable Activity activity,
                                 @Size(min = 1, max = 36) @Nullable String screenName,
                                 @Size(min = 1, max = 36) @Nullable String screenKey) {

        // Passes the activity and both names unchanged to Firebase.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, screenKey);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports false when there is no active network as well as when the active one is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
