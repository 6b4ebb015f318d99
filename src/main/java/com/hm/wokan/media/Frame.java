/*
 * Holds one queued input frame: its bytes, its presentation time in microseconds and the owning
 * wrapper.
 */
package com.hm.wokan.media;

import java.nio.ByteBuffer;

class Frame {
	public ByteBuffer buffer;
	public long timestampUs;
	final MediaCodecVideo video;

	Frame(MediaCodecVideo media_codec_video, ByteBuffer byte_buffer,
			long time_stamp) {
		video = media_codec_video;
		buffer = byte_buffer;
		timestampUs = time_stamp;
	}
}
