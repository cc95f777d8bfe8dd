/*
 * Produces a per-device identifier string whose source is picked by the selected DUID_TYPE: a
 * prefixed Wi-Fi MAC address, a fixed prefixed placeholder, or the Android ID. The type defaults
 * to MAC address and can be changed through either setter before getDeviceUnique is called, which
 * dispatches to the matching getter. All lookups go through the Activity given to the constructor,
 * so it must be non-null.
 */
package com.drametix.mpsdk.mplib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Handle unique device to bind the enrolled token
 */
class MPDeviceUnique {

    private String mAndroidId = null;
    /**
     * Caches the first non-null Android ID; a null result is not cached, so the next call queries
     * Settings again.
     */
    String getAndroidId() {
        if (mAndroidId != null) {
            return mAndroidId;
        }
        mAndroidId = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return mAndroidId;
    }

    /**
     * Each constant carries an int code, but only codes 0, 1 and 2 can be produced by
     * setDeviceUniqueType(int).
     */
    enum DUID_TYPE {
        DUID_TYPE_MAC_ADDRESS(0),
        DUID_TYPE_EMPTY(1),
        DUID_TYPE_ANDROID_ID(2),
        DUID_TYPE_POSSIBLY_MAC_ADDRESS(-1),
        DUID_TYPE_UNKNOWN(-2);
        final int duid;

        DUID_TYPE(int duid) {
            this.duid = duid;
        }

        int getVal() {
            return duid;
        }
    }

    DUID_TYPE mDUID_TYPE = DUID_TYPE.DUID_TYPE_MAC_ADDRESS;
    DUID_TYPE getDeviceUniqueType()
    {
        return mDUID_TYPE;
    }
    void setDeviceUniqueType(DUID_TYPE duid_type)
    {
        mDUID_TYPE = duid_type;
    }
    /**
     * Any value other than 0, 1 or 2, including -1, maps to DUID_TYPE_UNKNOWN.
     */
    void setDeviceUniqueType(int duid_type) {
        switch (duid_type)
        {
            case 0:
                mDUID_TYPE = DUID_TYPE.DUID_TYPE_MAC_ADDRESS;
                break;
            case 1:
                mDUID_TYPE = DUID_TYPE.DUID_TYPE_EMPTY;
                break;
            case 2:
                mDUID_TYPE = DUID_TYPE.DUID_TYPE_ANDROID_ID;
                break;
            default:
                mDUID_TYPE = DUID_TYPE.DUID_TYPE_UNKNOWN;
        }
    }

    Activity mActivity = null;
    MPDeviceUnique(Activity activity)
    {
        mActivity = activity;
    }
    String getDeviceUnique() {
        switch (mDUID_TYPE)
        {
            case DUID_TYPE_MAC_ADDRESS:
                return getMACAddress();
            case DUID_TYPE_EMPTY:
                return getBlank();
            case DUID_TYPE_ANDROID_ID:
                return getAndroidId();
        }
        // Reached for DUID_TYPE_POSSIBLY_MAC_ADDRESS and DUID_TYPE_UNKNOWN, so callers must handle
        // a null result.
        return null;
    }

    // returns current WIFI MAC address
    String getMACAddress() {
        final String MAGIC_ADDON_NUMERIC = "08";
        final String MAGIC_ADDON_ALPHANUMERIC = "ih*(h";
        final String MAGIC_ADDON_SPECIAL = "Md76{jkf23";
        WifiManager wifiMan = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddress = wifiInf.getMacAddress();
        // Returning null here, rather than the prefix alone, is what isMACAddressAvailable relies
        // on.
        if (macAddress == null || macAddress.length() == 0) {
            return null;
        }

        // Prefix the MAC address with a fixed string
        return (MAGIC_ADDON_NUMERIC + MAGIC_ADDON_ALPHANUMERIC + MAGIC_ADDON_SPECIAL + macAddress);
    }
    // returns true if MACaddress is available
    boolean isMACAddressAvailable() {
        return (getMACAddress() != null);
    }
    String getBlank() {
        final String MAGIC_ADDON_NUMERIC = "08";
        final String MAGIC_ADDON_ALPHANUMERIC = "ih*(h";
        final String MAGIC_ADDON_SPECIAL = "Md76{jkf23";
        // Concatenating a null reference appends the text "null", so the result is one fixed
        // string, the same on every device.
        return (MAGIC_ADDON_NUMERIC + MAGIC_ADDON_ALPHANUMERIC + MAGIC_ADDON_SPECIAL + null);
    }
}
