/*
 * Holds the running app instance in a static field set in onCreate, so delegate() returns null
 * until then.
 */
package com.altero.pugpig.app;

public class Application extends android.app.Application {

    private static Application delegate;

    public static Application delegate() {
        return delegate;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        delegate = this;
    }
}
