package com.lordatia.blemodel;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    /**
     * Set once the device has taken a new password, so the password screen keeps its Enter
     * button off for the rest of the process.
     */
    public static boolean sModifyPswDone = false;
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
