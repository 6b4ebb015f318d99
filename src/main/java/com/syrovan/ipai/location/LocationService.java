/*
 * Wraps the Baidu location client as a lazily created singleton that, once started, receives a fix
 * about every second. Each fix with in-range coordinates is copied into one shared LocationCache.
 * Callers use start and stop to control updates and getCache to read the latest or persisted fix.
 * Within this class, the listener callback is the only writer of the cache.
 */
package com.syrovan.ipai.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.syrovan.ipai.MyApplication;

/**
 * <p>
 * SDK定位服务的主模块
 * </P>
 */
public final class LocationService implements BDLocationListener {

    private static LocationService instance;

    private final LocationCache cache;

    private final LocationClient client;

    /**
     * Synchronized so that concurrent first calls create only one client and register only one
     * listener.
     */
    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    private LocationService() {

        this.cache = new LocationCache();

        this.client = new LocationClient(MyApplication.app);
        // Registering this object routes every fix to onReceiveLocation; the options below are
        // applied here, before any caller can reach start().
        this.client.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
        option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
        option.setScanSpan(1000); // 设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        this.client.setLocOption(option);
    }

    public final void start() {
        this.client.start();
    }

    public final void stop() {
        this.client.stop();
    }

    public final LocationCache getCache() {
        return this.cache;
    }

    @Override
    public final void onReceiveLocation(BDLocation location) {
        double lng = 0;
        double lat = 0;
        if (location == null) {
            return;
        }

        lng = location.getLongitude();
        lat = location.getLatitude();
        // Rejects fixes outside valid degree ranges; for example, lng 200.0 fails and the cache
        // keeps its previous values. Time is written first, then longitude, latitude and address,
        // each committed separately.
        if (lng >= -180.0 && lng <= 180.0 && lat >= -90.0 && lat <= 90.0) {

            cache.setTime(System.currentTimeMillis());
            cache.setLongitude(location.getLongitude());
            cache.setLatitude(location.getLatitude());
            cache.setAddress(location.getAddrStr());
            Log.e("", "lng:" + location.getLongitude() + " lat:" + location.getLatitude() + " addr:" + location.getAddrStr());
        }
    }
}
