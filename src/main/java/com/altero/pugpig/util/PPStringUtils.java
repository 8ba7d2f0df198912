/*
 * Reads string resources through the application delegate, and formats text in the US locale so
 * digits and separators don't vary with the device's language.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.util.Locale;

public class PPStringUtils {

    public static String get(int resId) {
        return Application.delegate().getString(resId);
    }

    public static String machineFormat(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
