/*
 * Lists the camera's supported sizes with heights 240, 480, 720 or 1080 and preselects the one
 * matching the saved width and height, which default to 320x240; ResolutionListAdapter shows the
 * list and saves new choices.
 */
package com.syrovan.ipai.activity;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.hm.wokan.media.VideoCapture;
import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class SettingResolutionActivity extends BasicActivity implements View.OnClickListener 
{
	ListView resolutionList;
	private ResolutionListAdapter resolutionAdapter;
	
	/**
	 * Filtered sizes, in the order VideoCapture returns them; the adapter reads this list and
	 * selectedIndex directly.
	 */
	List<Camera.Size> resolutionSizes = new ArrayList<Camera.Size>();
	int selectedIndex = 0;

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.iv_back://退出
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_resolution);
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		
		List<Camera.Size> sizes = VideoCapture.getSupportedPictureSizes();
		for(int i=0; i<sizes.size(); i++)
		{
			Camera.Size size = sizes.get(i);
			if(size.height == 240 || size.height == 480
					|| size.height == 720 || size.height == 1080)
			{
				if(size.height == Prefs.getInt("height", 240)
						&& size.width == Prefs.getInt("width", 320))
				{
					// The index is taken before the add, so it is this size's position in the
					// filtered list; if no size matches, it stays 0, the first kept size.
					selectedIndex = resolutionSizes.size();
				}
				resolutionSizes.add(size);
			}
		}
		resolutionList = (ListView)findViewById(R.id.lv_push_sound);
		resolutionAdapter = new ResolutionListAdapter(this);
		resolutionList.setOnItemClickListener(resolutionAdapter);
		resolutionList.setAdapter(resolutionAdapter);
	}
}
