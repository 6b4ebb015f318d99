/*
 * Holds the last reported position and address in memory and writes each value through to shared
 * preferences as it is set. When an in-memory field is still at its default, as after a restart,
 * the getter falls back to the stored value. Coordinates are stored as strings and parsed back;
 * the time is stored as a long.
 */
package com.syrovan.ipai.location;

import android.content.SharedPreferences;

import com.syrovan.ipai.util.Prefs;

/**
 * <p>
 * LBS信息缓存
 * </P>
 */
public final class LocationCache {

    private long time;

    private double longitude;

    private double latitude;

    private String address;

    public final double getLongitude() {
        // A zero field means nothing was set in this instance yet, so the stored string is parsed;
        // with nothing stored, the default "0" yields 0.0. A real longitude of exactly 0 also
        // takes this path.
        if (longitude == 0) {
            return Double.parseDouble(Prefs.getString("lbs_cache_lng", "0"));
        }
        return longitude;
    }

    public final void setLongitude(double longitude) {
        Prefs.putString("lbs_cache_lng", String.valueOf(longitude));

        this.longitude = longitude;
    }

    public final double getLatitude() {
        if (latitude == 0) {
            return Double.parseDouble(Prefs.getString("lbs_cache_lat", "0"));
        }
        return latitude;
    }

    public final void setLatitude(double latitude) {
        Prefs.putString("lbs_cache_lat", String.valueOf(latitude));

        this.latitude = latitude;
    }

    public final String getAddress() {
        // A null or empty address falls back to the stored one, which is null when none was ever
        // saved.
        if (address == null || address.length() <= 0) {
            return Prefs.getString("lbs_cache_addr");
        }
        return address;
    }

    public final void setAddress(String address) {
        Prefs.putString("lbs_cache_addr", address);

        this.address = address;
    }

    public final void setTime(long time) {

        SharedPreferences.Editor editor = Prefs.getPrefs().edit();
        editor.putLong("lbs_cache_time", time);
        editor.commit();

        this.time = time;
    }
}
