/*
 * Runs the login request off the UI thread, then acts on the reply on the UI thread. A successful
 * reply saves the credentials and serial number, reconciles the device name, and replaces the
 * login screen with MainActivity; any other outcome shows a toast and keeps the user on the login
 * screen.
 */
package com.syrovan.ipai.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.syrovan.ipai.util.Prefs;
import com.syrovan.ipai.webservice.LoginResult;
import com.syrovan.ipai.webservice.WebServiceConnector;

final class LoginResultTask extends AsyncTask<Void, Void, LoginResult>
{
	final LoginActivity activity;
	
	LoginResultTask(LoginActivity activity)
	{
		this.activity = activity;
	}

	protected final LoginResult doInBackground(Void... params) 
	{
		return WebServiceConnector.login(activity.username, activity.password);
	}
	
	protected final void onPostExecute(LoginResult result) 
	{
		super.onPostExecute(result);
		activity.dismissProgressDialog();
		if(result == null)
		{
			Toast.makeText(activity, "请求登录失败!", Toast.LENGTH_LONG).show();
		}
		else if(result.getCode() == 1 && result.getDescription().split(",").length == 2)
		{
			// Success needs code 1 and a description with exactly two comma-separated parts,
			// serial then device name; for example "A1,Cam" gives SN "A1" and server name "Cam".
			// The previous login name is read before it is overwritten.
			String loginName = Prefs.getString("NAME");
			Prefs.putString("NAME", activity.username);
			Prefs.putString("PASS", activity.password);
			// A first or different user clears the old device name, so it is not pushed to the
			// server under the new account.
			if (TextUtils.isEmpty(loginName) || !activity.username.equals(loginName)) {
				Prefs.remove("DEV_NAME");
			}
			Prefs.putString("SN", result.getDescription().split(",")[0]);
			String currentDevName = Prefs.getString("DEV_NAME", null);
			String serverDevName = result.getDescription().split(",")[1];
			if(TextUtils.isEmpty(currentDevName)) 
			{
				Prefs.putString("DEV_NAME", serverDevName);
			}
			else if(!currentDevName.equals(serverDevName))
			{
				// The local name wins over the server's name and is pushed on its own thread, so
				// the move to MainActivity does not wait for it.
				DevNameSyncTask task = new DevNameSyncTask(this, Prefs.getString("SN"), currentDevName);
				new Thread(task).start();
			}
			activity.startActivity(new Intent(activity, MainActivity.class));
			activity.finish();
		}
		else
		{
			Toast.makeText(activity, "登录失败:" + result.getDescription(), Toast.LENGTH_LONG).show();
		}
	}
}
