package com.altero.pugpig.util;

import java.util.HashMap;

public class PPPermissionUtils {

    public interface Listener {
        void permissionResult(String[] permissions, int[] grantResults);
    }

    public static final HashMap<Integer, Listener> listeners = new HashMap<>();

    public static void permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Listener listener = listeners.remove(requestCode);
        if (listener != null)
            listener.permissionResult(permissions, grantResults);
    }
}
