/*
 * Streams the firmware resource to the dongle one line at a time and waits for an answer after
 * each. run reads and sends the first line. Each later line is sent from receiveAnswer, which the
 * caller must feed with every reply: ACK advances, an answer containing 'n' repeats the line, and
 * end of file sends escape and BOOTLOADER_AUS and then reports completion. actLine and lines let a
 * caller show progress.
 */
package com.dorritec.update;

import android.util.Log;

import com.dorritec.update.service.BluetoothService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TransferFirmwareTask extends Thread {
	public static final String TAG = "TransferFirmwareTask";
	private BluetoothService bluetoothService;

	DorriTecUpdate dorriTecUpdate;
	/**
	 * 1-based index of the line last sent; for example, after three ACKs that each found a next
	 * line it is 4.
	 */
	private int actLine;
	private int lines;
	private String current;
	final BufferedReader in;

	public TransferFirmwareTask(BluetoothService bluetoothService,
			DorriTecUpdate dorriTecUpdate) {
		this.bluetoothService = bluetoothService;
		this.dorriTecUpdate = dorriTecUpdate;
		
		// Must run after dorriTecUpdate is set, since count opens the resource through it; count
		// reads its own stream, so in still starts at the first line.
		this.lines = count();
		
		InputStream i = dorriTecUpdate.getResources().openRawResource(R.raw.update);
		in = new BufferedReader(new InputStreamReader(i));
	}

	@Override
	public void run() {
		// Does nothing, because no Runnable was given to the Thread constructor.
		super.run();
		
		
		try {
			this.actLine=1;
			current = in.readLine();
			bluetoothService.write(current);
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public int getActLine() {
		return actLine;
	}

	public int getLines() {
		return lines;
	}

	// counts the lines of the firmware file; a non-empty file without newline counts as one line
	public synchronized int count() {
		InputStream is = dorriTecUpdate.getResources().openRawResource(
				R.raw.update);

		try {
			byte[] c = new byte[1024];
			int count = 0;
			int readChars = 0;
			boolean empty = true;
			try {
				// Counts newline bytes in 1024-byte chunks; for example a file holding 'a\nb\n'
				// gives 2, and an empty file gives 0.
				while ((readChars = is.read(c)) != -1) {
					empty = false;
					for (int i = 0; i < readChars; ++i) {
						if (c[i] == '\n') {
							++count;
						}
					}
				}
			} catch (IOException e) {
				// A read error keeps the count gathered up to that point.
				Log.e("Update", "Could not read mhx file");
			}

			return (count == 0 && !empty) ? 1 : count;

		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

	}

	public void receiveAnswer(String answer) {
		// ACK: the previous line was accepted, send the next one
		if (answer.toCharArray()[0] == 6) {

			try {

				current = in.readLine();

				// End of file shows up as a null line; current then stays null, so a later 'n'
				// answer resends nothing.
				if (current != null) {
					this.actLine += 1;

					bluetoothService.write(current);
				} else {
					// After the last line the dongle gets escape and BOOTLOADER_AUS before the
					// service is told that the transfer is complete.
					bluetoothService.writeWithOut("\u001b");


					bluetoothService.write("BOOTLOADER_AUS");

					bluetoothService.updateComplete();
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// negative answer: resend the current line
		if (answer.contains("n")) {
			if (current != null) {
				bluetoothService.write(current);
			}
		}
		
	}

}
