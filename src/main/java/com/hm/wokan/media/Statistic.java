/*
 * Plain holder of call statistics, with no logic beyond getters and setters. MediaEngine sets the
 * device info once during construction and overwrites both send bitrates every 3000 ms from its
 * engine thread while a call runs. Receive bitrates, temperature, CPU and memory usage stay at 0
 * unless a caller sets them.
 */
package com.hm.wokan.media;

public class Statistic {
    /**
     * Null until MediaEngine's constructor has finished its native initialization.
     */
    private String deviceInfo;
    /**
     * Stores the value returned by the native send-bitrate getter, without any conversion.
     */
    private int videoSendBitrate;
    private int videoReceiveBitrate;
    private int audioSendBitrate;
    private int audioReceiveBitrate;
    private float temp;
    private int cpuUsage;
    private int memoryUsage;

    public int getAudioReceiveBitrate() {
        return audioReceiveBitrate;
    }

    public int getAudioSendBitrate() {
        return audioSendBitrate;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public int getMemoryUsage() {
        return memoryUsage;
    }

    public float getTemp() {
        return temp;
    }

    public int getVideoReceiveBitrate() {
        return videoReceiveBitrate;
    }

    public int getVideoSendBitrate() {
        return videoSendBitrate;
    }

    public void setAudioReceiveBitrate(int audioReceiveBitrate) {
        this.audioReceiveBitrate = audioReceiveBitrate;
    }

    public void setAudioSendBitrate(int audioSendBitrate) {
        this.audioSendBitrate = audioSendBitrate;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setVideoReceiveBitrate(int videoReceiveBitrate) {
        this.videoReceiveBitrate = videoReceiveBitrate;
    }

    public void setVideoSendBitrate(int videoSendBitrate) {
        this.videoSendBitrate = videoSendBitrate;
    }
}
