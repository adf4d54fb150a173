/*
 * Walks the dongle from normal operation into its update console, then hands over to
 * UpdateRunning. The startUpdate button calls stopDorriTec, which resends the stop command every
 * 250 ms while connected. Connection broadcasts drive the next steps while status is
 * DISCONNECT_DORRITEC: a disconnect starts tryToConnect, and a reconnect advances status and
 * starts startConsole. startConsole sends escape every 100 ms until received data sets in_console.
 * inConsole then sends escape plus HEXDWL every 100 ms until a reply containing HEX sets
 * readyForUpdate. Every loop reposts itself on mHandler and reads flags that only the receiver
 * sets in this class.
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
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorritec.update.bluetooth.DorriTecMessageParser;
import com.dorritec.update.service.BluetoothService;

import java.util.TimerTask;

public class NormalUpdate extends ActionBarActivity {

	protected static final String TAG = null;

	private Handler mHandler;

	private DorriTecUpdate dorriTecUpdate;
	private BluetoothService myBtService;

	private TextView info;

	/**
	 * Set by the receiver on a reply containing '>', 'n' or 'FRIEND', and not cleared in this
	 * class; it ends the startConsole loop.
	 */
	public boolean in_console;
	/**
	 * Set by the receiver on a reply containing HEX; inConsole polls it before leaving for
	 * UpdateRunning.
	 */
	public boolean readyForUpdate;

	/**
	 * Status values step by ten. This class moves only between DISCONNECT_DORRITEC and
	 * RECONNECT_DORRITEC_IN_UPDATE_MODE, and the value 99 set on back press matches no case.
	 */
	public static final int CONNECT_TO_DORRITEC = 0;
	public static final int CHECK_MODUS = 10;
	public static final int CHECK_VERSION = 20;
	public static final int STOP_DORRITEC = 30;
	public static final int DISCONNECT_DORRITEC = 40;
	public static final int RECONNECT_DORRITEC_IN_UPDATE_MODE = 50;
	public static final int CAN_START_UPDATE = 60;
	
	public int status;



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

		// Shows the version that UpdateActivity stores from the dongle's answer; it is null when
		// no answer arrived within that screen's twelve tries.
		TextView old = (TextView) findViewById(R.id.hls_version);
		if (dorriTecUpdate.getFirmwareVersion() != null)
			old.setText(dorriTecUpdate.getFirmwareVersion());
		else
			old.setText(getString(R.string.old_version_error));

		TextView ne = (TextView) findViewById(R.id.new_version);
		ne.setText(R.string.curr_version);
		mHandler = new Handler();
		info = (TextView) findViewById(R.id.connecting);

	}

	public void startUpdate(View view) {
		setContentView(R.layout.activity_set_up_for_update);

		stopDorriTec();
		

	}

	/**
	 * Status must be DISCONNECT_DORRITEC before the dongle drops, because the receiver reacts to
	 * connection broadcasts only in that state. The task stops reposting once isConnected is
	 * false, so if the dongle is already disconnected nothing is sent and progress waits for the
	 * next connection broadcast.
	 */
	private void stopDorriTec() {
		setContentView(R.layout.activity_set_up_for_update);

		info = (TextView) findViewById(R.id.connecting);
		info.setText(R.string.start_dongle_in_updatemode);
		status = DISCONNECT_DORRITEC;
		// keep sending the stop command until the dongle disconnects
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, " stopDorriTec()");

				if (dorriTecUpdate.isConnected()) {
					write("I-01-02|1|E");
					mHandler.postDelayed(this, 250);
				}
			}
		};
		mHandler.postDelayed(task, 250);
	}

	/**
	 * Retries every 400 ms until connected, calling connect only when the service is not already
	 * attempting one. The loop ends without notice once connected, and the receiver's ACTION
	 * handling takes over.
	 */
	private void tryToConnect() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, " tryToConnect()");
				if (!dorriTecUpdate.isConnected()) {
					if (!myBtService.tryingToConnect) {
						myBtService.connect();
					}
					mHandler.postDelayed(this, 400);
				}
			}
		};
		mHandler.postDelayed(task, 400);

	}

	

	/**
	 * The first tick runs at once through post; replies arrive only through the receiver, which
	 * must set in_console for the loop to move on to inConsole.
	 */
	private void startConsole() {
		info.setText(R.string.connecting_to_dorritec);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, " startConsole()");
				if (in_console == false) {
					writeWithout("\u001b");
					mHandler.postDelayed(this, 100);
				} else {
					inConsole();
				}

			}
		};
		mHandler.post(task);

	}

	/**
	 * Escape goes out before each HEXDWL on every 100 ms tick. Once readyForUpdate is set, the
	 * task starts UpdateRunning and finishes without reposting, which ends the loop.
	 */
	protected void inConsole() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				if (readyForUpdate == false) {
					writeWithout("\u001b");
					write("HEXDWL");
					mHandler.postDelayed(this, 100);
				} else {
					Intent intent = new Intent(NormalUpdate.this,
							UpdateRunning.class);
					startActivity(intent);
					finish();
				}
			}

		};
		mHandler.post(task);

	}

	


	/**
	 * Both writers synchronize on the activity; the callers in this class run as tasks on
	 * mHandler.
	 */
	private synchronized void write(String msg) {
		myBtService.write(msg);
	}

	private synchronized void writeWithout(String msg) {

		myBtService.writeWithOut(msg);
	}


	


	@Override
	public void onBackPressed() {

		status = 99;
		// Ends the stop, connect, console and HEXDWL loops, which would go on after the screen.
		mHandler.removeCallbacksAndMessages(null);
		myBtService.disconnect();

		super.onBackPressed();

	}

	/**
	 * Unregisters the receiver added in onCreate so broadcasts stop reaching the destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myBroadcastreceiver);
	}

	/**
	 * Handles connection broadcasts and received data; each ACTION broadcast rereads isConnected
	 * rather than reading state from the intent.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		private static final String TAG = "MyBroadcastReceiver";
		DorriTecMessageParser blueMessageParser = new DorriTecMessageParser();

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(BluetoothService.ACTION)) {

				boolean connected = dorriTecUpdate.isConnected();

				if (connected) {
					switch (status) {

					// Advancing status here makes later connection broadcasts fall through both
					// switches, so startConsole starts only once.
					case DISCONNECT_DORRITEC:
						status = RECONNECT_DORRITEC_IN_UPDATE_MODE;
						startConsole();
						break;

					}
				} else {
					switch (status) {

					// A disconnect while waiting for the dongle to stop starts the reconnect loop.
					case DISCONNECT_DORRITEC:
						tryToConnect();
						break;

					}
				}
			}
			if (intent.getAction()
					.equals(BluetoothService.RECEIVED_DATA)) {

				String msg = intent.getStringExtra("MESSAGE");
				blueMessageParser.parse(msg);
				Log.d(TAG, "reveive:" + msg);

				// Both checks run on every reply, so one reply can set both flags; for example
				// 'HEX>' sets readyForUpdate and in_console.
				if (msg.contains("HEX")) {
					readyForUpdate = true;
				}
				// 'n' matches any lowercase n anywhere in the reply, so a reply such as 'done'
				// also counts.
				if (msg.contains(">") || msg.contains("n")
						|| msg.contains("FRIEND")) {
					in_console = true;
				}

			}

		}
	}

	
}
