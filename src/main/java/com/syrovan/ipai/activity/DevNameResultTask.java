/*
 * UI-thread follow-up to DevNameCheckTask: it closes the progress dialog, then either saves the
 * new name and closes the settings screen, or shows a failure toast.
 */
package com.syrovan.ipai.activity;

import android.widget.Toast;

import com.syrovan.ipai.util.Prefs;

final class DevNameResultTask implements Runnable 
{
	final DevNameCheckTask task;
	final boolean success;
	
	DevNameResultTask(DevNameCheckTask task, boolean success)
	{
		this.task = task;
		this.success = success;
	}

	public final void run() 
	{
		task.activity.dismissProgressDialog();
		if(success)
		{
			Toast.makeText(task.activity, "修改设备名成功", Toast.LENGTH_LONG).show();
			// The name is saved only after the server accepted it, so a failed rename leaves the
			// stored name unchanged.
			Prefs.putString("DEV_NAME", task.devName);
			task.activity.finish();
		}
		else
		{
			Toast.makeText(task.activity, "修改设备名失败", Toast.LENGTH_LONG).show();
		}
	}
}
