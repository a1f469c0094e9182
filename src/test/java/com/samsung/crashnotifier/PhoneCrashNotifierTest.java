/*
 * Robolectric tests for PhoneCrashNotifier. A MODEM_CRASH broadcast must start the activity in a
 * new task. Creating the activity must post a notification, show the crash text, open a dialog,
 * hold a wake lock and send a raw request to the modem. When the modem's reply runs on the main
 * looper, the dialog must close and the wake lock must be released. Every test uses the one Phone
 * from PhoneFactory, so its requests list keeps growing from test to test.
 */
package com.samsung.crashnotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.android.internal.telephony.oem.Phone;
import com.android.internal.telephony.oem.PhoneFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PhoneCrashNotifierTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Same object the activity gets from PhoneFactory, so the tests can read what the activity
	 * sent.
	 */
	private final Phone mModem = PhoneFactory.getDefaultPhone();

	/**
	 * Reads only the newest entry, because requests from earlier tests stay in the list; throws if
	 * nothing was ever sent.
	 */
	private byte[] lastRequest() {
		return mModem.requests.get(mModem.requests.size() - 1);
	}

	@Test
	public void modemCrashBroadcastStartsTheCrashScreenAsANewTask() {
		mApp.sendBroadcast(new Intent("com.samsung.crashnotifier.MODEM_CRASH"));
		// The broadcast reaches receivers only when the main looper runs, so nothing is started
		// before this idle.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(PhoneCrashNotifier.class.getName(), started.getComponent().getClassName());
		// An activity started from a receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void crashScreenNotifiesShowsTheDumpAndWaitsForTheModem() {
		// Set before create, so the activity finds this text when it fills phoneDumpMessage.
		ShadowSystemProperties.override("ril.ramdump.crash", "CP crash at 0x1234");
		PhoneCrashNotifier activity = Robolectric.buildActivity(PhoneCrashNotifier.class).create().get();

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("Modem crashed", notification.tickerText);
		assertEquals(PhoneCrashNotifier.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("CP crash at 0x1234",
				((TextView) activity.findViewById(R.id.phoneDumpMessage)).getText().toString());

		Dialog dialog = ShadowDialog.getLatestDialog();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// These checks run before idling, because the modem's reply is posted to the main looper
		// and has not run yet.
		assertTrue(dialog.isShowing());
		assertTrue(wakeLock.isHeld());
		assertArrayEquals(new byte[] {0x10, 0x01, 0x03}, lastRequest());

		// Running the queued reply ends the wait, which closes the dialog and releases the wake
		// lock.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void endButtonResetsTheModemAndCloses() {
		PhoneCrashNotifier activity = Robolectric.buildActivity(PhoneCrashNotifier.class).setup().get();

		activity.findViewById(R.id.END).performClick();

		// No idle is needed here: the click sends the request at once.
		assertArrayEquals(new byte[] {0x10, 0x02, 0x03}, lastRequest());
		assertTrue(activity.isFinishing());
	}
}
