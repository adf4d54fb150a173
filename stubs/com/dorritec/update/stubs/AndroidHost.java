package com.dorritec.update.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.dorritec.update.DorriTecUpdate;
import com.dorritec.update.UpdateActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the part of Android that Robolectric leaves to its caller: a DorriTec paired with
 * the dongle's stand-in, the launch, a main looper kept in step with real time (the app's own
 * threads post to it), each activity that the app starts is started, and one that finished is
 * destroyed.
 */
public class AndroidHost {

	/** App time that one step lets pass, against the real time that it waits. */
	private static final long STEP_MS = 25, SLEEP_MS = 5;

	public final ShadowDorriTecDongle dongle;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	public AndroidHost() {
		// a fresh process: the support library's broadcast manager is static, and Robolectric
		// keeps it from one run to the next
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		BluetoothDevice device = ShadowDorriTecDongle.newInstance("00:12:6F:D0:77:01");
		dongle = Shadow.extract(device);
		dongle.setName("DorriTec 1");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
				Collections.singleton(device));
	}

	public void launch() {
		start(new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class));
	}

	/** Ends the process: its screens and the link, whose thread would go on polling. */
	public void close() {
		for (ActivityController<? extends Activity> c : activities) {
			c.pause().stop().destroy();
		}
		activities.clear();
		((DorriTecUpdate) RuntimeEnvironment.getApplication()).getBluetoothService().disconnect();
	}

	/** The activity on top, or null when all are closed. */
	public Activity current() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** How many open screens are of the given kind. */
	public long count(Class<? extends Activity> screen) {
		return activities.stream().filter(c -> screen.isInstance(c.get())).count();
	}

	public void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		try {
			Thread.sleep(SLEEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			start(next);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				activities.remove(c);
			}
		}
	}

	/** Lets the given number of steps pass. */
	public void steps(int count) {
		for (int i = 0; i < count; i++) {
			step();
		}
	}

	/** Steps until the condition holds; fails after the given seconds of app time. */
	public void runUntil(String what, int seconds, java.util.function.BooleanSupplier condition) {
		for (long t = 0; !condition.getAsBoolean(); t += STEP_MS) {
			if (t > seconds * 1000L) {
				throw new AssertionError("not reached in " + seconds + " s: " + what);
			}
			step();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent
					.getComponent().getClassName());
			activities.add(Robolectric.buildActivity(screen, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
