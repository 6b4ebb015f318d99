/*
 * Runnable whose one action is the update check through UpdateChecker.
 */
package com.syrovan.ipai.activity;

import com.syrovan.ipai.util.UpdateChecker;

final class LoginDeviceInfoTask implements Runnable 
{
	final LoginActivity activity;
	
	LoginDeviceInfoTask(LoginActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		UpdateChecker.checkUpdate();
	}
}
