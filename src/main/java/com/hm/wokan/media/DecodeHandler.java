/*
 * Runs the codec pump on the looper thread: each MESSAGE_LOOP message runs one pass of
 * decodePendingBuffers and schedules the next pass 5 ms later.
 */
package com.hm.wokan.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class DecodeHandler extends Handler {

	final MediaCodecVideo video;

	DecodeHandler(MediaCodecVideo media_codec_video) {
		video = media_codec_video;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MediaCodecVideo.MESSAGE_LOOP: {
				video.decodePendingBuffers();
				video.handler.sendMessageDelayed(
						video.handler.obtainMessage(MediaCodecVideo.MESSAGE_LOOP),
						5);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("MediaCodecVideo", "DecodeHandler", e);
			throw new RuntimeException(e);
		}

	}

}
