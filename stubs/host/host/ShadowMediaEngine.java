/*
 * Stand-in for the native streaming engine (libhmsdk, libmedia_engine), which can't be had: a
 * Robolectric shadow of MediaEngine's native methods. It keeps the call's config and channel,
 * "connects" at start by reporting network state 0, and counts what the capture and audio parts
 * hand in, so the send bitrates are those of the data really sent. Nothing goes on the network.
 */
package host;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.hm.wokan.media.Config;
import com.hm.wokan.media.MediaEngine;
import com.hm.wokan.media.OnNetworkChangeCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MediaEngine.class, isInAndroidSdk = false)
public class ShadowMediaEngine {

    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, ShadowMediaEngine> live = new ConcurrentHashMap<Long, ShadowMediaEngine>();

    private long handle;
    public Config config;
    public OnNetworkChangeCallback callback;
    /** host, port and ids of the channel that addChannel gave */
    public String channel;
    private final ArrayDeque<byte[]> sentVideo = new ArrayDeque<byte[]>();
    /** bytes handed in since the last read, and the time of that read, for video and audio */
    private final long[] sentBytes = new long[2];
    private final long[] readAt = { SystemClock.uptimeMillis(), SystemClock.uptimeMillis() };

    /** The engine that a component handle belongs to, or null once its call has ended. */
    static ShadowMediaEngine of(long handle) {
        return handle == 0 ? null : live.get(handle);
    }

    synchronized void videoSent(byte[] data, int length) {
        sentBytes[VIDEO] += length;
        if (sentVideo.size() == 16) {
            sentVideo.removeFirst();
        }
        sentVideo.addLast(Arrays.copyOf(data, length));
    }

    synchronized void audioSent(int length) {
        sentBytes[AUDIO] += length;
    }

    /** kbit/s of what was handed in since the last read */
    private synchronized int kbps(int kind) {
        long now = SystemClock.uptimeMillis();
        int kbps = now > readAt[kind] ? (int) (sentBytes[kind] * 8 / (now - readAt[kind])) : 0;
        sentBytes[kind] = 0;
        readAt[kind] = now;
        return kbps;
    }

    /** The last (up to 16) video payloads handed to the engine, oldest first. */
    public synchronized List<byte[]> sentVideo() {
        return new ArrayList<byte[]>(sentVideo);
    }

    @Implementation
    protected long create() {
        handle = nextHandle.getAndIncrement();
        live.put(handle, this);
        return handle;
    }

    @Implementation
    protected boolean init(Context context, Config config) {
        this.config = config;
        return true;
    }

    @Implementation
    protected void registerOnNetworkChangeCallback(OnNetworkChangeCallback onNetCb) {
        callback = onNetCb;
    }

    @Implementation
    protected boolean addChannel(int ssrc, String host, short port, String username,
            String userNumber, String idNumber, boolean needKeyFrame, boolean isYN) {
        channel = ssrc + " " + host + ":" + port + " " + username + " " + userNumber + " " + idNumber;
        return true;
    }

    @Implementation
    protected boolean authorize() {
        return true;
    }

    @Implementation
    protected boolean start() {
        if (callback != null) {
            callback.onNetworkChange(0);
        }
        return true;
    }

    @Implementation
    protected boolean stop() {
        channel = null;
        return true;
    }

    @Implementation
    protected boolean dispose() {
        callback = null;
        return true;
    }

    @Implementation
    protected boolean destroy() {
        live.remove(handle);
        handle = 0;
        return true;
    }

    @Implementation
    protected long getNativeVideoCapture() {
        return handle;
    }

    @Implementation
    protected long getNativeAudioRecoder() {
        return handle;
    }

    @Implementation
    protected long getNativeVideoRender() {
        return handle;
    }

    @Implementation
    protected int getVideoSendBitrate() {
        return kbps(VIDEO);
    }

    @Implementation
    protected int getAudioSendBitrate() {
        return kbps(AUDIO);
    }

    @Implementation
    protected String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
