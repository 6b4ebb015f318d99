package com.syrovan.ipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.hm.wokan.media.VideoCapture;
import com.syrovan.ipai.location.LocationService;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import host.Device;
import server.ServiceStub;

/**
 * The app on the device of Device.setUp, as the README's start runs it, with the stand-in
 * services when a test starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    protected Application app;
    /** The services' data; the server keeps renames in it. */
    protected Properties services;
    private ServiceStub server;
    /** Step the main looper task by task, for screens whose OSD loop re-posts itself at once. */
    protected boolean stepping;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ActivityStack.stack = null;
        Device.setUp(app);
    }

    @After
    public void tearDownStatics() throws Exception {
        stopServer();
        // the singleton outlives the test's application in Robolectric's sandbox
        ReflectionHelpers.setStaticField(LocationService.class, "instance", null);
    }

    /** Starts the stand-in services, each pair of arguments replacing one data entry. */
    protected void startServer(String... entries) throws Exception {
        services = ServiceStub.load("stubs/server/services.properties");
        for (int i = 0; i < entries.length; i += 2) {
            services.setProperty(entries[i], entries[i + 1]);
        }
        server = ServiceStub.start(URI.create(app.getString(R.string.server)).getPort(), services);
    }

    protected void stopServer() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The next screen that the app started, which must be of the given type, brought up. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void assertStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    /** Runs the main looper while background threads work, until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            if (stepping) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    protected static boolean shows(View view, String text) {
        return AppHost.texts(view).contains("\"" + text + "\"");
    }

    /** Waits until the capture thread has handled what was posted to it before. */
    protected static void sync(VideoCapture capture) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        capture.mThreadHandler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Every network of the device goes down. */
    protected void networkDown() {
        for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }
}
