/*
 * Login screen that reads a user name and password, checks that some network is connected or
 * connecting and that both values pass a length rule, then shows a progress dialog and starts
 * LoginResultTask. On creation it finishes every activity held in ActivityStack, schedules
 * LoginDeviceInfoTask after ten seconds and fills both fields from Prefs. When the saved values
 * already pass the rule, it shows the dialog and posts LoginAutoActivateTask after one second.
 */
package com.syrovan.ipai.activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hm.wokan.media.MediaEngine;
import com.syrovan.ipai.ActivityStack;
import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;

public class LoginActivity extends BasicActivity implements View.OnClickListener {

	String username;
	String password;

	private EditText snField;
	private EditText keyField;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_activate:
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			boolean netState = false;
			if (connectivityManager != null) {
				NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();
				if (nets != null) {
					for (int i = 0; i < nets.length; i++) {
						if (nets[i].getState() == NetworkInfo.State.CONNECTED
								|| nets[i].getState() == NetworkInfo.State.CONNECTING) {
							netState = true;
							break;
						}
					}
				}
			}
			if (!netState) {
				// Auto-login showed the progress dialog before this click.
				dismissProgressDialog();
				Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
				return;
			}
			password = keyField.getText().toString().trim();
			username = snField.getText().toString().trim();
			// Both values must be non-empty after trimming, and the password must be 3 to 24
			// characters long; for example, a 2-character password is rejected here.
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || password.length() < 3 || password.length() > 24) {
				Toast.makeText(this, "请正确输入用户名和密码", Toast.LENGTH_SHORT).show();
				return;
			}

			showProgressDialog();
			new LoginResultTask(this).execute();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Closes every tracked activity before this screen is set up, so login starts from an
		// empty stack.
		ActivityStack.finishAll();
		super.onCreate(savedInstanceState);
		new Handler(getMainLooper()).postDelayed(new LoginDeviceInfoTask(this), 10000);
		MediaEngine.initClass();
		setContentView(R.layout.activity_login);

		findViewById(R.id.btn_activate).setOnClickListener(this);
		snField = (EditText) findViewById(R.id.et_sn);
		keyField = (EditText) findViewById(R.id.et_key);

		username = Prefs.getString("NAME", null);
		snField.setText(username);
		// Puts the cursor at the end of the restored text; a null stored value gives position 0.
		snField.setSelection(username == null ? 0 : username.length());
		password = Prefs.getString("PASS", null);
		keyField.setText(password);
		keyField.setSelection(password == null ? 0 : password.length());
		// Same rule as the click handler: only saved values that pass it trigger the delayed
		// auto-login, so a missing password leaves the user to type one.
		if (!(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || password.length() < 3 || password.length() > 24)) {
			showProgressDialog();
			new Handler(getMainLooper()).postDelayed(new LoginAutoActivateTask(this), 1000);
		}
	}
}
