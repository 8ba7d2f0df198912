/*
 * The app's Application subclass. It reads user settings from the default shared preferences and
 * lazily opens the one Scrapbook stored in the files directory. It also tracks live activities
 * through lifecycle callbacks registered in onCreate. Activities are recorded from creation until
 * destruction, and a ScrapbookingViewController is handed the shared scrapbook as it is created.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.scrapbooking.Scrapbook;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class AppDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    private final ArrayList<Activity> activities = new ArrayList<>();
    private Scrapbook scrapbook;

    @Override
    public void onCreate() {
        // super.onCreate sets the static delegate before the callbacks are registered.
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean allowMobileAutomaticDownloads() {
        // Both automatic download settings stay off until the user turns them on.
        return settings().getBoolean("allowMobileAutomaticDownloads", false);
    }

    public boolean allowWifiAutomaticDownloads() {
        return settings().getBoolean("allowWifiAutomaticDownloads", false);
    }

    public String activeEndpoint() {
        return settings().getString("activeEndpoint", null);
    }

    public void setOPDSUpdated(URL url, Exception error) {
        // Only a successful update records the time, and the URL is part of the key, so each feed
        // keeps its own timestamp.
        if (error == null)
            settings().edit().putLong("OPDSUpdated " + url, System.currentTimeMillis()).apply();
    }

    public Scrapbook scrapbook() {
        if (scrapbook == null) {
            try {
                // If this throws, the field stays null, so the next call tries to open the file
                // again.
                scrapbook = new Scrapbook(new File(getFilesDir(), "scrapbook.xml"));
            }
            catch (Exception error) {
                throw new RuntimeException(error);
            }
        }
        return scrapbook;
    }

    public Activity runningActivityOfType(Class type) {
        // Returns the earliest created live activity of that type, or null.
        for (Activity activity : activities) {
            if (type.isInstance(activity))
                return activity;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
        // The scrapbook is opened on first use here, so a failure to read its file surfaces during
        // activity creation.
        if (activity instanceof ScrapbookingViewController)
            ((ScrapbookingViewController) activity).openScrapbook(scrapbook());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
