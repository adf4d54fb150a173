/*
 * Shows a firmware update in progress: creating it starts the transfer through the application's
 * BluetoothService and registers for the service's local progress and completion broadcasts. Each
 * progress broadcast updates a percentage bar and a smoothed estimate of seconds left, measured
 * from when the screen was created. On completion it shows the finish layout and sends the device
 * a timed restart sequence through the main-thread Handler, and updateRunning decides whether Back
 * asks before disconnecting.
 */
package com.dorritec.update;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorritec.update.service.BluetoothService;

import java.util.TimerTask;

public class UpdateRunning extends ActionBarActivity {

	private TextView restTime;
	private BluetoothService myBtService;
	private long startTime;
	/**
	 * Smoothed remaining-time estimate in seconds; 0 means none yet, so the next raw value is
	 * taken as is.
	 */
	private int oldDuration;
	private ProgressBar progressBar;
	private TextView percentage;
	private DorriTecUpdate dorriTecUpdate;
	private MyBroadcastReceiver myBroadcastreceiver;
	public boolean updateRunning;
	private Handler mHandler = null;
	private int counter;

	/**
	 * startet das Update & setzt UI Elemente
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_running);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);

		dorriTecUpdate = (DorriTecUpdate) getApplication();
		myBtService = dorriTecUpdate.getBluetoothService();

		startTime = System.currentTimeMillis();
		restTime = (TextView) findViewById(R.id.restTime);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		percentage = (TextView) findViewById(R.id.percentage);
		myBtService.startUpdate();

		// Made on the main thread, so the restart steps posted to it run there, one at a time.
		mHandler = new Handler();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothService.UPDATE_PROGRESS);
		filter.addAction(BluetoothService.UPDATE_COMPLETE);

		myBroadcastreceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				myBroadcastreceiver, filter);

		updateRunning = true;
	}

	@Override
	public void onBackPressed() {
		// While the update runs, Back only opens a dialog: one button disconnects and closes the
		// screen, the other just dismisses it.
		if (updateRunning) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.update_running)
					.setMessage(R.string.cancel_update_info)
					.setNegativeButton(R.string.cancel_update,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									myBtService.disconnect();
									UpdateRunning.this.finish();
								}

							}
							)
					.setPositiveButton(R.string.continue_update,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// do nothing
								}
							}).create().show();
		} else {
			myBtService.disconnect();
			super.onBackPressed();
		}
	}

	/**
	 * beendet die Activity (Klick-Handler aus dem Layout)
	 * 
	 * @param view
	 *            angeklickte View
	 */
	public void finish(View view) {
		super.finish();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Follows onCreate, whose call already left a task in the service, so this does nothing
		// then; once updateComplete has cleared the task it starts a new transfer.
		myBtService.startUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				myBroadcastreceiver);
	}

	/**
	 * setzt progrssbar und berrechnet die restzeit bis die fertig ist
	 * 
	 * @param actLine
	 *            aktuelle zeile
	 * @param lines
	 *            zeilen insgesamt
	 */
	public void setProgress(int actLine, int lines) {
		double actDuration = (System.currentTimeMillis() - startTime) / 1000;

		double actLineD = actLine;
		double linesD = lines;
		int restDuration = (int) (actDuration / (actLineD / linesD) - actDuration);

		if (oldDuration != 0) {
			// Five parts old to one part new: 80 and 70 give (400 + 70) / 6 = 78 after integer
			// division.
			oldDuration = (oldDuration * 5 + restDuration) / 6;
		} else {
			oldDuration = restDuration;
		}
		String restTimeString = String.valueOf(oldDuration)
				+ " "
				+ (oldDuration == 1 ? getString(R.string.second)
						: getString(R.string.seconds));
		restTime.setText(getString(R.string.approx) + " " + restTimeString
				+ " " + getString(R.string.remain));

		int percent = getPercentage(lines, actLine);
		progressBar.setProgress(percent);
		percentage.setText(percent + " %");
	}

	/**
	 * berechnet das prozentuale verhalten (0-100)
	 * 
	 * @param lines
	 *            zeilen insgesamt
	 * @param actLine
	 *            aktuelle zeile
	 * @return prozentuale verhalten (0-100)
	 */
	public int getPercentage(int lines, int actLine) {
		return (int) (((double) actLine / lines) * 100);
	}

	/**
	 * sendet eine bestimmte nachricht an dorriTec
	 * 
	 * @param msg
	 *            nachricht an dorriTec
	 */
	private synchronized void write(String msg) {
		myBtService.write(msg);
	}

	/**
	 * routine zu neustart von dorriTec
	 */
	public void restartDorriTec() {
		counter = 0;

		// Used only as a Runnable that re-posts itself every 250 ms: it sends three escape bytes
		// without a line end, then six AUS lines, and stops once counter has reached 8.
		TimerTask t = new TimerTask() {
			/**
			 * sendet 3 *escapes* und danach mehrmals *AUS*
			 */
			@Override
			public void run() {
				if (counter < 3) {
					counter++;
					writeWithout("\u001B");
					mHandler.postDelayed(this, 250);
				} else {
					write("AUS");
					if (counter < 8) {
						counter++;
						mHandler.postDelayed(this, 250);
					}
				}
			}
		};
		mHandler.postDelayed(t, 250);
	}

	private synchronized void writeWithout(String msg) {
		myBtService.writeWithOut(msg);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		/**
		 * aktualisiert die progressbar bei fortschritt und zeigt nach
		 * abschluss des updates den fertig-bildschirm
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are checked separately; missing extras default to 0.
			if (intent.getAction().equals(BluetoothService.UPDATE_PROGRESS)) {
				int actLine = intent.getIntExtra(BluetoothService.ACT_LINE, 0);
				int lines = intent.getIntExtra(BluetoothService.LINES, 0);

				setProgress(actLine, lines);
			}
			if (intent.getAction().equals(BluetoothService.UPDATE_COMPLETE)) {
				setContentView(R.layout.finish);
				TextView finishTextView = (TextView) findViewById(R.id.finish);
				finishTextView.setText(String.format(
						getString(R.string.finish_),
						getString(R.string.curr_version)));
				restartDorriTec();
				// From here Back disconnects and leaves without asking.
				updateRunning = false;
			}
		}
	}

}
