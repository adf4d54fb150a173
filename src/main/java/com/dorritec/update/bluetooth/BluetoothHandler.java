/*
 * Dispatches messages by their what code on the Handler's thread: toasts are shown, text is
 * forwarded to an optional ResultReceiver and queued, and device name and connection state are
 * stored. Callers poll the queue oldest first.
 */
package com.dorritec.update.bluetooth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.dorritec.update.UpdateActivity;

import java.util.Vector;

public class BluetoothHandler extends Handler {

	public static final int DEVICE_NAME = 10;
	public static final int CONNECTION_STATE = 11;
	public static final int TOAST = 0;
	public static final int MESSAGE = 1;

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTING_ERROR = 4;

	public static String DEVICE_NAME_STRING = "";
	private UpdateActivity context;
	public Vector<String> messages;
	private ResultReceiver resultReceiver;

	/**
	 * Stays 9, matching no STATE_ constant, until the first CONNECTION_STATE message, whose obj is
	 * unboxed as an Integer.
	 */
	public int state = 9;

	public BluetoothHandler(UpdateActivity context) {
		this.context = context;
		messages = new Vector<String>();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		case TOAST:
			Toast.makeText(context, (CharSequence) msg.obj, Toast.LENGTH_SHORT)
					.show();
			Log.d("Handler", "TOAST");
			break;
		case MESSAGE:
			String message = (String) msg.obj;
			if (resultReceiver != null) {
				Bundle b = new Bundle();
				b.putString("msg", message);
				// Result code 0 with the text under key msg; the text is queued whether or not a
				// receiver is set.
				resultReceiver.send(0, b);
			}

			messages.add(message);
			break;
		case DEVICE_NAME:
			Log.d("Handler", "Device Name");
			DEVICE_NAME_STRING = (String) msg.obj;

			break;
		case CONNECTION_STATE:
			try {
				state = (Integer) msg.obj;
				Log.d("Handler", "STATE Changed: " + state);
			} catch (NumberFormatException e) {

			}

			break;
		}

	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	public String lastMessage() {
		// Removes and returns the oldest queued message, or null when empty.
		return (!messages.isEmpty()) ? messages.remove(0) : null;
	}

	public void deleteMessages() {
		// Replaces rather than clears the Vector, so a caller holding the old public reference
		// keeps its contents.
		messages = new Vector<String>();
	}

	public ResultReceiver getResultReceiver() {
		return resultReceiver;
	}

	public void setResultReceiver(ResultReceiver resultReceiver) {
		this.resultReceiver = resultReceiver;
	}

}
