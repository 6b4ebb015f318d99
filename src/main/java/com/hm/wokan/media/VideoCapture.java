/*
 * Captures NV21 camera preview frames and turns them into video for native code, either through a
 * hardware H.264 encoder or as raw I420 frames. While networkStatus is 0, each camera callback
 * posts its frame to a dedicated high-priority handler thread. On that thread, processData
 * throttles to the configured rate, converts the frame with the current orientation into one
 * shared buffer, and optionally draws text on it. It then either pushes the frame to the encoder,
 * whose output returns through onDataAvailable, or hands it straight to native code. The
 * constructor blocks until that thread has built its handler and first encoder; the preview starts
 * when the surface is created or start is called, and stop tears everything down on the same
 * thread.
 */
package com.hm.wokan.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hm.wokan.media.VideoProcess.FourCC;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VideoCapture implements Camera.PreviewCallback,
		SurfaceHolder.Callback, MediaCodecVideo.CodecDataCallback {

	private static final String TAG = "VideoCapture";

	public Camera mCamera;
	/**
	 * Id of the camera last opened by startPreview; getOrientation reads it, so it is 0 until a
	 * preview has started.
	 */
	int cameraid;
	boolean showFrontCamera = true;
	Context parentActivity;
	MediaCodecVideo mEncoder;
	SurfaceHolder mSurfaceHolder;

	private final MediaEngine mMediaEngine;
	private final Config config;
	/**
	 * Handle set through setNativeVideoCapture; encoded output is discarded while it is 0.
	 */
	private long nativeVideoCapture = 0;
	/**
	 * One I420-sized buffer, width*height*3/2 (460800 bytes for 640x480), reused for every frame;
	 * processData, which runs on the single handler thread, is its only writer.
	 */
	private final byte[] processedFrame;
	SurfaceView mSurfaceView;
	/**
	 * True while the hardware encoder path is in use; once the encoder fails to start it stays
	 * false, because nothing sets it back.
	 */
	boolean mSupportMediaCodec;
	public Handler mThreadHandler;
	/**
	 * Used twice: the constructor waits on it for the handler thread's setup, and stop replaces it
	 * and waits for teardown.
	 */
	CountDownLatch mSingal;
	final HandlerThread mHandlerThread;
	private VideoProcessDrawText mvProcessDrawText;

	/**
	 * Replaces the encoder with a new H.264 one sized for the current orientation; it runs on the
	 * handler thread, first from onLooperPrepared and later from processData.
	 */
	final void configMediaCodec() {

		Log.e(TAG, "configMediaCodec");
		int videoWidth;
		int videoHeight;

		// Detaches the previous encoder so its output no longer reaches onDataAvailable.
		if (mEncoder != null) {
			mEncoder.dispose();
			mEncoder.setCodecDataCallback(null);
		}

		if (this.mSupportMediaCodec) {
			this.mEncoder = new MediaCodecVideo(this.parentActivity, true,
					false, null);

			videoWidth = this.config.videoWidth;
			videoHeight = this.config.videoHeight;

			int orientation = getOrientation();

			// A 90 or 270 degree orientation swaps width and height: a 640x480 config starts a
			// 480x640 encoder.
			if ((orientation == 90) || (orientation == 270)) {
				videoWidth = this.config.videoHeight;
				videoHeight = this.config.videoWidth;
			}

			// If start fails the flag becomes false, so every later frame takes the raw native
			// path.
			this.mSupportMediaCodec = this.mEncoder.start(videoWidth,
					videoHeight, this.config.videoBitrate, this.config.videoFps,
					this.config.videoIntervalIframe, MediaCodecVideo.CodecName.H264, false);

			if (this.mSupportMediaCodec) {
				this.mEncoder.setCodecDataCallback(this);
			}
		}
	}

	/**
	 * Blocks the caller until the handler thread has made mThreadHandler and the first encoder,
	 * because init registers the surface callback and surfaceCreated posts to that handler.
	 */
	public VideoCapture(Context context,
			SurfaceView surfaceView, Config config, MediaEngine mediaEngine) {

		this.parentActivity = context;
		this.mSurfaceView = surfaceView;
		mSingal = new CountDownLatch(1);
		mMediaEngine = mediaEngine;
		this.config = config;
		// Hardware encoding needs API 16 or later and is turned off by
		// config.forceUnuseMediacodec.
		this.mSupportMediaCodec  = !config.forceUnuseMediacodec && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		this.processedFrame = new byte[config.videoWidth*config.videoHeight*3/2];
		mHandlerThread = new HandlerThread(
				"com.hm.wokan.media.VideoCapture") {
			@Override
			protected void onLooperPrepared() {
				// Highest scheduling priority for the capture thread
				android.os.Process.setThreadPriority(-20);
				// new Handler() binds to this thread's looper, since onLooperPrepared runs on the
				// new thread.
				VideoCapture.this.mThreadHandler = new Handler();
				configMediaCodec();
				mSingal.countDown();
			}
		};
		mHandlerThread.start();

		try {
			mSingal.await();
		} catch (InterruptedException e) {
		}

		this.init();
	}

	public static String convertTime2Date(long time, String pattern) {

		return new SimpleDateFormat(pattern).format(time);
	}

	/**
	 * Opens camera 0 only to read its supported preview sizes, then releases it.
	 */
	public static List<Camera.Size> getSupportedPictureSizes() {

		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		camera.release();
		return sizes;
	}

	/**
	 * Hands a frame to native code: raw I420 with encoded false, or an H.264 sample with encoded
	 * true and its key-frame flag.
	 */
	private native void ProvideCameraFrame(int width, int height,
			byte[] frame, int length, boolean encoded,
			boolean keyFrame);

	/**
	 * Registers for surface events; surfaceCreated then starts the preview.
	 */
	private void init() {

		this.mSurfaceHolder = this.mSurfaceView.getHolder();
		this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.mSurfaceHolder.addCallback(this);
	}

	/**
	 * Asked for every frame on the encoder path; true makes processData rebuild the encoder.
	 */
	private native boolean needKeyFrame();

	private boolean forceRestartMecodec = false;
	/**
	 * startTime and count feed the average frame rate measured in processData.
	 */
	long startTime = 0;
	long time;
	int count = 0;

	/**
	 * Every path gives data back to the camera with addCallbackBuffer, because the camera fills
	 * only the buffers returned to it; a frame that is never returned shrinks the pool for good.
	 */
	final void processData(final byte[] data, long previewTime) {
		int videoWidth;
		int videoHeight;
		videoWidth = this.config.videoWidth;
		videoHeight = this.config.videoHeight;
		int orientation = getOrientation();

		if ((orientation == 90) || (orientation == 270)) {
			videoWidth = this.config.videoHeight;
			videoHeight = this.config.videoWidth;
		}

		// The overlay is sized to the rotated frame and made lazily; stop clears it, so the next
		// run makes a new one.
		if (this.mvProcessDrawText == null) {
			this.mvProcessDrawText = new VideoProcessDrawText(videoWidth,
					videoHeight);
		}

		// The encoder is rebuilt when native code asks for a key frame or when a restart was
		// requested; a forced restart also gets a fresh overlay.
		if ((this.mSupportMediaCodec)
				&& ((needKeyFrame()) || (this.forceRestartMecodec))) {
			this.configMediaCodec();
			if (this.forceRestartMecodec) {
				this.mvProcessDrawText = new VideoProcessDrawText(videoWidth,
						videoHeight);
			}
			this.forceRestartMecodec = false;
		}

		// startTime is set once and never reset, so fps is the average since the first frame, not
		// a recent rate.
		if (startTime == 0)
			startTime = System.currentTimeMillis();
		// Throttling starts after 21 frames: with 42 counted over 2 s, fps is 21, and with a
		// videoFps of 15 the frame is dropped without counting, which pulls the average back
		// toward the target.
		if (count > 20) {
			long time = System.currentTimeMillis();
			this.fps = count / ((time - startTime) / 1000.0f);
			if (fps > config.videoFps) {
				this.mCamera.addCallbackBuffer(data);
				return;
			}
		}

		count++;
		
		// Converts the NV21 camera frame into I420 in processedFrame, using the orientation and
		// the camera's unrotated size; a failed conversion drops the frame.
		if (!VideoProcess.process(config.videoWidth, config.videoHeight, data, data.length, processedFrame, orientation, FourCC.NV21.ordinal(), FourCC.I420.ordinal())) {
			this.mCamera.addCallbackBuffer(data);
			return;
		}
		
		// Draws config.osd over processedFrame in place when it is set.
		if (!TextUtils.isEmpty(config.osd)) {
			this.mvProcessDrawText.process(config.osd, processedFrame,
					processedFrame.length, processedFrame, processedFrame.length);
		}

		if (this.mSupportMediaCodec) {
			
			final FourCC srcFourCC = FourCC.I420;
			FourCC dstFourCC = FourCC.I420;
			
			// Maps the encoder's input color format to a layout; all four put U before V. Any other
			// format drops the frame.
			switch (mEncoder.getSupportFormat()) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				dstFourCC = FourCC.NV12;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				dstFourCC = FourCC.I420;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				dstFourCC = FourCC.NV12;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				dstFourCC = FourCC.I420;
				break;
			default:
				this.mCamera.addCallbackBuffer(data);
				return;
			}
			
			// Semi-planar encoders need a second in-place pass from I420 to NV12; planar ones take
			// processedFrame as it is.
			if (dstFourCC != srcFourCC) {
				if (!VideoProcess.process(config.videoWidth, config.videoHeight, processedFrame, processedFrame.length, processedFrame, 0, srcFourCC.ordinal(), dstFourCC.ordinal())) {
					this.mCamera.addCallbackBuffer(data);
					return;
				}
			}
			
			// previewTime is the millisecond time at which the frame arrived in onPreviewFrame.
			this.mEncoder.pushBuffer(ByteBuffer.wrap(processedFrame), previewTime);
		} else {
			// Without an encoder, the raw I420 frame goes to native code with the rotated
			// dimensions.
			this.ProvideCameraFrame(videoWidth, videoHeight, processedFrame,
					processedFrame.length, false, false);
		}
		
		this.mCamera.addCallbackBuffer(data);
		
		System.gc();
	}

	/**
	 * Drops frames that are posted but not yet processed; tasks posted without the token, such as
	 * startPreview, stay in the queue.
	 */
	public void clearQueue() {
		mThreadHandler.removeCallbacksAndMessages(mMessageTokenObject);
	}

	/**
	 * Last measured average frame rate; it stays 0 until more than 20 frames have been counted.
	 */
	private float fps = 0;

	public float getFps() {
		return fps;
	}

	/**
	 * Combines the sensor's mounting angle with config.displayRotation, and the front camera
	 * subtracts the display rotation. Example: a front sensor at 270 with displayRotation 90 gives
	 * (360-90+270)%360 = 180, and a back sensor at 90 with 0 gives 90.
	 */
	public int getOrientation() {
		int rotation;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraid, info);

		if (cameraid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (360 - config.displayRotation) + info.orientation;
		} else {
			rotation = info.orientation + config.displayRotation;
		}
		rotation = rotation % 360;

		return rotation;
	}

	public boolean isShowFrontCamera() {
		return showFrontCamera;
	}

	/**
	 * Each H.264 sample from the encoder goes to native code tagged with the configured unrotated
	 * size, unless no native handle is set.
	 */
	@Override
	public void onDataAvailable(byte[] data, int size, boolean is_key_frame) {

		if (this.nativeVideoCapture != 0) {
			this.ProvideCameraFrame(this.config.videoWidth,
					this.config.videoHeight, data, size, true, is_key_frame);
		}
	}

	/**
	 * Frames are only taken while this is 0; it starts at -1, so nothing is processed until
	 * setNetworkStatus(0).
	 */
	private int networkStatus = -1;
	private final Object mMessageTokenObject = new Object();

	/**
	 * Camera callbacks arrive on the looper of the thread that opened the camera, which is the
	 * handler thread when startPreview is posted there.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {

		// Returns the buffer at once so the camera keeps running while frames are discarded.
		if (networkStatus != 0) {
			mCamera.addCallbackBuffer(data);
			return;
		}

		final long currentTimeMillis = System.currentTimeMillis();

		if (this.mSupportMediaCodec) {

			if (this.mEncoder != null) {
				this.mEncoder.setLast_preview_time(currentTimeMillis);
			}
		}

		// Posts with the shared token so that clearQueue and stop can drop pending frames; an
		// uptime of 0 puts the task at the head of the queue, ahead of frames already waiting.
		this.mThreadHandler.postAtTime(new Runnable() {
			@Override
			public void run() {

				processData(data,currentTimeMillis);
			}
		}, mMessageTokenObject, 0);
		
		System.gc();
	}

	public void setForceRestartMecodec(boolean forceRestartMecodec) {
		this.forceRestartMecodec = forceRestartMecodec;
	}

	public void setNativeVideoCapture(long nativeVideoCapture) {

		this.nativeVideoCapture = nativeVideoCapture;
	}

	public void setNetworkStatus(int networkStatus) {
		this.networkStatus = networkStatus;
	}

	public void setShowFrontCamera(boolean showFrontCamera) {
		this.showFrontCamera = showFrontCamera;
	}

	/**
	 * Posts startPreview so the camera is opened on the handler thread; does nothing if that
	 * thread has no handler.
	 */
	public void start() {

		if (this.mThreadHandler != null) {
			this.mThreadHandler.post(new Runnable() {
				@Override
				public void run() {

					startPreview();
				}
			});
		}
	}

	/**
	 * Releases any open camera, picks front or back from showFrontCamera, configures an NV21
	 * preview at the config size, and feeds it ten reusable buffers; any failure is logged and
	 * rethrown unchecked.
	 */
	public void startPreview() {

		Camera.Parameters parameters;
		int cameraid;
		try {

			if (this.mCamera != null) {
				this.mCamera.setPreviewCallback(null);
				this.mCamera.stopPreview();
				this.mCamera.release();
				this.mCamera = null;
			}

			// With no camera reported, id 0 is still tried.
			if (Camera.getNumberOfCameras() <= 0) {
				Log.e(TAG, "no camera");
				cameraid = 0;
			} else {
				// The facing constants are used as ids: back is 0 and front is 1.
				if (Camera.getNumberOfCameras() == 1) {
					cameraid = Camera.CameraInfo.CAMERA_FACING_BACK;
				} else {
					cameraid = this.showFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
							: Camera.CameraInfo.CAMERA_FACING_BACK;
				}
			}

			this.mCamera = Camera.open(cameraid);
			this.cameraid = cameraid;

			this.mCamera.setPreviewDisplay(this.mSurfaceHolder);
			parameters = this.mCamera.getParameters();
			parameters.setPreviewSize(this.config.videoWidth,
					this.config.videoHeight);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraid, cameraInfo);

			// Display orientation is displayRotation plus 90, wrapped: 270 gives 0.
			int displayOrientation = (this.config.displayRotation + 90) % 360;

			this.mCamera.setDisplayOrientation(displayOrientation);

			parameters.setPreviewFormat(ImageFormat.NV21);

			// A camera without continuous focus, such as a fixed-focus front camera, keeps its own.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			mCamera.setParameters(parameters);
			mCamera.startPreview();
			mCamera.cancelAutoFocus();

			// Takes the lowest supported lower bound, raised to videoFps in the camera's
			// thousandths: bounds 7500 and 15000 with a videoFps of 20 give 20000.
			int min = Integer.MAX_VALUE;
			
			for (int[] item : mCamera.getParameters().getSupportedPreviewFpsRange()) {
				min = item[0] < min ? item[0] : min;
			}

			min = Math.max(min, config.videoFps * 1000);

			parameters.setPreviewFpsRange(min, min);

			// Ten buffers of width*height*3/2 bytes circulate between the camera and processData;
			// when all of them are held, the camera skips frames.
			for (int i = 0; i < 10; i++) {
				this.mCamera.addCallbackBuffer(new byte[this.config.videoWidth
						* this.config.videoHeight * 3 / 2]);
			}

			this.mCamera.setPreviewCallbackWithBuffer(this);

			return;
		} catch (Exception e) {
			Log.e(TAG, "startPreview e:" + e.getMessage());
			throw new RuntimeException(e);
		}

	}

	/**
	 * Tears down on the handler thread ahead of queued work and blocks until it is done: pending
	 * frames are dropped, the camera and encoder are released, and the looper quits, so work
	 * posted afterwards no longer runs.
	 */
	public void stop() {
		if (this.mThreadHandler != null) {

			// A fresh latch is needed because the constructor's latch is already at zero.
			mSingal = new CountDownLatch(1);

			this.mThreadHandler.removeCallbacksAndMessages(mMessageTokenObject);

			// Front of the queue, so the teardown runs before any queued startPreview or frame.
			this.mThreadHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {

					if (VideoCapture.this.mCamera != null) {
						VideoCapture.this.mCamera.setPreviewCallback(null);
						VideoCapture.this.mCamera.setPreviewCallbackWithBuffer(null);
						VideoCapture.this.mCamera.release();
						VideoCapture.this.mCamera = null;
					}

					if (VideoCapture.this.mSupportMediaCodec) {
						mEncoder.dispose();
					}

					mThreadHandler.getLooper().quit();
					mHandlerThread.interrupt();
					mSingal.countDown();
				}
			});

			try {
				mSingal.await();
			} catch (InterruptedException e) {
			}

			this.mvProcessDrawText = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		mSurfaceHolder = surfaceHolder;
	}

	/**
	 * Each new surface reopens the camera on the handler thread.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;

		mThreadHandler.post(new Runnable() {

			@Override
			public void run() {

				startPreview();
			}

		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	/**
	 * Flips the flag on the handler thread, so the flip and the reopen stay ordered with frame
	 * processing.
	 */
	public void switchCamera() {

		this.mThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				showFrontCamera = !showFrontCamera;
				startPreview();
			}
		});
	}
}
