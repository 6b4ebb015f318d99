package com.syrovan.ipai.activity;

import com.syrovan.ipai.webservice.WebServiceConnector;

/**
 * Sends a rename request, retrying on failure.
 */
final class DevNameSyncTask implements Runnable 
{
	final LoginResultTask parentTask;
	final String devName;
	final String currentDevName;
	
	DevNameSyncTask(LoginResultTask parentTask, String devName, String currentDevName)
	{
		this.parentTask = parentTask;
		this.devName = devName;
		this.currentDevName = currentDevName;
	}

	public final void run() 
	{
		// up to three attempts
		if(!WebServiceConnector.renameDevice(devName, currentDevName))
		{
			// At most three calls are made. The result of the last one is ignored.
			if(!WebServiceConnector.renameDevice(devName, currentDevName))
			{
				WebServiceConnector.renameDevice(devName, currentDevName);
			}
		}
	}
}
