/*
 * Runs the live video send screen. onResume builds a MediaEngine Config from Prefs, picking and
 * saving a camera size when none is stored, shows the local preview and starts the call; onPause
 * stops the call and drops the engine. A Handler bound to this activity drives two loops through
 * handleMessage: message 0 rebuilds the OSD text from bitrate, clock and cached location, and
 * message 1 refreshes the elapsed-time label every second once started. Network state changes from
 * the engine reach the same handler through ConnectStateUpdater, and both the back key and the
 * back icon ask for confirmation first.
 */
package com.syrovan.ipai.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hm.wokan.media.Config;
import com.hm.wokan.media.MediaEngine;
import com.hm.wokan.media.OnNetworkChangeCallback;
import com.hm.wokan.media.VideoCapture;
import com.syrovan.ipai.ActivityStack;
import com.syrovan.ipai.BasicActivity;
import com.syrovan.ipai.R;
import com.syrovan.ipai.location.LocationService;
import com.syrovan.ipai.util.DateUtils;
import com.syrovan.ipai.util.Prefs;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BasicActivity implements Handler.Callback, View.OnClickListener, OnNetworkChangeCallback {

	Handler handler;
	RelativeLayout videoLayout;
	TextView stateView;
	protected long callStartTime;
	public MediaEngine engine;
	private String serial;
	private TextView osdView;
	private TextView timeView;
	private OrientationEventListener orientationListener;
	/**
	 * A value of -1 means no rotation is known; onResume resets it before feeding the listener,
	 * and the value is copied into Config.displayRotation.
	 */
	int displayRotation = -1;
	View loadingView;

	final void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("你确定要退出吗?").setCancelable(true).setPositiveButton("确定", new FinishDialogClickListener(this))
				.setNegativeButton("取消", new CancelDialogClickListener(this));
		builder.create().show();
	}

	final void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// osd
		case 0:
			if (engine != null) {
				DecimalFormat df = new DecimalFormat("#.000");
				engine.getConfig().osd = engine.getStatistic().getVideoSendBitrate()
						+ engine.getStatistic().getAudioSendBitrate()
						+ "kbps\r\n"
						+ DateUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
						+ "\r\n"
						+ LocationService.getInstance().getCache().getAddress()
						+ "("
						+ df.format(LocationService.getInstance().getCache().getLongitude())
						+ ","
						+ df.format(LocationService.getInstance().getCache().getLatitude())
						+ ")";
				osdView.setText(engine.getConfig().osd);
			}
			// Re-queues message 0 with no delay, so the OSD keeps refreshing until onPause removes
			// pending 0 messages.
			handler.sendEmptyMessage(0);
			break;
		// time
		case 1:
			// The elapsed time is turned into a time of day by adding today's local midnight. For
			// example, 65 seconds after callStartTime gives midnight plus 65 s, which the HH:mm:ss
			// pattern shows as 00:01:05; durations of 24 hours or more wrap back to 00.
			long liveTime;
			if (callStartTime == 0) {
				liveTime = 0;
			} else {
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Resetting to the epoch first zeroes the millisecond field, which the
				// six-argument set() leaves unchanged.
				calendar.setTimeInMillis(0);
				calendar.set(year, month, day, 0, 0, 0);
				liveTime = System.currentTimeMillis() - callStartTime + calendar.getTimeInMillis();
			}
			timeView.setText(liveTime == 0 ? "00:00:00" : DateUtils.formatTime(liveTime, "HH:mm:ss"));
			handler.sendEmptyMessageDelayed(1, 1000);
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			showExitDialog();
			break;
		case R.id.tv_setting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityStack.finishAll();
		super.onCreate(savedInstanceState);
		// Keeps the screen awake for as long as this window shows the stream.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		findViewById(R.id.tv_setting).setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		osdView = (TextView) findViewById(R.id.tv_osd);
		timeView = (TextView) findViewById(R.id.tv_time);
		stateView = (TextView) findViewById(R.id.tv_state);
		videoLayout = (RelativeLayout) findViewById(R.id.rl_video);
		loadingView = findViewById(R.id.ll_loading);
		loadingView.setVisibility(View.GONE);
		// The serial is read once here; if it is empty, onResume finishes the activity before
		// creating any engine.
		serial = Prefs.getString("SN", null);
		orientationListener = new MainOrientationListener(this, this);
		handler = new Handler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Finishing this screen ends the whole process, so nothing started here keeps running
		// afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onNetworkChange(int state) {
		// Hands the state value to the handler created on the main thread in onCreate, so the view
		// update runs there.
		handler.post(new ConnectStateUpdater(this, state));
	}

	@Override
	public void onPause() {
		orientationListener.disable();
		if (engine != null) {
			// Removing pending message 0 stops the OSD loop before the engine is dropped; message
			// 1 is left running.
			handler.removeMessages(0);
			engine.stopCall();
			engine = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		String name = Prefs.getString("DEV_NAME", null);
		((TextView) findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(name) ? "视频区" : name);

		orientationListener.enable();
		// Screen rotation maps to the opposite sensor angle, so ROTATION_90 is fed as 270 and
		// ROTATION_270 as 90.
		displayRotation = -1;
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenRotation = display.getRotation();
		if (screenRotation == Surface.ROTATION_0) {
			orientationListener.onOrientationChanged(0);
		} else if (screenRotation == Surface.ROTATION_90) {
			orientationListener.onOrientationChanged(270);
		} else if (screenRotation == Surface.ROTATION_180) {
			orientationListener.onOrientationChanged(180);
		} else if (screenRotation == Surface.ROTATION_270) {
			orientationListener.onOrientationChanged(90);
		}

		// Stops any engine still held, so only one call is active at a time.
		if (engine != null) {
			engine.stopCall();
			engine = null;
		}
		
		if (TextUtils.isEmpty(serial)) {
			finish();
			return;
		}

		// config
		Config config = new Config();
		config.debug = false;
		config.showFrontCamera = false;
		config.forceUnuseMediacodec = false;
		config.needAudioProcess = false;
		config.videoIntervalIframe = 60;
		config.videoWidth = Prefs.getInt("width", 0);
		config.videoHeight = Prefs.getInt("height", 0);
		config.osd = "";

		// With no saved size, this picks the smallest supported size whose height is 240, 480 or
		// 720; 1080 can never pass the strict less-than test. For example, heights 1080, 720 and
		// 480 give 480 with its width. If nothing matches, width 0 and height 1080 are saved.
		if (config.videoWidth == 0 || config.videoHeight == 0) {
			List<Camera.Size> sizes = VideoCapture.getSupportedPictureSizes();
			// pick the smallest supported standard height below 1080
			int minHeight = 1080;
			int width = 0;
			for (int i = 0; i < sizes.size(); i++) {
				Camera.Size size = sizes.get(i);
				if ((size.height == 240 || size.height == 480 || size.height == 720 || size.height == 1080)
						&& size.height < minHeight) {
					minHeight = size.height;
					width = size.width;
				}
			}

			Prefs.putInt("width", width);
			Prefs.putInt("height", minHeight);
			// Reads back the values just stored, with the picked ones as defaults.
			config.videoWidth = Prefs.getInt("width", width);
			config.videoHeight = Prefs.getInt("height", minHeight);
		}

		// Sets the base bitrate from the height, then raises it by half: 480 gives 250*1024 =
		// 256000, then 384000. Heights outside the four cases skip the switch.
		switch (config.videoHeight) {
		case 240:
			config.videoBitrate = 120 * 1024;
			break;
		case 480:
			config.videoBitrate = 250 * 1024;
			break;
		case 720:
			config.videoBitrate = 500 * 1024;
			break;
		case 1080:
			config.videoBitrate = 1024 * 1024;
			break;
		}
		config.videoBitrate *= 1.5;
		config.displayRotation = this.displayRotation;

		engine = new MediaEngine(this, config);
		engine.regOnNetworkChangeCb(this);
		engine.addMember(MediaEngine.ChannelType.CHANNEL_SEND.type, getString(R.string.signin), (short) 80, serial, "guest", "", false, false);
		// Replaces any earlier preview with the new engine's local view before the call starts.
		videoLayout.removeAllViews();
		videoLayout.addView(engine.getLocalView(this));
		videoLayout.requestLayout();
		engine.startCall();
		// Starts the OSD loop. The OSD label stays hidden and the loading overlay stays shown
		// until hideLoading is called.
		handler.sendEmptyMessage(0);
		osdView.setVisibility(View.GONE);
		showLoading();
	}
}
