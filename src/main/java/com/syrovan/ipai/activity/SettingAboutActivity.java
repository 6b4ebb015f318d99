/*
 * Shows the about layout and finishes itself when the back icon is tapped; as a BasicActivity it
 * stays on ActivityStack while it is alive.
 */
package com.syrovan.ipai.activity;

import android.os.Bundle;
import android.view.View;

import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;

public class SettingAboutActivity extends BasicActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_about);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
