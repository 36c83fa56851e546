package com.lordatia.blemodel.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordatia.blemodel.BaseApplication;

/**
 * The app's saved settings: the device password it last verified or set.
 */
public class SPSettingsUtils {
    private static final String SP_NAME = "ble_settings";
    private static final String KEY_PSW = "device_psw";

    private static SharedPreferences getSp() {
        return BaseApplication.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the saved password, or "" when none is saved yet
     */
    public static String loadPsw() {
        return getSp().getString(KEY_PSW, "");
    }

    public static void savePsw(String psw) {
        getSp().edit().putString(KEY_PSW, psw).apply();
    }
}
