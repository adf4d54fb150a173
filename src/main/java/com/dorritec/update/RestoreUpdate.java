/*
 * Sends a dongle that is already in its console straight into firmware download, without the stop
 * and reconnect steps NormalUpdate performs. startUpdate starts inConsole, which sends escape plus
 * HEXDWL every 200 ms. The receiver reads received data and sets readyForUpdate on a reply
 * containing HEX. On its next tick the loop then opens UpdateRunning and finishes this activity.
 * Connection and progress broadcasts pass the filter, but the receiver acts only on received data.
 */
package com.dorritec.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.dorritec.update.service.BluetoothService;

import java.util.TimerTask;

public class RestoreUpdate extends ActionBarActivity {

	protected static final String TAG = null;

	private Handler mHandler;

	private DorriTecUpdate dorriTecUpdate;
	private BluetoothService myBtService;



	public boolean in_console;
	public boolean readyForUpdate;

	public static final int CONNECT_TO_DORRITEC = 0;
	public static final int CHECK_MODUS = 10;
	public static final int CHECK_VERSION = 20;
	public static final int STOP_DORRITEC = 30;
	public static final int DISCONNECT_DORRITEC = 40;
	public static final int RECONNECT_DORRITEC_IN_UPDATE_MODE = 50;
	public static final int CAN_START_UPDATE = 60;
	
	public int status;



	/**
	 * Guards startUpdate; it is set once and not reset in this class, so the download loop can
	 * start only once per activity.
	 */
	protected boolean updateRunning;

	private MyBroadcastReceiver myBroadcastreceiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);

		dorriTecUpdate = (DorriTecUpdate) getApplication();
		myBtService = dorriTecUpdate.getBluetoothService();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothService.ACTION);
		filter.addAction(BluetoothService.UPDATE_PROGRESS);
		filter.addAction(BluetoothService.RECEIVED_DATA);
		filter.addAction(BluetoothService.UPDATE_COMPLETE);

		myBroadcastreceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				myBroadcastreceiver, filter);

		TextView old = (TextView) findViewById(R.id.hls_version);
		if (dorriTecUpdate.getFirmwareVersion() != null)
			old.setText(dorriTecUpdate.getFirmwareVersion());
		else
			old.setText(getString(R.string.old_version_error));

		TextView ne = (TextView) findViewById(R.id.new_version);
		ne.setText(R.string.curr_version);
		mHandler = new Handler();

	}

	public void startUpdate(View view) {
		// The button stays on screen: a second tap must not start a second loop.
		if (updateRunning) {
			return;
		}
		updateRunning = true;
		status = 99;
		inConsole();



	}

	/**
	 * The View parameter gives this method the form Android requires of a layout onClick handler.
	 */
	public void finish(View view) {
		finish();
	}

	/**
	 * Disconnects the service shared through the application before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		status = 99;
		myBtService.disconnect();
		super.onBackPressed();

	}

	/**
	 * Pairs with the registration in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myBroadcastreceiver);
	}
	

	

	


	/**
	 * Same loop as in NormalUpdate at half the rate: every 200 ms it sends escape then HEXDWL
	 * until readyForUpdate is set. The final tick starts UpdateRunning and does not repost.
	 */
	protected void inConsole() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				if (readyForUpdate == false) {
					writeWithout("\u001b");
					write("HEXDWL");
					mHandler.postDelayed(this, 200);
				} else {
					Intent intent = new Intent(RestoreUpdate.this,
							UpdateRunning.class);
					startActivity(intent);
					finish();
				}
			}

		};
		mHandler.post(task);

	}


	


	private synchronized void write(String msg) {
		myBtService.write(msg);
	}

	private synchronized void writeWithout(String msg) {

		myBtService.writeWithOut(msg);
	}


	


	

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent
					.getAction()
					.equals(BluetoothService.RECEIVED_DATA)) {

				String msg = intent.getStringExtra("MESSAGE");


				// Any reply containing HEX, even mixed with other text, ends the inConsole loop on
				// its next tick.
				if (msg.contains("HEX")) {
					readyForUpdate = true;
				}
				if (msg.contains(">") || msg.contains("n")
						|| msg.contains("FRIEND")) {
					in_console = true;
				}

			}

		}
	}

	
}
