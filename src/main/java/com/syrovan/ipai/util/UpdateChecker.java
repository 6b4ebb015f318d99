/*
 * Starts the update check on a new thread so the network fetch stays off the caller's thread.
 */
package com.syrovan.ipai.util;

public final class UpdateChecker {

    public static final void checkUpdate() {
        new Thread(new UpdateCheckTask()).start();
    }
}
