/*
 * Loads two native libraries, then builds the local camera view, remote render view, audio
 * recorder and statistics holder, and runs all native engine work on one dedicated handler thread.
 * The constructor blocks twice: first until that thread's looper has created mThreadHandler, then
 * until a posted task has created and initialized the native engine and handed its capture, render
 * and recorder handles to the Java components. addMember, startCall and stopCall post to the same
 * thread, so they run in the order they are called. stopCall blocks until the native engine is
 * stopped, disposed and destroyed, then quits the thread's looper. Network status changes are
 * passed on to capture, the recorder and an optional registered callback.
 */
package com.hm.wokan.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.CountDownLatch;

/**
 * 摄像头视频采集，音频采集，视频渲染等管理
 */
 public class MediaEngine implements OnNetworkChangeCallback {
    private static final String TAG          = "MediaEngine";
    Config                      config;
    private Handler             mMainHandler = null;


    VideoCapture        mVideoCapture;
    VideoRenderView     mVideoRenderView;
    HandlerThread       mHandlerThread;
    Handler             mThreadHandler;
    /**
     * Used for two start-up phases in turn: the looper being ready, then native initialization.
     */
    CountDownLatch      mInitSingal;
    /**
     * Created anew by each stopCall and released by its task on the engine thread.
     */
    CountDownLatch      mDisposeSingal;
    AudioRecoder        mAudioRecoder;
    OnNativeCrashListener mOnNativeCrashListener;
    /**
     * Optional listener set by regOnNetworkChangeCb and called after capture and the recorder have
     * been updated.
     */
    private OnNetworkChangeCallback mOnNetworkChangeCallback;
    Statistic                       mStatistic;

    static {
        // A library that fails to load is only logged, so the failure shows up later as an
        // UnsatisfiedLinkError when a native method is first called.
        String libName[] = { "hmsdk", "media_engine" };
        for (int i = 0; i < libName.length; i++) {
            try {
                System.loadLibrary(libName[i]);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Couldn't load lib: " + libName[i] + " - " + e.getMessage());
            }
        }
    }

    public static void initClass() {
    }

    private SurfaceView localView;

    /**
     * Set from create() on the engine thread and reset to 0 by stopCall.
     */
    long       nativeMediaEngine;

    public MediaEngine(Context context, Config config) {
        this.config = config;
        localView = new SurfaceView(context);
        mVideoCapture = new VideoCapture(context, localView, config, this);
        mVideoCapture.setShowFrontCamera(config.showFrontCamera);
        mVideoRenderView = new VideoRenderView(context);
        mAudioRecoder = new AudioRecoder(this.config);
        mStatistic = new Statistic();
        mInitSingal = new CountDownLatch(1);
        mHandlerThread = new HandlerThread("com.hm.wokan.media.MediaEngine") {
            @Override
            protected void onLooperPrepared() {
                // -20 is the most favorable Linux nice value, giving this thread the highest
                // scheduling priority.
                Process.setThreadPriority(-20);
                mThreadHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Message 0 copies the native send bitrates into mStatistic. startCall sends
                        // the first, and it re-posts itself every 3000 ms until stopCall removes it.
                        switch (msg.what) {
                            case 0:
                                mStatistic.setVideoSendBitrate(getVideoSendBitrate());
                                mStatistic.setAudioSendBitrate(getAudioSendBitrate());
                                mThreadHandler.sendEmptyMessageDelayed(0, 3000);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                // mThreadHandler is assigned before this countdown, so the constructor can use it
                // as soon as its first await returns.
                mInitSingal.countDown();
            }
        };
        mHandlerThread.start();
        mMainHandler = new Handler(Looper.getMainLooper());
        try {
            mInitSingal.await();
        } catch (InterruptedException e) {
        }
        // The first latch is already at zero, so a new one is needed or the second await would
        // return at once.
        mInitSingal = new CountDownLatch(1);
        mThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // create must come first; registration, init and the handle getters act on the
                // engine it returns.
                nativeMediaEngine = create();
                registerOnNetworkChangeCallback(MediaEngine.this);
                MediaEngine.this.init(context, config);
                if (mVideoCapture != null) {
                    // The handles are read only after init, so each component gets the engine's
                    // own objects.
                    mVideoCapture.setNativeVideoCapture(getNativeVideoCapture());
                }
                if (mVideoRenderView != null) {
                    mVideoRenderView.setNativeVideoRender(getNativeVideoRender());
                }
                if (mAudioRecoder != null) {
                    mAudioRecoder.setNativeAudioRecoder(getNativeAudioRecoder());
                    mAudioRecoder.start();
                }
                // Device info is fetched once here and never refreshed.
                mStatistic.setDeviceInfo(getDeviceInfo());
                mInitSingal.countDown();
            }
        });
        try {
            mInitSingal.await();
        } catch (InterruptedException e) {
        }

    }

    final native long create();

    final native boolean addChannel(int ssrc, String host, short port, String username,
                                    String userNumber, String idNumber, boolean needKeyFrame,boolean isYN);

    private native boolean delChannel(String deviceId);

    final native boolean authorize();

    final native boolean init(Context context, Config config);

    final native void registerOnNetworkChangeCallback(OnNetworkChangeCallback onNetCb);

    private native void registerExternalVideoEncoder(MediaCodecVideo mediaCodecVideoEncoder);

    final native boolean start();

    final native boolean dispose();

    final native boolean stop();

    final native boolean destroy();

    final native long getNativeVideoCapture();

    final native long getNativeAudioRecoder();

    final native long getNativeVideoRender();

    final native int getVideoSendBitrate();

    final native int getAudioSendBitrate();

    private native int getCpuUsage();

    private native float getCPUTemp();

    private native int getMemoryUsage();

    private native int getVideoReceiveBitrate();

    private native int getAudioReceiveBitrate();

    final native String getDeviceInfo();

    public float getFps() {
        return mVideoCapture.getFps();
    }


    /**
     * Runs addChannel on the engine thread. Arguments are passed by position: channelType becomes
     * ssrc, id becomes username and isWorldCall becomes needKeyFrame.
     */
    public void addMember(final int channelType,final String host, final short port, final String id, final String userNumber, final String idNumber,
                          final boolean isWorldCall,final boolean isYN) {
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                addChannel(channelType,host,port,id,userNumber,idNumber,isWorldCall,isYN);
            }
        });
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The context is ignored; every call returns the one view created in the constructor.
     */
    public View getLocalView(Context context) {
        return localView;
    }

    public View getRemoteView(Context context) {
        return mVideoRenderView;
    }

    public Statistic getStatistic() {
        return mStatistic;
    }

    /**
     * Reached through registerOnNetworkChangeCallback, so it may run on a thread other than the
     * main one.
     */
    @Override
    public void onNetworkChange(int networkStatus) {
        if (mVideoCapture != null) {
            mVideoCapture.setNetworkStatus(networkStatus);
        }
        if (mAudioRecoder != null) {
            mAudioRecoder.setNetworkStatus(networkStatus);
        }
        if (mOnNetworkChangeCallback != null) {
            mOnNetworkChangeCallback.onNetworkChange(networkStatus);
        }
    }

    /**
     * Jumps ahead of queued capture work: it drops pending items, stores the new rotation in the
     * shared config and flags the encoder for a restart so the change applies to the next frames.
     */
    public void postSetOrientation(final int deviceOrientation) {
        mVideoCapture.mThreadHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                mVideoCapture.clearQueue();
                config.displayRotation = deviceOrientation;
                mVideoCapture.setForceRestartMecodec(true);
            }
        });
    }

    public void regOnNetworkChangeCb(OnNetworkChangeCallback mOnNetworkChangeCallback) {
        this.mOnNetworkChangeCallback = mOnNetworkChangeCallback;
    }

    public void setOnNativeCrashListener(OnNativeCrashListener mOnNativeCrashListener) {
        this.mOnNativeCrashListener = mOnNativeCrashListener;
    }

    /**
     * Authorizes and starts the native engine, then schedules the first statistics message 3000 ms
     * later, which keeps itself running.
     */
    public void startCall() {
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                authorize();
                MediaEngine.this.start();
                mThreadHandler.sendEmptyMessageDelayed(0, 3000);
            }
        });
    }

    /**
     * Blocks the caller until the engine thread has torn everything down.
     */
    public void stopCall() {
        mDisposeSingal = new CountDownLatch(1);
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The native handles held by capture, renderer and recorder are set to 0 before
                // the native engine is stopped, disposed and destroyed.
                if (mVideoCapture != null) {
                    mVideoCapture.setNativeVideoCapture(0);
                    mVideoCapture.stop();
                }
                if (mVideoRenderView != null) {
                    mVideoRenderView.setNativeVideoRender(0);
                }
                if (mAudioRecoder != null) {
                    mAudioRecoder.stop();
                    mAudioRecoder.setNativeAudioRecoder(0);
                }
                // Native teardown runs in the order stop, dispose, destroy.
                MediaEngine.this.stop();
                MediaEngine.this.dispose();
                MediaEngine.this.destroy();
                mOnNativeCrashListener = null;
                nativeMediaEngine = 0;
                // The waiting caller is released here, while the remaining steps finish on the
                // engine thread.
                mDisposeSingal.countDown();
                // Removing message 0 ends the 3000 ms statistics loop before the looper quits.
                mThreadHandler.removeMessages(0);
                mThreadHandler.getLooper().quit();
                mHandlerThread.interrupt();
            }
        });
        try {
            mDisposeSingal.await();
        } catch (InterruptedException e) {
        }
    }
    /**
     * Always returns true, whatever the camera switch does.
     */
    public boolean switchCarema(){
         mVideoCapture.switchCamera();
        return true;
    }

    /**
     * Does nothing unless a listener is set. If one is, capture and audio are stopped on the
     * calling thread and the listener is called later on the main thread.
     */
    private void onNativeCrash() {
        Log.e(TAG, "onNativeCrash");
        if (mOnNativeCrashListener != null) {
            if (mVideoCapture != null) {
                mVideoCapture.stop();
            }
            if (mAudioRecoder != null) {
                mAudioRecoder.stop();
            }
            // Read now: stopCall may clear the field before the main thread runs this.
            final OnNativeCrashListener listener = mOnNativeCrashListener;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNativeCrash();
                }
            });
        }
    }

    /**
     * The type field holds the integer code for each kind; the codes are 0, 2 and 3.
     */
    public enum ChannelType{
        CHANNEL_SEND(0),

        CHANNEL_RECEIVE(2),

        CHANNEL_SEND_AND_RECEIVE(3);


        public final int type;

        ChannelType(int type){
            this.type=type;

        }


    }

    public interface OnNativeCrashListener {
        public void onNativeCrash();
    }
}
