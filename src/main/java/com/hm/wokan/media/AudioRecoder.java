/*
 * Captures 16-bit mono microphone audio on a dedicated high-priority HandlerThread and passes 10
 * ms chunks to the native ProvideData method. The constructor blocks on a latch until that
 * thread's Handler exists, then posts init() so the AudioRecord is built on that thread. start()
 * posts the read loop to the same thread. stop() clears isRecording and waits on the latch that
 * the loop's finally block releases.
 */
package com.hm.wokan.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class AudioRecoder {
	private static final String TAG = "AudioRecoder";
	private long nativeAudioRecoder = 0;
	AudioRecord audioRecord;
	int recBufSize;
	int frequency = 8000;
	private final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Volatile because start() and stop() write it from the caller's thread while the loop on the
	 * handler thread reads it.
	 */
	volatile boolean isRecording;
	int networkStatus = -1;
	/**
	 * Each start() replaces this latch, so stop() must see the current one; volatile makes the new
	 * instance visible across threads.
	 */
	volatile CountDownLatch mSingal;
	final HandlerThread mHandlerThread;
	Handler mThreadHandler;
	public AudioRecoder(Config config){
		frequency = config.audioSampleRate;
		mSingal = new CountDownLatch(1);
		mHandlerThread = new HandlerThread(AudioRecoder.class.getCanonicalName()){
			static final int THREAD_PRIORITY_VERY_HIGH = -20;
			@Override
			protected void onLooperPrepared(){
				Process.setThreadPriority(THREAD_PRIORITY_VERY_HIGH);
				mThreadHandler = new Handler();			
				mSingal.countDown();
			}
		};
		mHandlerThread.start();
		// wait until the recording thread's handler is ready
		try {
			mSingal.await();
		} catch (InterruptedException e) {

		}
		init();
	}
	public long getNativeAudioRecoder() {
		return nativeAudioRecoder;
	}
	public  void init (){
	    // Posted rather than run inline, so inited() can still be false right after the
	    // constructor returns, until this task runs on the handler thread.
	    mThreadHandler.post(new Runnable(){			
				@Override
				public void run() {
					if(audioRecord != null){
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							audioRecord.stop();
						}
						audioRecord.release();
					}	
					recBufSize = AudioRecord.getMinBufferSize(frequency,
							channelConfiguration, audioEncoding) * 2;
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							frequency, channelConfiguration,
							audioEncoding, recBufSize);
					// A failed AudioRecord is kept and only logged; inited() then reports false,
					// and start() releases it.
					if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
						Log.e(TAG,"AudioRecord init error");
					}
				}				
			});
	}
	public boolean inited(){
		return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}
	final native void ProvideData(byte[] data, int sampleCount,
			int bytesPerSample, int networkDelay, int samplingFreqHz);

	public void setNativeAudioRecoder(long nativeAudioRecoder) {
		this.nativeAudioRecoder = nativeAudioRecoder;
	}

	public void setNetworkStatus(int networkStatus) {
		this.networkStatus = networkStatus;
	}


	public void start() {
		// The session begins here, before its task runs, so that a stop() that comes first ends it.
		isRecording = true;
		// A fresh latch for this session, so stop() waits until this task has finished.
		mSingal = new CountDownLatch(1);			
		mThreadHandler.post(new Runnable(){			
			@Override
			public void run() {
				try {
					// Stopped before this task ran, or a recorder that failed to initialize: the
					// finally block below still ends the thread.
					if(!inited()||!isRecording||audioRecord == null){
						if(audioRecord != null){
							audioRecord.release();
						}
						return;
					}
					// 10 ms of 16-bit mono samples per read
					int size = frequency / 100 * 2;
					// At the default 8000 Hz this is 8000 / 100 * 2 = 160 bytes, or 80 samples.
					byte[] buf = new byte[size];
					int length;
					audioRecord.startRecording();
					while (isRecording) {
						length = audioRecord.read(buf, 0, size);
						// The recorder is read even when networkStatus is not 0. Only status 0
						// forwards data, as length / 2 samples of 2 bytes each with a delay
						// argument of 1.
						if (networkStatus==0) {
							ProvideData(buf, length / 2, 2, 1, frequency);
						}
					}
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				} catch (Throwable t) {
					Log.e(TAG, "start ex:", t);
				}finally{
					// Quitting the looper ends the HandlerThread, so no task posted to
					// mThreadHandler after this session runs.
					mThreadHandler.getLooper().quit();
					mHandlerThread.interrupt();
					mSingal.countDown();
					isRecording = false;
				}
			}			
		});
		

	}

	public void stop() {
		isRecording = false;
		if(inited()){
			try {
				// Blocks until the loop task's finally block counts down the latch; it does not
				// wait when no initialized recorder exists.
				mSingal.await();
			} catch (InterruptedException e) {
	
			}
		}
	}

}
