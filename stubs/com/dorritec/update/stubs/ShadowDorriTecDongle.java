package com.dorritec.update.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the DorriTec dongle, a device: a Robolectric shadow of BluetoothDevice that answers
 * on each RFCOMM socket the app opens. In normal operation it answers `I-gg-ss|value|E` requests
 * with `A-gg-ss|value|E`; `I-01-02|1|E` makes it drop the link and come back as a console, which
 * answers ESC with a prompt and `HEXDWL` with `HEX`, then takes the firmware line by line.
 */
@Implements(BluetoothDevice.class)
public class ShadowDorriTecDongle extends ShadowBluetoothDevice {

	private static final String ESC = "\u001b";
	private static final String ACK = "\u0006";
	private static final Pattern REQUEST = Pattern.compile("I-(\\d\\d-\\d\\d)\\|([^|]*)\\|E");

	private enum Mode { NORMAL, CONSOLE, FIRMWARE }

	/** The firmware version that it reports; null leaves `I-03-05` unanswered. */
	public volatile String version;
	/** Whether the next connection finds it as a console. */
	public volatile boolean console;
	/** The firmware line (counted from 1) that it refuses once; 0 refuses none. */
	public volatile int refuseLine;
	/** The time that it takes to write one firmware line into its flash. */
	public volatile long flashMillis;

	/** The firmware lines that it took. */
	public final List<String> firmware = new CopyOnWriteArrayList<String>();
	/** Every other command that it got, ESC among them. */
	public final List<String> commands = new CopyOnWriteArrayList<String>();

	private boolean refused;

	/** A fresh socket for every call, so that the app can connect again after a drop. */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket link = Shadow.extract(socket);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(socket, link.getOutputStreamSink(), link.getInputStreamFeeder());
			}
		}, "DorriTec dongle");
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
		Mode mode = console ? Mode.CONSOLE : Mode.NORMAL;
		StringBuilder line = new StringBuilder();
		boolean wasConnected = false;
		try {
			while (mode != null) {
				// The app's close is seen only on the socket: its pipes stay open.
				if (socket.isConnected()) {
					wasConnected = true;
				} else if (wasConnected) {
					break;
				}
				// Polled like the app does: a blocking read on a pipe whose writer thread ended
				// throws.
				if (in.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				int b = in.read();
				if (b == 0x1b) {
					mode = answer(mode, ESC, out);
				} else if (b == '\n') {
					mode = answer(mode, line.toString(), out);
					line.setLength(0);
				} else {
					line.append((char) b);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		} finally {
			try {
				out.close();
				in.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Answers one command; returns the mode that follows, or null when it drops the link. */
	private Mode answer(Mode mode, String command, OutputStream out)
			throws IOException, InterruptedException {
		if (mode == Mode.FIRMWARE && !command.equals(ESC) && !command.equals("HEXDWL")
				&& !command.equals("BOOTLOADER_AUS")) {
			if (firmware.size() + 1 == refuseLine && !refused) {
				refused = true;
				reply(out, "n");
				return mode;
			}
			Thread.sleep(flashMillis);
			firmware.add(command);
			reply(out, ACK);
			return mode;
		}
		commands.add(command);
		switch (mode) {
		case NORMAL:
			Matcher m = REQUEST.matcher(command);
			if (!m.matches()) {
				return mode;
			}
			if (m.group(1).equals("01-00")) {
				reply(out, "A-01-00|OFF|E");
			} else if (m.group(1).equals("03-05") && version != null) {
				reply(out, "A-03-05|HLS " + version + "|E");
			} else if (m.group(1).equals("01-02") && m.group(2).equals("1")) {
				console = true;
				return null;
			}
			return mode;
		case CONSOLE:
			if (command.equals(ESC)) {
				reply(out, ">");
			} else if (command.equals("HEXDWL")) {
				reply(out, "HEX");
				return Mode.FIRMWARE;
			} else if (command.equals("AUS")) {
				// switched off: it comes back in normal operation
				console = false;
				return null;
			}
			return mode;
		default:
			if (command.equals("HEXDWL")) {
				reply(out, "HEX");
			} else if (command.equals("BOOTLOADER_AUS")) {
				return Mode.CONSOLE;
			}
			return mode;
		}
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write(text.getBytes());
		out.flush();
	}
}
