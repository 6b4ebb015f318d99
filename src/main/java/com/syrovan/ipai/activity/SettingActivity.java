/*
 * Settings menu that opens the device-name, resolution and about screens. On logout it removes the
 * saved password, finishes every tracked activity and opens the login screen. onResume reloads the
 * device-name label from Prefs each time the screen returns to the front, so a name saved on
 * another screen appears here.
 */
package com.syrovan.ipai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovan.ipai.ActivityStack;
import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;

public class SettingActivity extends BasicActivity implements View.OnClickListener {
	private String devName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.tv_dev_name).setOnClickListener(this);
		findViewById(R.id.tv_resolution).setOnClickListener(this);
		findViewById(R.id.tv_about).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// 设备名
		case R.id.tv_dev_name:
			startActivity(new Intent(this, SettingDevNameActivity.class));
			break;
		// 分辨率
		case R.id.tv_resolution:
			startActivity(new Intent(this, SettingResolutionActivity.class));
			break;
		// 关于
		case R.id.tv_about:
			startActivity(new Intent(this, SettingAboutActivity.class));
			break;
		// 注销
		case R.id.btn_logout:
			Toast.makeText(this, "注销成功", Toast.LENGTH_LONG).show();
			// Only PASS is removed. The login screen still fills in the saved name, but it skips
			// auto-login, which needs both values.
			Prefs.remove("PASS");
			// Clears the stack before starting login, which also runs finishAll in its own
			// onCreate.
			ActivityStack.finishAll();
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		devName = Prefs.getString("DEV_NAME", null);
		((TextView) findViewById(R.id.tv_dev_name)).setText("设备名：" + (TextUtils.isEmpty(devName) ? "" : devName));
	}

}
