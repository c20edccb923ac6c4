/*
 * Reads the face's settings from the private "bridge_config" SharedPreferences file. The engine
 * replays and listens to the same file, and the locker and custom shortcuts keep their own keys
 * there too. Each getter reads its key with a fixed default when the key is absent.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The face's settings, as the phone link writes them: one SharedPreferences key per getter.
 * Flags are ints, set when not 0.
 */
public class BridgeConfig {

    public static final String PREFS_NAME = "bridge_config";

    /**
     * The keys read by the getters below; the painter bakes them into its backgrounds.
     */
    public static final List<String> KEYS = Arrays.asList("TWELVE_MODE", "LEADING_ZERO", "SECOND_TIMEZONE",
            "SMALL_DATE", "EUROPEAN_DATE", "FORCED_US_DATE", "AMBIENT_FULL", "DIGITAL_AMB", "DATE_AMB",
            "NEEDLES_AMB", "BATTERY_AMB", "AMBIENT_DECO", "DISPLAY_SECOND_DOTS", "NEEDLES", "SMOOTH_ANIM",
            "LOCKER_ACTIVATED", "SHORTCUT_HIDE", "HIDE_BATT_W", "HIDE_BATT_M", "WF_NAME", "BRAND_NAME");

    private final SharedPreferences mPrefs;
    private final String mDefaultName;

    public BridgeConfig(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The app's label, used as the face name when WF_NAME has never been written.
        mDefaultName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public SharedPreferences getPreferences() {
        return mPrefs;
    }

    private boolean getFlag(String key, int defaultValue) {
        // Any non-zero int counts as set; the default applies only when the key is absent.
        return mPrefs.getInt(key, defaultValue) != 0;
    }

    public boolean getTwelveMode() { return getFlag("TWELVE_MODE", 0); }

    public boolean getLeadingZero() { return getFlag("LEADING_ZERO", 0); }

    /** 0: off, n: entry n - 1 of the time zones */
    public int getSecondTimezone() { return mPrefs.getInt("SECOND_TIMEZONE", 0); }

    public boolean getSmallDate() { return getFlag("SMALL_DATE", 0); }

    public boolean getEuropeanDate() { return getFlag("EUROPEAN_DATE", 0); }

    public boolean getForcedUsDate() { return getFlag("FORCED_US_DATE", 0); }

    /** 0: ambient look, 1: with battery frames, 2: the interactive look */
    public int getAmbientFull() { return mPrefs.getInt("AMBIENT_FULL", 0); }

    /**
     * Defaults to on, as do DISPLAY_SECOND_DOTS, NEEDLES and BRAND_NAME; every other flag defaults
     * to off.
     */
    public boolean getDigitalAmb() { return getFlag("DIGITAL_AMB", 1); }

    public boolean getDateAmb() { return getFlag("DATE_AMB", 0); }

    public boolean getNeedlesAmb() { return getFlag("NEEDLES_AMB", 0); }

    public boolean getBatteryAmb() { return getFlag("BATTERY_AMB", 0); }

    public boolean getAmbientDeco() { return getFlag("AMBIENT_DECO", 0); }

    public boolean getDisplaySecondDots() { return getFlag("DISPLAY_SECOND_DOTS", 1); }

    public boolean getNeedles() { return getFlag("NEEDLES", 1); }

    /**
     * Any non-zero value makes the engine tick every 40 ms instead of once a second.
     */
    public int getSmoothAnim() { return mPrefs.getInt("SMOOTH_ANIM", 0); }

    public boolean getLockerActivated() { return getFlag("LOCKER_ACTIVATED", 0); }

    public boolean getShortcutHide() { return getFlag("SHORTCUT_HIDE", 0); }

    public boolean getHideBattW() { return getFlag("HIDE_BATT_W", 0); }

    public boolean getHideBattM() { return getFlag("HIDE_BATT_M", 0); }

    public String getWfName() { return mPrefs.getString("WF_NAME", mDefaultName); }

    public boolean getBrandName() { return getFlag("BRAND_NAME", 1); }
}
