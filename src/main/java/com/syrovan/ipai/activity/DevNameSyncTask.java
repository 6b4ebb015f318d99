/*
 * Background push of the locally kept device name to the server, started by LoginResultTask when
 * the local and server names differ.
 */
package com.syrovan.ipai.activity;

import com.syrovan.ipai.webservice.WebServiceConnector;

final class DevNameSyncTask implements Runnable 
{
	final LoginResultTask parentTask;
	final String serialNum;
	final String currentDevName;
	
	DevNameSyncTask(LoginResultTask parentTask, String serialNum, String currentDevName)
	{
		this.parentTask = parentTask;
		this.serialNum = serialNum;
		this.currentDevName = currentDevName;
	}

	public final void run() 
	{
		// up to three attempts
		if(!WebServiceConnector.renameDevice(serialNum, currentDevName))
		{
			// Each retry runs only if the call before it returned false, and the result of the
			// third call is ignored, so a final failure passes silently.
			if(!WebServiceConnector.renameDevice(serialNum, currentDevName))
			{
				WebServiceConnector.renameDevice(serialNum, currentDevName);
			}
		}
	}
}
