package com.dorritec.update.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorritec.update.NormalUpdate;
import com.dorritec.update.R;
import com.dorritec.update.RestoreUpdate;
import com.dorritec.update.TransferFirmwareTask;
import com.dorritec.update.DorriTecUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The start: runs the app under Robolectric against the dongle's stand-in, from the launch to the
 * finish screen, printing each screen as it comes and tapping its button where a user would.
 * Settings: -Ddongle.version (none: it leaves the version unanswered), -Ddongle.console=true,
 * -Ddongle.refuse=LINE, -Ddongle.flashMillis=MS.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleStart {

	@Test
	public void run() {
		AndroidHost host = new AndroidHost();
		host.dongle.version = System.getProperty("dongle.version");
		host.dongle.console = Boolean.getBoolean("dongle.console");
		host.dongle.refuseLine = Integer.getInteger("dongle.refuse", 0);
		host.dongle.flashMillis = Long.getLong("dongle.flashMillis", 20);
		Set<Activity> tapped = new HashSet<>();
		String[] shown = { "" };

		host.launch();
		host.runUntil("the finish screen, closed", 120, () -> {
			Activity screen = host.current();
			if (screen == null) {
				return true;
			}
			StringBuilder texts = new StringBuilder(screen.getClass().getSimpleName() + ":");
			Button button = collect(screen.findViewById(android.R.id.content), texts);
			if (!texts.toString().equals(shown[0])) {
				shown[0] = texts.toString();
				System.out.println(shown[0]);
			}
			boolean start = screen instanceof NormalUpdate || screen instanceof RestoreUpdate;
			if (button != null && (start || screen.findViewById(R.id.finish) != null)
					&& tapped.add(screen)) {
				System.out.println("  tap: " + button.getText());
				button.performClick();
			}
			return false;
		});
		// the process lives on after its last screen closed: the dongle's restart goes out
		host.steps(120);
		host.close();

		System.out.println("firmware lines taken: " + host.dongle.firmware.size() + " of "
				+ new TransferFirmwareTask(null,
						(DorriTecUpdate) RuntimeEnvironment.getApplication()).getLines());
		System.out.println("commands: " + host.dongle.commands.toString().replace("\u001b", "ESC"));
	}

	/** Adds the texts of the views below view; returns the last button. */
	private static Button collect(View view, StringBuilder texts) {
		Button button = null;
		if (view instanceof TextView) {
			texts.append(" [").append(((TextView) view).getText()).append("]");
			if (view instanceof Button) {
				button = (Button) view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = collect(((ViewGroup) view).getChildAt(i), texts);
				button = b != null ? b : button;
			}
		}
		return button;
	}
}
