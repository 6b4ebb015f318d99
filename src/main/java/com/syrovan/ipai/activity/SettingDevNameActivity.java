/*
 * Screen for editing the device name. The field starts with the saved name; on commit the trimmed
 * input is checked locally and, if it passes, a progress dialog is shown and DevNameCheckTask
 * renames on a new thread, with DevNameResultTask reporting the outcome.
 */
package com.syrovan.ipai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingDevNameActivity extends BasicActivity implements View.OnClickListener 
{
	EditText devNameInput;

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.iv_back://退出
				finish();
				break;
			case R.id.iv_delete://清除
				devNameInput.setText(null);
				break;
			case R.id.iv_commit:
				String devName = devNameInput.getText().toString().trim();
				// Length is counted after trim, so outer spaces do not count; 3 to 50 characters
				// pass.
				if(devName.length() < 3 || devName.length() > 50)
				{
					Toast.makeText(this, R.string.devname_tip, Toast.LENGTH_LONG).show();
				}
				else 
				{
					// An unchanged name is rejected without any server call.
					if(Prefs.getString("DEV_NAME", "").equals(devName))
					{
						Toast.makeText(this, "你并未修改设备名", Toast.LENGTH_LONG).show();
						return;
					}
					// Trim already removed outer spaces, so this catches spaces inside the name.
					if(devName.contains(" "))
					{
						Toast.makeText(this, "不能包含除下划线外的任何特殊字符", Toast.LENGTH_SHORT).show();
						return;
					}
					// Any single listed ASCII or full-width punctuation mark fails the check;
					// letters, digits and underscores are not in the class.
					String reg = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
					Pattern p = Pattern.compile(reg);
					Matcher m = p.matcher(devName);
					if(m.find())
					{
						Toast.makeText(this, "不能包含除下划线外的任何特殊字符", Toast.LENGTH_SHORT).show();
						return;
					}
					showProgressDialog();
					new Thread(new DevNameCheckTask(this, devName)).start();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_dev_name);

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_commit).setOnClickListener(this);
		findViewById(R.id.iv_delete).setOnClickListener(this);

		devNameInput = (EditText)findViewById(R.id.et_devname);
		devNameInput.setText(Prefs.getString("DEV_NAME"));
		// Puts the cursor after the prefilled name.
		devNameInput.setSelection(devNameInput.getText().toString().length());
	}
}
