/*
 * Dialog button handler that closes the whole MainActivity, not just the dialog, for whichever
 * button it is bound to.
 */
package com.syrovan.ipai.activity;

import android.content.DialogInterface;

final class FinishDialogClickListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	
	FinishDialogClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}
}
