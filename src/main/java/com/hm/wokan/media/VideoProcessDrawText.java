/*
 * Wraps a native text overlay for frames of one fixed size: the constructor makes the native
 * object, process draws text from src into dst through it, and finalize frees it.
 */
package com.hm.wokan.media;

public class VideoProcessDrawText {
	
	private final long nativeVideoProcessDrawText;
	
	private native long init(int width, int height);
	private native void uninit(long native_ptr);
	private native boolean process(long native_ptr, String text, byte[] src, byte[] dst);
	
	protected void finalize() throws Throwable {
		
		if (this.nativeVideoProcessDrawText != 0) {
			uninit(this.nativeVideoProcessDrawText);
		}
		
		super.finalize();
	};
	
	public VideoProcessDrawText(int width, int height) {
		
		this.nativeVideoProcessDrawText = init(width, height);
	}
	
	public boolean process(String text, byte[] src, int srcLen, byte[] dst, int dstLen) {
		
		// Only a positive handle is used; otherwise nothing is drawn and false is returned, and
		// srcLen and dstLen are never passed on.
		return this.nativeVideoProcessDrawText > 0 ? process(this.nativeVideoProcessDrawText, text, src, dst) : false;
	}
}
