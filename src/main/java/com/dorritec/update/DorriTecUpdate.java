package com.dorritec.update;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorritec.update.service.BluetoothService;

/**
 * The application: holds the one BluetoothService, the link state and the firmware version that
 * the dongle reported.
 */
public class DorriTecUpdate extends Application {

	private BluetoothService bluetoothService;
	private volatile boolean connected;
	private volatile String firmwareVersion;

	@Override
	public void onCreate() {
		super.onCreate();
		bluetoothService = new BluetoothService(this);
	}

	public BluetoothService getBluetoothService() {
		return bluetoothService;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Every screen moves on from BluetoothService.ACTION, so a change of the link state is
	 * broadcast.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BluetoothService.ACTION));
	}

	/**
	 * The paired DorriTec, or null when none is paired.
	 */
	public BluetoothDevice getBluetoothDevice() {
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter()
				.getBondedDevices()) {
			if (device.getName() != null && device.getName().startsWith("DorriTec")) {
				return device;
			}
		}
		return null;
	}
}
