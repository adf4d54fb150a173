/*
 * Drives the app's screens under Robolectric through AndroidHost, whose ShadowDorriTecDongle
 * answers the app's RFCOMM requests, and checks the screen order, the shown versions, the link
 * state and what the dongle recorded. JUnit builds a new instance, and so a new host, for each
 * test; endProcess closes its screens and disconnects, so the link's polling thread does not run
 * on into the next test.
 */
package com.dorritec.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.TextView;

import com.dorritec.update.stubs.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The app from the launch to the finish screen, and Back on each screen, with the dongle's
 * stand-in on the other end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {

	/**
	 * The host pairs a device named "DorriTec 1", which getBluetoothDevice finds by its "DorriTec"
	 * prefix.
	 */
	private final AndroidHost host = new AndroidHost();
	private final DorriTecUpdate app = (DorriTecUpdate) RuntimeEnvironment.getApplication();

	@After
	public void endProcess() {
		host.close();
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	/**
	 * Ten seconds of app time is 400 steps of 25 ms.
	 */
	private void reach(Class<?> screen) {
		host.runUntil(screen.getSimpleName(), 10, () -> screen.isInstance(host.current()));
	}

	@Test
	public void launchWaitsForAPairedDongleAndShowsItsVersion() {
		host.dongle.version = "1.7";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = adapter.getBondedDevices();
		// With nothing bonded, getBluetoothDevice returns null, so the launch must wait on
		// UpdateActivity through 40 steps (one second of app time) and move on only once the
		// pairing is back.
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		host.launch();
		host.steps(40);
		assertTrue(host.current() instanceof UpdateActivity);
		shadowOf(adapter).setBondedDevices(paired);
		reach(NormalUpdate.class);
		assertEquals("1.7", text(R.id.hls_version));
		assertEquals(app.getString(R.string.curr_version), text(R.id.new_version));
	}

	@Test
	public void silentDongleShowsVersionErrorAndBackDisconnects() {
		// The version is left null, so the dongle never answers `I-03-05` and the screen shows
		// old_version_error.
		host.launch();
		reach(NormalUpdate.class);
		assertEquals(app.getString(R.string.old_version_error), text(R.id.hls_version));

		host.current().onBackPressed();
		assertFalse(app.isConnected());
		assertTrue(host.current().isFinishing());
	}

	@Test
	public void backEndsTheConnectLoops() {
		host.dongle.version = "1.7";
		host.launch();
		host.current().onBackPressed();
		host.steps(40);
		assertFalse(app.isConnected());

		host.launch();
		reach(NormalUpdate.class);
		((NormalUpdate) host.current()).startUpdate(null);
		// The start sends `I-01-02|1|E` (asserted in the transfer test), on which the dongle
		// closes its socket.
		host.runUntil("the stop", 5, () -> !app.isConnected());
		host.current().onBackPressed();
		host.steps(40);
		assertFalse(app.isConnected());
	}

	@Test
	public void consoleDongleLeadsToRestoreAndItsStartToTheTransfer() {
		host.dongle.console = true;
		host.launch();
		reach(RestoreUpdate.class);
		((RestoreUpdate) host.current()).startUpdate(null);
		((RestoreUpdate) host.current()).startUpdate(null);
		// Two taps in a row must still leave one UpdateRunning open.
		reach(UpdateRunning.class);
		host.step();
		assertEquals(1, host.count(UpdateRunning.class));
		assertTrue(host.dongle.commands.contains("HEXDWL"));
	}

	@Test
	public void normalUpdateTransfersTheWholeFirmware() throws Exception {
		host.dongle.version = "1.7";
		// The dongle answers "n" once, to the third line, and records only lines it took, so the
		// list equals the whole resource only if that line is sent again.
		host.dongle.refuseLine = 3;
		host.launch();
		reach(NormalUpdate.class);
		((NormalUpdate) host.current()).startUpdate(null);
		host.runUntil("finish screen", 20, () -> host.current().findViewById(R.id.finish) != null);

		List<String> mhx = new BufferedReader(new InputStreamReader(app.getResources()
				.openRawResource(R.raw.update))).lines().collect(Collectors.toList());
		assertEquals(mhx, host.dongle.firmware);
		assertEquals(String.format(app.getString(R.string.finish_),
				app.getString(R.string.curr_version)), text(R.id.finish));
		List<String> got = host.dongle.commands;
		host.runUntil("AUS", 5, () -> got.get(got.size() - 1).equals("AUS"));
		assertTrue(got.containsAll(Arrays.asList("I-01-02|1|E", "\u001b", "HEXDWL", "BOOTLOADER_AUS")));
		// After BOOTLOADER_AUS the app sends three ESC and then AUS, which switches the dongle
		// back to normal operation.
		assertEquals(Arrays.asList("BOOTLOADER_AUS", "\u001b", "\u001b", "\u001b", "AUS"),
				got.subList(got.size() - 5, got.size()));
	}

	@Test
	public void backDuringTheTransferAsksAndCancelDisconnects() {
		host.dongle.console = true;
		// At 300 ms a line, the transfer is still running when Back is pressed.
		host.dongle.flashMillis = 300;
		host.launch();
		reach(RestoreUpdate.class);
		((RestoreUpdate) host.current()).startUpdate(null);
		reach(UpdateRunning.class);

		UpdateRunning running = (UpdateRunning) host.current();
		running.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The negative button cancels; one step later the link is down and the screen finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		assertFalse(app.isConnected());
		assertTrue(running.isFinishing());

		// opened again in the same process, it updates, and the closed screen stays closed
		host.dongle.flashMillis = 0;
		host.launch();
		reach(RestoreUpdate.class);
		((RestoreUpdate) host.current()).startUpdate(null);
		reach(UpdateRunning.class);
		host.runUntil("finish screen", 20, () -> host.current().findViewById(R.id.finish) != null);
		// The finish screen comes from the new launch; the screen cancelled earlier gains no
		// finish view.
		assertNull(running.findViewById(R.id.finish));
	}
}
