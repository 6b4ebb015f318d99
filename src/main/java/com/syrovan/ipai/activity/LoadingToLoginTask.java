/*
 * Runnable that opens the login screen from the loading screen; it starts LoginActivity without
 * finishing LoadingActivity.
 */
package com.syrovan.ipai.activity;

import android.content.Intent;

final class LoadingToLoginTask implements Runnable 
{
	final LoadingActivity activity;
	
	LoadingToLoginTask(LoadingActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}
}
