/*
 * Dialog button handler that only cancels the dialog it belongs to, leaving MainActivity open and
 * running.
 */
package com.syrovan.ipai.activity;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener 
{
	final MainActivity activity;
	
	CancelDialogClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) 
	{
		dialog.cancel();
	}
}
