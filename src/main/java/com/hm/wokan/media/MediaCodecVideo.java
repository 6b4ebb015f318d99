/*
 * Wraps an Android MediaCodec as an H.264 encoder or a video decoder that is pumped on its own
 * looper thread. start configures the codec, caches its buffer arrays, starts the thread and posts
 * the first loop message. Callers then hand frames to pushBuffer, which queues them under the
 * queue's lock. Each loop pass takes a free input index, copies queued frames into codec input
 * buffers, dequeues an output buffer, and drains outputs either to the view's surface with
 * wall-clock pacing or as byte arrays to a callback or native method. dispose tears the codec down
 * on that same thread.
 */
package com.hm.wokan.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

class MediaCodecVideo {
	private static final String TAG = "MediaCodecVideo";
	/**
	 * Chooses encoder or decoder configuration, and whether drained output is parsed as H.264 NAL
	 * units.
	 */
	private boolean isEncoder = true;
	private boolean isToRender = false;
	private boolean isSaveToFile = false;
	private boolean isStarted = false;
	/**
	 * When no callback is set, output goes to the native onDataAvailable only if this is true.
	 */
	private boolean put_data_to_jni = false;
	MediaCodec codec;
	MediaFormat format;
	SurfaceView surfaceView;
	DecodeHandler handler;
	Thread looperThread;

	/**
	 * Offset added to presentation times to get wall-clock microseconds; -1 means not yet
	 * anchored, and start resets it.
	 */
	private long deltaTimeUs;
	/**
	 * The only list locked on access, because pushBuffer adds to it from the caller's thread; the
	 * index and info lists below are not locked.
	 */
	private LinkedList<Frame> frameQueue;
	private LinkedList<Integer> availableInputBufferIndices;
	/**
	 * Parallel to availableOutputBufferInfos: entries are added and removed in pairs, so position
	 * i in both lists describes the same output buffer.
	 */
	private LinkedList<Integer> availableOutputBufferIndices;
	private LinkedList<MediaCodec.BufferInfo> availableOutputBufferInfos;
	private ByteBuffer[] codecInputBuffers;
	private ByteBuffer[] codecOutputBuffers;
	/**
	 * The 4-byte Annex B start code, prefixed to NAL units that arrive without it.
	 */
	private static final byte[] HEADER_H264 = new byte[] { 0x00, 0x00, 0x00,
			0x01 };
	/**
	 * A copy of the first output buffer whose NAL type is SPS or PPS; it is prepended to every
	 * later IDR unit.
	 */
	private byte[] sps_pps = null;
	private CodecDataCallback mCallback;
	public static final int MESSAGE_LOOP = 0;
	/**
	 * Set by isSupportedYUV420; -1 means no YUV420 format was found, which blocks encoder setup.
	 */
	private int mPrimeColorFormat = -1;
	long time = System.currentTimeMillis();

	public MediaCodecVideo(Context context, boolean is_encoder,
			boolean is_to_render, SurfaceView surface) {
		isEncoder = is_encoder;
		isToRender = is_to_render;
		surfaceView = surface;
		frameQueue = new LinkedList<Frame>();
		availableInputBufferIndices = new LinkedList<Integer>();
		availableOutputBufferIndices = new LinkedList<Integer>();
		availableOutputBufferInfos = new LinkedList<MediaCodec.BufferInfo>();
		if (isSaveToFile) {
			File f = new File("/sdcard/abcd.h264");
			if (f.exists()) {
				f.delete();
			}
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Logs and throws an unchecked exception when the condition is false.
	 */
	private void check(boolean condition, String message) {
		if (!condition) {
			Log.e(TAG, message);
			throw new RuntimeException(message);
		}
	}

	final void decodePendingBuffers() {
		int index;
		try {
			// A zero timeout never blocks, so each pass gains at most one input index; an
			// IllegalStateException from the codec ends the pass early.
			index = codec.dequeueInputBuffer(0L);
		} catch (IllegalStateException e) {
			Log.e(TAG, "dequeueInputBuffer throw IllegalStateException");
			return;
		}
		if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
			availableInputBufferIndices.add(index);
		}
		// Feeds until either free indices or queued frames run out.
		while (feedInputBuffer())
			;

		// A fresh BufferInfo is needed each pass because the object itself is stored in the list.
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		index = codec.dequeueOutputBuffer(info, 0L);
		// INFO_ codes are negative, so a format change or a timeout adds nothing to the lists.
		if (index >= 0) {
			// Publish the index.
			availableOutputBufferIndices.add(index);
			availableOutputBufferInfos.add(info);
		}

		// Re-fetching changed output buffers keeps codecOutputBuffers[index] valid for later
		// drains.
		if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			codecOutputBuffers = codec.getOutputBuffers();
		}

		// Drains in FIFO order until the lists are empty or a rendered frame is held back as too
		// early.
		while (drainOutputBuffer()) {
		}
	}

	/**
	 * Throws NoSuchElementException on an empty queue, so callers check hasFrame first.
	 */
	private Frame dequeueFrame() {
		synchronized (this.frameQueue) {
			return this.frameQueue.removeFirst();
		}
	}

	private boolean drainOutputBuffer() {
		long startTimeUs;
		if (this.availableOutputBufferIndices.isEmpty()) {
			return false;
		}
		// Peeks rather than polls, so a frame held back as too early stays at the head for the
		// next pass.
		int index = this.availableOutputBufferIndices.peekFirst();
		MediaCodec.BufferInfo info = this.availableOutputBufferInfos.peekFirst();
		// At the end of stream check throws.
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			check(false, "Saw output end of stream.");
			return false;
		}
		// Example: with the anchored target at 1,000,000 us and the clock at 1,040,000 us, delayUs
		// is 40,000, above 30,000, so the buffer is released without drawing; a frame due more
		// than 10 ms ahead stops the drain instead.
		if (isToRender) {
			startTimeUs = mediaTimeToSystemTime(info.presentationTimeUs);
			long delayUs = System.currentTimeMillis() * 1000L - startTimeUs;
			if (delayUs < -10000L) {
				return false;
			}
			boolean render = (delayUs <= 30000L);
			if (!render) {
				Log.d(TAG, ("video late by " + delayUs + " us. Skipping..."));
			}
			this.codec.releaseOutputBuffer(index, render);
		} else {
			// Copies from position 0, limited to min(info.size, bytes up to the buffer's limit).
			ByteBuffer outputBuffer = codecOutputBuffers[index];
			outputBuffer.position(0);
			int remain = outputBuffer.remaining();
			byte byte_array[] = new byte[Math.min(info.size, remain)];
			boolean is_frame_I = false;
			try {
				outputBuffer.get(byte_array);
				byte[] data = null;
				if (isEncoder) {
					boolean has_header = false;
					int nal_type;
					// The NAL type is the low 5 bits of the first byte after the start code, e.g.
					// 0x65 gives 5 (IDR), 0x67 gives 7 and 0x68 gives 8; a buffer too short for
					// these reads throws inside the try, is logged, and is still released.
					if (byte_array[0] == 0x00 && byte_array[1] == 0x00
							&& byte_array[2] == 0x00 && byte_array[3] == 0x01) {// H264
						// 4字节
						// header--标准nal起始首部

						has_header = true;
						nal_type = byte_array[4] & 0x1F;// 第五个byte
					} else {
						nal_type = byte_array[0] & 0x1F;// 第一个byte
					}

					// IDR, SPS and PPS units are all reported as key data
					is_frame_I = nal_type == 5 || nal_type == 7 || nal_type == 8;
					if (nal_type == 7 || nal_type == 8) {// 7=SPS，8=PPS
						if (sps_pps == null) {// save sps+pps to header of
							// each i frame
							sps_pps = new byte[byte_array.length];
							System.arraycopy(byte_array, 0, sps_pps, 0,
									byte_array.length);
						}
						if (!has_header) {// add header H264
							data = new byte[byte_array.length
									+ HEADER_H264.length];
							System.arraycopy(HEADER_H264, 0, data, 0,
									HEADER_H264.length);
							System.arraycopy(byte_array, 0, data,
									HEADER_H264.length, byte_array.length);
						} else {
							data = byte_array;
						}
					} else if (nal_type == 5 && sps_pps != null) {// 5=IDR
						// (I帧)
						if (!has_header) {// h264 P帧/I帧首地址添加头
							data = new byte[byte_array.length + sps_pps.length
									+ HEADER_H264.length];
							System.arraycopy(sps_pps, 0, data, 0,
									sps_pps.length);

							System.arraycopy(HEADER_H264, 0, data,
									sps_pps.length, HEADER_H264.length);

							System.arraycopy(byte_array, 0, data,
									sps_pps.length + HEADER_H264.length,
									byte_array.length);// copy
							// data
						} else {
							data = new byte[byte_array.length + sps_pps.length];
							System.arraycopy(sps_pps, 0, data, 0,
									sps_pps.length);
							System.arraycopy(byte_array, 0, data,
									sps_pps.length, byte_array.length);
						}
					} else {
						if (!has_header) {// h264 P帧/I帧首地址添加头
							data = new byte[byte_array.length
									+ HEADER_H264.length];
							System.arraycopy(HEADER_H264, 0, data, 0,
									HEADER_H264.length);
							System.arraycopy(byte_array, 0, data,
									HEADER_H264.length, byte_array.length);
						} else {
							data = byte_array;
						}
					}
				} else {
					data = byte_array;// 解码后的YUV 数据
				}

				// The callback takes precedence over the native method; with neither, the data is
				// dropped but the buffer is still released below.
				if (mCallback != null) {
					mCallback.onDataAvailable(data, data.length, is_frame_I);
				} else if (put_data_to_jni) {
					onDataAvailable(data, data.length, is_frame_I);
				}
			} catch (Exception e) {
				Log.e(TAG, "drainOutputBuffer", e);
			}

			codec.releaseOutputBuffer(index, false);
		}

		// Removing both heads together keeps the index and info lists aligned.
		this.availableOutputBufferIndices.removeFirst();
		this.availableOutputBufferInfos.removeFirst();
		return true;
	}

	/**
	 * Returns true only after queueing one frame, so the caller's loop ends as soon as indices or
	 * frames run out.
	 */
	private boolean feedInputBuffer() {
		if (this.availableInputBufferIndices.isEmpty()) {
			return false;
		}
		if (!hasFrame()) {
			return false;
		}
		Frame frame = dequeueFrame();
		ByteBuffer frameBuffer = frame.buffer;

		// The index is consumed even if the capacity check below throws.
		int index = this.availableInputBufferIndices.pollFirst();
		ByteBuffer codecBuffer = codecInputBuffers[index];
		check(codecBuffer.capacity() >= frameBuffer.capacity(),
				"Buffer is too small to copy a frame.");

		// Rewinding both makes the copy start at offset 0 of each buffer, which is the offset
		// passed to queueInputBuffer.
		frameBuffer.rewind();
		codecBuffer.rewind();
		codecBuffer.put(frameBuffer);
		try {
			// Flags are 0, so no end-of-stream marker is ever queued from here.
			codec.queueInputBuffer(index, 0, frameBuffer.capacity(),
					frame.timestampUs, 0);
		} catch (MediaCodec.CryptoException e) {
			int errorCode = e.getErrorCode();
			String msg = "CryptoException w/ errorCode " + errorCode + ", '"
					+ e.getMessage() + "'";
			check(false, msg);
		}

		return true;
	}

	/**
	 * Dequeued indices become invalid once the codec is flushed, so the cached lists are cleared
	 * along with the codec.
	 */
	final void flush() {
		synchronized (this.frameQueue) {
			this.frameQueue.clear();
		}
		this.availableInputBufferIndices.clear();
		this.availableOutputBufferIndices.clear();
		this.availableOutputBufferInfos.clear();
		this.codec.flush();
	}

	private boolean hasFrame() {
		synchronized (this.frameQueue) {
			return !this.frameQueue.isEmpty();
		}
	}

	/**
	 * Example: the first output with media time 0 at wall time 5,000,000 us fixes the delta at
	 * 5,000,000, so a later frame at 33,333 us maps to 5,033,333 us.
	 */
	private long mediaTimeToSystemTime(long mediaTimeUs) {
		if (this.deltaTimeUs == -1L) {
			long systemTimeUs = System.currentTimeMillis() * 1000L;
			this.deltaTimeUs = (systemTimeUs - mediaTimeUs);
		}

		return this.deltaTimeUs + mediaTimeUs;
	}

	/**
	 * Receives the output bytes when put_data_to_jni is set and no callback is registered.
	 */
	private native void onDataAvailable(byte[] data, int length,
			boolean is_i_frame);

	/**
	 * Returns the first encoder in list order that names the mime type (case-insensitively) and
	 * offers a YUV420 color format; as a side effect, mPrimeColorFormat holds that format.
	 */
	@SuppressWarnings("deprecation")
	private MediaCodecInfo selectCodec(String mimeType) {
		int NUM_CODECS = MediaCodecList.getCodecCount();
		for (int i = 0; i < NUM_CODECS; i++) {
			MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			if (codec.isEncoder()) {

				String[] types = codec.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(mimeType)) {
						if (isSupportedYUV420(mimeType, codec)) {
							return codec;
						} else {
							continue;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns false when the mode and CodecName pair is not handled (the encoder handles only
	 * H264) or no suitable encoder exists; creation or configuration failures release the codec
	 * and are rethrown unchecked.
	 */
	private boolean setCodecState(int width, int height, int bitRate,
			int frameRate, int iFrameInterval, CodecName how) {
		try {
			boolean is_parsed = false;
			if (isEncoder) {
				switch (how) {
				case H264: {
					MediaCodecInfo mediaCodecInfo = selectCodec("video/avc");
					if (mediaCodecInfo == null || mPrimeColorFormat == -1) {
						break;
					} else {
						Log.e(TAG, "MediaCodec found H264 encoder:"
								+ mediaCodecInfo.getName());
					}
					codec = MediaCodec
							.createByCodecName(mediaCodecInfo.getName());
					format = MediaFormat.createVideoFormat("video/avc", width,
							height);
					format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
					format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
					format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							mPrimeColorFormat);
					format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
							iFrameInterval);
					is_parsed = true;
					break;
				}
				}
			} else {
				format = new MediaFormat();
				format.setInteger(MediaFormat.KEY_WIDTH, width);
				format.setInteger(MediaFormat.KEY_HEIGHT, height);
				format.setString(MediaFormat.KEY_MIME, "video/x-vnd.on2.vp8");
				switch (how) {
				case H264:
					codec = MediaCodec.createDecoderByType("video/avc");
					// H264 replaces the format built above. The VP8 cases use that format, with
					// its VP8 mime.
					format = MediaFormat.createVideoFormat("video/avc", width,
							height);
					is_parsed = true;
					break;
				case ON2_VP8:
					codec = MediaCodec.createDecoderByType("video/x-vnd.on2.vp8");
					is_parsed = true;
					break;
				case GOOGLE_VPX:
					codec = MediaCodec.createByCodecName("OMX.google.vpx.decoder");
					is_parsed = true;
					break;
				case EXYNOX_VP8:
					codec = MediaCodec.createByCodecName("OMX.Exynos.VP8.Decoder");
					is_parsed = true;
					break;

				}
			}
			if (!is_parsed) {
				return false;
			}
			// A decoder that renders draws onto the surface of the view it was given.
			codec.configure(format, isToRender && surfaceView != null ? surfaceView.getHolder().getSurface() : null,
					null, isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
			codec.start();
		} catch (Exception e) {
			Log.e(TAG, "Failed to create MediaCodec ", e);
			if (codec != null) {
				codec.release();
			}
			throw new RuntimeException(e);
		}
		// The cached arrays are indexed by the indices that dequeueInputBuffer and
		// dequeueOutputBuffer return.
		codecInputBuffers = codec.getInputBuffers();
		codecOutputBuffers = codec.getOutputBuffers();
		return true;
	}

	/**
	 * Handshake: the new thread prepares its looper, builds the handler on it and notifies; the
	 * caller waits until handler is set, and the loop also covers a notify that fires before wait
	 * begins.
	 */
	private void startLooperThread() {
		looperThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				handler = new DecodeHandler(MediaCodecVideo.this);
				synchronized (MediaCodecVideo.this) {
					MediaCodecVideo.this.notify();
				}
				Looper.loop();
			}
		};
		looperThread.start();
		synchronized (this) {
			try {
				while (handler == null) {
					wait();
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "startLooperThread", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Teardown is posted to the looper thread so it runs between pump passes; quitting the looper
	 * afterwards drops the pending delayed loop message.
	 */
	public void dispose() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (codec != null) {
						flush();
						codec.stop();
						codec.release();
					}
					if (handler != null) {
						handler.getLooper().quit();
					}
					if (looperThread != null) {
						looperThread.interrupt();
					}
				}
			});
		}

	}

	public int getSupportFormat() {
		return mPrimeColorFormat;
	}

	public SurfaceView getView() {
		return null;
	}

	/**
	 * Scans the codec's color formats in order and stops at the first of the four YUV420 variants,
	 * storing it; each non-matching entry resets mPrimeColorFormat to -1.
	 */
	public boolean isSupportedYUV420(String mime, MediaCodecInfo mediaCodecinfo) {
		MediaCodecInfo.CodecCapabilities capabilities = mediaCodecinfo
				.getCapabilitiesForType(mime);
		boolean is_support = false;
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			switch (capabilities.colorFormats[i]) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:// NV12
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				mPrimeColorFormat = capabilities.colorFormats[i];
				is_support = true;
				break;
			default:
				mPrimeColorFormat = -1;
				continue;
			}
			break;
		}
		return is_support;
	}

	/**
	 * Frames pushed before start are ignored; once more than 5 wait, new ones are cleared and
	 * dropped, so at most 6 are queued.
	 */
	public void pushBuffer(ByteBuffer buffer, long timeMs) {
		if (!this.isStarted) {
			return;
		}
		if (frameQueue.size() > 5) {
			Log.e(TAG, "frameQueue.size()>5");
			buffer.clear();
			return;
		}

		try {
			// Example: 40 ms becomes 40,000 us; the buffer is queued by reference and read later,
			// when the looper thread copies it.
			long timeUs = timeMs * 1000L;
			last_process_time = timeUs;
			synchronized (frameQueue) {
				frameQueue.add(new Frame(this, buffer, timeUs));
			}
		} catch (Exception e) {
			Log.e(TAG, "pushBuffer", e);
			throw new RuntimeException(e);
		}
	}

	public void setCodecDataCallback(CodecDataCallback cb) {
		this.mCallback = cb;
	}

	private long last_process_time;
	private long last_preview_time;

	public void setLast_preview_time(long time) {
		this.last_preview_time = time * 1000L;
	}

	/**
	 * Frames pushed before isStarted is set are ignored, and false is returned when setCodecState
	 * cannot configure the requested codec.
	 */
	public boolean start(int width, int height, int bitRate, int frameRate,
			int iFrameInterval, CodecName how, boolean isToJni) {
		this.deltaTimeUs = -1L;
		if (setCodecState(width, height, bitRate, frameRate, iFrameInterval,
				how)) {
			startLooperThread();
			handler.sendMessage(handler.obtainMessage(MESSAGE_LOOP));
			isStarted = true;
			put_data_to_jni = isToJni;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called on the looper thread with each drained output; length equals the array length, and
	 * is_i_frame is true for IDR, SPS and PPS units in encoder mode and false in decoder mode.
	 */
	public interface CodecDataCallback {

		public void onDataAvailable(byte[] encoder_out, int length, boolean is_i_frame);
	}

	/**
	 * Decoders accept all four names; the encoder path handles only H264.
	 */
	public enum CodecName {

		ON2_VP8, GOOGLE_VPX, EXYNOX_VP8, H264
	}
}
