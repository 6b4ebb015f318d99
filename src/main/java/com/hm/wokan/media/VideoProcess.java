/*
 * Native conversion of YUV frames between the listed layouts, applying an orientation.
 */
package com.hm.wokan.media;

public class VideoProcess {

	/**
	 * Passed to process by ordinal, so the order of the constants matters.
	 */
	public enum FourCC {
		I420,YV12,NV21,NV12,
	}

	public native static boolean process(int videoWidth, int videoHeight, byte[] frame, int size, byte[] dstFrame, int orientation, int src_four_cc, int dst_four_cc);
}
