/*
 * Application class that installs MultiDex as the base context is attached and keeps itself in a
 * static field in onCreate for getInstance, which returns null until onCreate runs.
 */
package com.zenvator.tabletlib;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class MasterApplication extends Application {
    private static MasterApplication singleton;

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
    }

    public static MasterApplication getInstance() {
        return singleton;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
