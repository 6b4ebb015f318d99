/*
 * Publishes the running application in a static field and starts the location service singleton
 * when the process's application is created.
 */
package com.syrovan.ipai;

import android.app.Application;

import com.syrovan.ipai.location.LocationService;

public class MyApplication extends Application {

    public static MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        LocationService.getInstance().start();
    }
}
