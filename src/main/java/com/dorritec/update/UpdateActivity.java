/*
 * Starts the update flow. It connects to the dongle, finds out whether the dongle is in its
 * console or running normally, and reads its firmware version before opening the next screen.
 * onCreate starts tryToConnect. The first connected ACTION broadcast moves status to CHECK_MODUS
 * and starts checkModus, which sends commands every 250 ms. The receiver decides the branch from
 * the replies: console markers set in_console and lead to RestoreUpdate, and a reply containing OF
 * or FF sets CHECK_VERSION and leads to askForFirmware. askForFirmware stores the version reported
 * under identifier 305, then opens NormalUpdate with or without a version.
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
import android.widget.TextView;

import com.dorritec.update.bluetooth.DorriTecMessage;
import com.dorritec.update.bluetooth.DorriTecMessageParser;
import com.dorritec.update.service.BluetoothService;

import java.util.TimerTask;

public class UpdateActivity extends ActionBarActivity {
	protected static final String TAG = "UpdateActivity";

	private DorriTecUpdate dorriTecUpdate;
	protected BluetoothService myBtService;

	private Handler mHandler;
	private TextView info;

	/**
	 * Set by the receiver when any reply contains '>', 'n' or 'FRIEND'; the checkModus loop checks
	 * it.
	 */
	protected boolean in_console;

	public static final int CONNECT_TO_DORRITEC = 0;
	public static final int CHECK_MODUS = 10;
	public static final int CHECK_VERSION = 20;
	public static final int STOP_DORRITEC = 30;
	public static final int DISCONNECT_DORRITEC = 40;
	public static final int RECONNECT_DORRITEC_IN_UPDATE_MODE = 50;
	public static final int CAN_START_UPDATE = 60;

	/**
	 * Starts at 0 (CONNECT_TO_DORRITEC), so the first DATA_RECEIVED event while connected starts
	 * checkModus.
	 */
	public int status;

	/**
	 * Retry counter for askForFirmware, reset when each step starts.
	 */
	protected int counter;

	private MyBroadcastReceiver myBroadcastreceiver;

	/**
	 * Holds the latest checkModus or askForFirmware task, which reposts itself through it.
	 * tryToConnect uses its own local task; onDestroy removes them all.
	 */
	private TimerTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_up_for_update);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);

		dorriTecUpdate = (DorriTecUpdate) getApplication();
		myBtService = dorriTecUpdate.getBluetoothService();

		mHandler = new Handler();
		info = (TextView) findViewById(R.id.connecting);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothService.ACTION);
		filter.addAction(BluetoothService.UPDATE_PROGRESS);
		filter.addAction(BluetoothService.RECEIVED_DATA);
		filter.addAction(BluetoothService.UPDATE_COMPLETE);

		myBroadcastreceiver = new MyBroadcastReceiver();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				myBroadcastreceiver, filter);

		// The receiver is registered before this call, so it is in place before the first attempt
		// runs 400 ms later.
		tryToConnect();

	}

	@Override
	public void onBackPressed() {
		// The shared service is disconnected after the activity has started finishing.
		super.onBackPressed();
		myBtService.disconnect();
	}

	/**
	 * Polls every 400 ms while disconnected and calls connect only when the service is not already
	 * trying. It is a local task, so the task field is not changed.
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
	 * While connected and undecided, each 250 ms tick sends I-01-00|0|E and then escape; a
	 * disconnected tick only waits. The loop stops reposting once in_console or CHECK_VERSION is
	 * seen and acts on that tick.
	 */
	private void checkModus() {
		counter = 0;
		info.setText(R.string.check_health);

		task = new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, " checkModus()");

				if (dorriTecUpdate.isConnected()) {
					if (in_console == false && status != CHECK_VERSION) {
						write("I-01-00|0|E");
						writeWithout("\u001b");
						mHandler.postDelayed(task, 250);
					} else {
						// A console-style reply hands the flow to RestoreUpdate.
						if (in_console == true) {
							Intent intent = new Intent(UpdateActivity.this,
									RestoreUpdate.class);
							startActivity(intent);
							finish();
						}
						if (status == CHECK_VERSION) {
							askForFirmware();
						}

					}
				} else {
					mHandler.postDelayed(task, 250);
				}
			}
		};
		mHandler.postDelayed(task, 250);
	}

	/**
	 * Sends I-03-05|000|E on each tick; the first tick runs after 400 ms and later ones every 250
	 * ms.
	 */
	private void askForFirmware() {
		counter = 0;
		info.setText(R.string.read_old_version);

		task = new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, " askForFirmware()");

				write("I-03-05|000|E");

				if (dorriTecUpdate.getFirmwareVersion() == null) {
					counter++;
					// After 12 sends with no version, about 400 + 11 × 250 = 3150 ms after the
					// call, NormalUpdate opens anyway and shows its missing-version text.
					if (counter < 12) {
						mHandler.postDelayed(task, 250);
					} else {
						startActivity(new Intent(UpdateActivity.this,
								NormalUpdate.class));
						finish();
					}
				} else {
					startActivity(new Intent(UpdateActivity.this,
							NormalUpdate.class));
					finish();
				}
			}
		};
		mHandler.postDelayed(task, 400);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending task, including the tryToConnect, checkModus and
		// askForFirmware loops, so none of them runs after destruction.
		mHandler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myBroadcastreceiver);
	}

	private synchronized void write(String msg) {
		myBtService.write(msg);
	}

	private synchronized void writeWithout(String msg) {

		myBtService.writeWithOut(msg);
	}

	/**
	 * Runs on the main thread like the handler tasks, so the next tick sees the flags and status
	 * set here.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		private static final String TAG = "MyBroadcastReceiver";
		DorriTecMessageParser blueMessageParser = new DorriTecMessageParser();

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Receive");

			if (intent.getAction().equals(BluetoothService.ACTION)) {

				boolean connected = dorriTecUpdate.isConnected();

				if (connected) {
					switch (status) {
					// Only the first connection moves status on from CONNECT_TO_DORRITEC, so
					// checkModus starts only once.
					case CONNECT_TO_DORRITEC:
						status = CHECK_MODUS;
						checkModus();
						break;
					}
				} else {
					switch (status) {
					// Losing the link while reading the version restarts the connect loop;
					// askForFirmware keeps ticking and sending in the meantime.
					case CHECK_VERSION:
						tryToConnect();
						break;
					}
				}
			}
			if (intent.getAction()
					.equals(BluetoothService.RECEIVED_DATA)) {

				String msg = intent.getStringExtra("MESSAGE");
				blueMessageParser.parse(msg);

				Log.d(TAG, "msg: " + msg);

				// Checked on every reply, in every state, before the status switch.
				if (msg.contains(">") || msg.contains("n")
						|| msg.contains("FRIEND")) {
					in_console = true;
				}

				switch (status) {

				case CHECK_MODUS:
					// Any reply containing OF or FF counts as normal mode; checkModus sees the new
					// status on its next tick.
					if (msg.contains("OF") || msg.contains("FF")) {
						status = CHECK_VERSION;
					}
					break;
				case CHECK_VERSION:
					// Only a requested value with identifier 305 is stored, with its first four
					// characters dropped, so the value needs at least four characters.
					DorriTecMessage hbm = blueMessageParser.getMessages();
					if (hbm != null) {
						if (hbm.isRequestedValue()) {
							if (hbm.getIdentifier() == 305) {
								Log.d(TAG, "reveive hbm" + hbm.toString());
								dorriTecUpdate.setFirmwareVersion(hbm
										.getValue().substring(4));
							}
						}
					}
					break;
				}

			}

		}
	}
}
