/*
 * Stand-in for the Baidu location SDK, which no registry here serves. A device stand-in: after
 * start(), every scan span, the newest fix that Android's LocationManager holds goes to the
 * listeners on the main thread, with its address from android.location.Geocoder when the option
 * asks for one. Coordinates are handed on as the device gives them, with no conversion.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements Runnable {

    private final Context context;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, option.scanSpan);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        Location fix = newestFix();
        if (fix != null) {
            BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(),
                    option.isNeedAddress ? address(fix) : null);
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
        }
        handler.postDelayed(this, option.scanSpan);
    }

    private Location newestFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
        return newest;
    }

    private String address(Location fix) {
        try {
            List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // no geocoder answer: the fix goes without an address
        }
        return null;
    }
}
