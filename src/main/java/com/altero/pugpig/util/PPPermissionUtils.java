/*
 * Hands permission-request results to the callback registered under their request code; the
 * callback is removed as it is run, so it fires at most once, and a code with no callback is
 * dropped silently.
 */
package com.altero.pugpig.util;

import java.util.HashMap;
import java.util.function.BiConsumer;

public class PPPermissionUtils {

    public static final HashMap<Integer, BiConsumer<String[], int[]>> listeners = new HashMap<>();

    public static void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        BiConsumer<String[], int[]> listener = listeners.remove(requestCode);
        if (listener != null)
            listener.accept(permissions, grantResults);
    }
}
