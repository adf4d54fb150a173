/*
 * Owns one RFCOMM link to the device held by the application object and routes what it reads.
 * connect starts a ConnectThread that opens a socket for MY_UUID and, on success, calls connected,
 * which starts a ConnectedThread reading and writing through that socket. While a
 * TransferFirmwareTask exists, received data goes to it along with periodic UPDATE_PROGRESS
 * broadcasts; otherwise it goes out as a RECEIVED_DATA broadcast. mSocket, mConnectedThread,
 * transferFirmwareTask and tryingToConnect are shared between callers and these worker threads.
 */
package com.dorritec.update.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorritec.update.DorriTecUpdate;
import com.dorritec.update.TransferFirmwareTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {

	private final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	public final static String TAG = "BluetoothService";
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Replaced on each connect attempt; a ConnectedThread takes its streams from whichever socket
	 * is current when it is built.
	 */
	private BluetoothSocket mSocket;
	private ConnectedThread mConnectedThread;
	private DorriTecUpdate dorriTecUpdate;
	private TransferFirmwareTask transferFirmwareTask;
	/**
	 * Set by connect and cleared when socket creation or connecting fails and at the end of
	 * ConnectThread.run; it gates both the connect call and connected.
	 */
	public boolean tryingToConnect;
	public int UPDATE_STATE;

	public static final int CONNECT_TO_DORRITEC = 0;
	public static final int CHECK_MODUS = 10;
	public static final int CHECK_VERSION = 20;
	public static final int STOP_DORRITEC = 30;
	public static final int DISCONNECT_DORRITEC = 40;
	public static final int RECONNECT_DORRITEC_IN_UPDATE_MODE = 50;
	public static final int CAN_START_UPDATE = 60;

	public static final String ACTION = "com.dorritec.update.DATA_RECEIVED";
	public static final String RECEIVED_DATA = "com.dorritec.update.DATA_RECEIVED_CONTENT";
	public static final String UPDATE_PROGRESS = "com.dorritec.update.UPDATE_PROGRESS";
	public static final String ACT_LINE = "act_line";
	public static final String LINES = "lines";
	public static final String UPDATE_COMPLETE = "com.dorritec.update.UPDATE_COMPLETE";

	public BluetoothService(DorriTecUpdate dorriTecUpdate) {
		this.dorriTecUpdate = dorriTecUpdate;
	}

	/**
	 * Only one transfer task at a time; updateComplete or a new connection clears it so the next
	 * call starts a fresh one.
	 */
	public void startUpdate() {
		if (transferFirmwareTask == null) {
			transferFirmwareTask = new TransferFirmwareTask(this,
					dorriTecUpdate);
			transferFirmwareTask.start();
		}
	}

	/**
	 * versucht sich mit DorriTec zu verbinden
	 */
	public synchronized void connect() {
		BluetoothDevice device = dorriTecUpdate.getBluetoothDevice();
		if (dorriTecUpdate.isConnected()) {
			// send Broadcast
			Intent localIntent = new Intent(ACTION);
			LocalBroadcastManager.getInstance(dorriTecUpdate).sendBroadcast(
					localIntent);
		} else if (device != null) {
			// Without a paired DorriTec nothing is tried; the screens poll again.
			tryingToConnect = true;
			// Drops the old connection thread's reference without cancelling it, and a transfer
			// that was cancelled, whose task would otherwise take every reply on the new link.
			mConnectedThread = null;
			transferFirmwareTask = null;
			ConnectThread mConnectThread = new ConnectThread(device);
			mConnectThread.start();
		}
	}

	/**
	 * trennt verbindung zu DorriTec
	 */
	public synchronized void disconnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
		}
		mConnectedThread = null;
	}

	/**
	 * startet den Thread für die bestehende Verbindung zu DorriTec
	 */
	public synchronized void connected() {
		// Runs on the ConnectThread once the socket has connected; the new thread's constructor
		// marks the application as connected.
		mConnectedThread = new ConnectedThread();
		mConnectedThread.start();
	}

	/**
	 * um nachrichten an dorriTec zu senden
	 */
	public synchronized void write(String s) {
		if (mConnectedThread != null) {
			// Two separate writes in the platform default charset; with no connected thread the
			// message is dropped.
			mConnectedThread.write(s.getBytes());
			mConnectedThread.write("\n".getBytes());
		}
	}

	/**
	 * sendet nachricht an dorriTec ohne schlusszeichen
	 */
	public synchronized void writeWithOut(String string) {
		if (mConnectedThread != null) {
			mConnectedThread.write(string.getBytes());
		}
	}

	public class ConnectedThread extends Thread {
		private InputStream mInputStream;
		private OutputStream mOutputStream;
		private boolean listen;

		public ConnectedThread() {
			try {
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
			listen = true;
			dorriTecUpdate.setConnected(true);
		}

		@Override
		public void run() {
			super.run();
			// A reply longer than 1024 bytes or split by the device arrives as several chunks,
			// each decoded and passed on separately.
			byte[] buffer = new byte[1024];
			int bytes;
			String data;

			while (listen) {
				try {
					// Reads only when bytes are waiting, so read never blocks and listen is
					// rechecked on every pass.
					if (mInputStream.available() > 0) {
						bytes = mInputStream.read(buffer);
						data = new String(buffer, 0, bytes);

						if (transferFirmwareTask != null) {
							int lines = transferFirmwareTask.getLines();
							int actLine = transferFirmwareTask.getActLine();

							// Uses the task's actLine before this reply is handed over, and only
							// multiples of 5: with actLine 10 of 1000 it sends 10 and 1000, then
							// nothing until 15.
							if (actLine % 5 == 0) {
								Intent localIntent = new Intent(UPDATE_PROGRESS);
								localIntent.putExtra(LINES, lines);
								localIntent.putExtra(ACT_LINE, actLine);
								LocalBroadcastManager.getInstance(
										dorriTecUpdate).sendBroadcast(
										localIntent);
							}
							transferFirmwareTask.receiveAnswer(data);
						} else {
							Intent localIntent = new Intent(RECEIVED_DATA);
							localIntent.putExtra("MESSAGE", data);
							LocalBroadcastManager.getInstance(dorriTecUpdate)
									.sendBroadcast(localIntent);
						}
					}
				} catch (IOException e) {
					// Ends the loop, flags the link as dropped and closes its socket.
					cancel();
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				if (listen) {
					mOutputStream.write(buffer);
				}
			} catch (IOException e) {
				// A failed write ends the read loop, marks the link down and closes the socket.
				listen = false;
				dorriTecUpdate.setConnected(false);
				mConnectedThread.cancel();
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		public void cancel() {
			// Clearing listen stops run after its current pass and turns later writes into no-ops;
			// closing the socket makes pending I/O throw IOException.
			listen = false;
			dorriTecUpdate.setConnected(false);
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * verbinder
	 * 
	 */
	private class ConnectThread extends Thread {

		private BluetoothDevice mBluetoothDevice;

		public ConnectThread(BluetoothDevice mBluetoothDevice) {
			this.mBluetoothDevice = mBluetoothDevice;

			// Discovery is stopped before the socket is set up, since an ongoing scan slows
			// connection attempts.
			mBluetoothAdapter.cancelDiscovery();

			try {
				mSocket = mBluetoothDevice
						.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				tryingToConnect = false;
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		@Override
		public void run() {
			super.run();
			try {
				// Blocks until the link is up or fails; on failure the socket is closed and the
				// flag cleared, so connected is skipped.
				if (tryingToConnect)
					mSocket.connect();
			} catch (IOException e) {
				tryingToConnect = false;
				Log.e(TAG, e.getLocalizedMessage());
				try {
					mSocket.close();
				} catch (IOException e1) {
					Log.e(TAG, e1.getLocalizedMessage());
				}
			}
			if (tryingToConnect) {
				connected();
			}
			tryingToConnect = false;
		}

	}

	/**
	 * methode zum versenden einer Broadcast, wenn das updaten komplett ist
	 */
	public void updateComplete() {
		Intent localIntent = new Intent(UPDATE_COMPLETE);
		LocalBroadcastManager.getInstance(dorriTecUpdate).sendBroadcast(
				localIntent);
		// With the task cleared, later replies go out as RECEIVED_DATA and the next startUpdate
		// creates a new transfer.
		transferFirmwareTask = null;
	}
}
