/*
 * Runnable that acts like a tap on the activate button by passing that view to LoginActivity's own
 * click handler.
 */
package com.syrovan.ipai.activity;

import com.syrovan.ipai.R;

final class LoginAutoActivateTask implements Runnable 
{
	final LoginActivity activity;
	
	LoginAutoActivateTask(LoginActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		activity.onClick(activity.findViewById(R.id.btn_activate));
	}
}
