/*
 * Turns raw sensor angles into one of four rotations and passes each change to the activity and,
 * when present, its engine.
 */
package com.syrovan.ipai.activity;

import android.content.Context;
import android.view.OrientationEventListener;

final class MainOrientationListener extends OrientationEventListener 
{
	final MainActivity activity;
	
	MainOrientationListener(MainActivity activity, Context context)
	{
		super(context);
		this.activity = activity;
	}

	@Override
	public void onOrientationChanged(int orientation) 
	{
		// A device lying flat gives no orientation, and the last rotation stays.
		if (orientation == ORIENTATION_UNKNOWN)
		{
			return;
		}
		//将接收的方向信息转化成0、90\180\270这四个值
		orientation = (int) (Math.round(orientation/90.0) * 90) % 360;
		// For example, 314 rounds to 270, and 350 rounds to 360, which % 360 maps to 0; the engine
		// is told only when this value differs from the stored one.
		if (orientation != activity.displayRotation) 
		{
			activity.displayRotation = orientation;
			
			if(activity.engine != null) 
			{
				activity.engine.postSetOrientation(activity.displayRotation);
			}
		}
	}
}
