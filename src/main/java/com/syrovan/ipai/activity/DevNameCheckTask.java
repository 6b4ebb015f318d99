/*
 * Worker-thread step of a device rename: it sends the saved serial number and the new name to the
 * web service, then hands the boolean result back to the UI thread.
 */
package com.syrovan.ipai.activity;

import android.os.Handler;

import com.syrovan.ipai.util.Prefs;
import com.syrovan.ipai.webservice.WebServiceConnector;

final class DevNameCheckTask implements Runnable
{
	final SettingDevNameActivity activity;
	final String devName;
	
	DevNameCheckTask(SettingDevNameActivity activity, String devName)
	{
		this.activity = activity;
		this.devName = devName;
	}

	public final void run()
	{
		boolean result = WebServiceConnector.renameDevice(Prefs.getString("SN"), devName);
		// A handler on the activity's main looper makes DevNameResultTask run on the UI thread,
		// where its toast and dialog calls belong.
		Handler h = new Handler(activity.getMainLooper());
		DevNameResultTask task = new DevNameResultTask(this, result);
		h.post(task);
	}
}
