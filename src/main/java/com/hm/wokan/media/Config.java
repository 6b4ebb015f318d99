/*
 * Holds public, mutable media settings with defaults: 8000 Hz mono Speex audio and 320x240 H.264
 * video at 10 fps.
 */
package com.hm.wokan.media;

public class Config {
	public	int audioSampleRate = 8000;
	public	int audioBitrate = 16000;
	public	int audioChannel = 1;
	/**
	 * ordinal() equals type here because the constants are declared in type order, so this value
	 * is 1.
	 */
	public	int audioCodec = CodecType.CODEC_AUDIO_SPEEX.ordinal();
	
	public 	int videoCode = CodecType.CODEC_VIDEO_H264.ordinal();
	public 	int videoWidth = 320;
	public 	int videoHeight = 240;
	/**
	 * Evaluates to 122880.
	 */
	public 	int videoBitrate = 30 * 4096;
	public 	int videoFps = 10;
	public 	int videoIntervalIframe = 60;	
	public 	int displayRotation = 0;

	public	boolean fastest = true;	
	public 	boolean debug = false;
	public	boolean needAudioProcess = true;
	public  boolean showFrontCamera = true;
	public	boolean forceUnuseMediacodec = false;
	public  String osd = "";

	public enum CodecType {
		/* audio codec */
		CODEC_AUDIO_AAC(0), 
		CODEC_AUDIO_SPEEX(1), 
		CODEC_AUDIO_OPUS(2),
		/* video codec */
		CODEC_VIDEO_H264(3);

		final public int type;

		CodecType(int type) {
			this.type = type;
		}
	}
}
