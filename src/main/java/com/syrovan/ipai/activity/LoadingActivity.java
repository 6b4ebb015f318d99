/*
 * Shows the loading layout, then after two seconds runs LoadingToLoginTask with this activity on
 * the main thread.
 */
package com.syrovan.ipai.activity;

import android.os.Bundle;
import android.os.Handler;

import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;

public class LoadingActivity extends BasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		new Handler(getMainLooper()).postDelayed(new LoadingToLoginTask(this), 2000);
	}

}
