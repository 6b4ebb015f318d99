/*
 * Runnable that updates the main screen for a connection state: state 0 hides the loading
 * indicator and shows the live status text, while any other value shows loading and the connecting
 * text.
 */
package com.syrovan.ipai.activity;

final class ConnectStateUpdater implements Runnable
{	
	final MainActivity activity;
	final int state;
	
	ConnectStateUpdater(MainActivity activity, int state)
	{
		this.activity = activity;
		this.state = state;
	}

	public final void run() 
	{
		if (state == 0) 
		{
			activity.hideLoading();
			// The start time is set only while it is still zero, so a later reconnect keeps the
			// first start time and message 1 is sent just once.
			if (activity.callStartTime == 0L) 
			{
				activity.callStartTime = System.currentTimeMillis();
				activity.handler.sendEmptyMessage(1);
			}
			activity.stateView.setText("连接成功,正在直播...");
		} 
		else 
		{
			activity.showLoading();
			activity.stateView.setText("正在连接中...");
		}
	}
}
