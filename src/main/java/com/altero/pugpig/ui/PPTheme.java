/*
 * Looks up theme colours, images and orientations as app resources named by dotted keys, through
 * one shared instance.
 */
package com.altero.pugpig.ui;

import android.app.Activity;

import com.altero.pugpig.app.Application;

public class PPTheme {

    private static final PPTheme currentTheme = new PPTheme();

    public static PPTheme currentTheme() {
        return currentTheme;
    }

    private int resourceForKey(String key, String type) {
        Application app = Application.delegate();
        // Dots become underscores, so key a.b finds resource a_b; getIdentifier returns 0 when no
        // such resource exists.
        return app.getResources().getIdentifier(key.replace('.', '_'), type, app.getPackageName());
    }

    public int colorForKey(String key) {
        int id = resourceForKey(key, "color");
        // A missing colour gives 0, the same value as fully transparent.
        return id == 0 ? 0 : Application.delegate().getColor(id);
    }

    public int imageForKey(String key) {
        return resourceForKey(key, "drawable");
    }

    public void setOrientation(Activity activity, String key) {
        int id = resourceForKey(key, "integer");
        // The orientation changes only when the key names an existing integer resource.
        if (id != 0)
            activity.setRequestedOrientation(activity.getResources().getInteger(id));
    }
}
