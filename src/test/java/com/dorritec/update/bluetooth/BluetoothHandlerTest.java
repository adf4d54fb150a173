/*
 * Feeds two messages to BluetoothHandler by calling handleMessage directly, without a looper, and
 * checks that the text reaches the ResultReceiver under "msg", that the state is stored, and that
 * the queue gives the text once.
 */
package com.dorritec.update.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {

	@Test
	public void messageReachesTheReceiverAndTheQueue() {
		final Bundle[] got = new Bundle[1];
		BluetoothHandler handler = new BluetoothHandler(null);
		handler.setResultReceiver(new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				got[0] = resultData;
			}
		});

		handler.handleMessage(Message.obtain(handler, BluetoothHandler.MESSAGE, "A-01-00|OFF|E"));
		handler.handleMessage(Message.obtain(handler, BluetoothHandler.CONNECTION_STATE,
				BluetoothHandler.STATE_CONNECTED));

		assertEquals("A-01-00|OFF|E", got[0].getString("msg"));
		assertEquals(BluetoothHandler.STATE_CONNECTED, handler.state);
		// lastMessage takes the message off the queue: afterwards the queue is empty and a second
		// call returns null.
		assertEquals("A-01-00|OFF|E", handler.lastMessage());
		assertFalse(handler.hasMessages());
		assertNull(handler.lastMessage());
	}
}
