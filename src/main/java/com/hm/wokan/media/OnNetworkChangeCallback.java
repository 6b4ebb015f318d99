/*
 * Receives an integer network status; MediaEngine implements it and passes it on.
 */
package com.hm.wokan.media;

public interface OnNetworkChangeCallback {
    public void onNetworkChange(int networkStatus);
}
