/*
 * Tests SimDetachNotifier, which reads title and message extras, shows a progress dialog picked
 * from that pair and acts five seconds later. With LowBattery it turns Bluetooth and the radio off
 * and does not reboot; every other pair ends in a reboot. Before each test the fake "phone" and
 * "bluetooth" binder services are reset to on and registered again. waitSeconds moves the main
 * looper's clock forward and then drains every looper, so work handed to background threads
 * finishes too. Reboots are counted by the PowerManager shadow.
 */
package com.samsung.crashnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetooth;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;

import host.BluetoothService;
import host.RadioService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SimDetachNotifierTest {
	// SimDetachNotifier keeps the services it finds when it first loads, so the same two serve every test.
	private static boolean sRadioOffOnMainThread;
	private static final RadioService sRadio = new RadioService() {
		@Override
		public boolean setRadio(boolean turnOn) {
			sRadioOffOnMainThread = !turnOn && Looper.getMainLooper().isCurrentThread();
			return super.setRadio(turnOn);
		}
	};
	private static final BluetoothService sBluetooth = new BluetoothService();

	private ActivityController<SimDetachNotifier> mController;
	private SimDetachNotifier mActivity;
	private ShadowProgressDialog mDialog;

	@Before
	public void startServices() {
		// Resets state left by the previous test; this call also clears sRadioOffOnMainThread.
		sRadio.setRadio(true);
		sBluetooth.state = BluetoothAdapter.STATE_ON;
		ShadowServiceManager.addBinderService("phone", ITelephony.class, sRadio);
		ShadowServiceManager.addBinderService("bluetooth", IBluetooth.class, sBluetooth);
	}

	private void start(String title, String message) {
		Intent intent = new Intent().putExtra("title", title).putExtra("message", message);
		// setup() drives the activity to resumed, so its dialog already exists here; the cast
		// fails if the latest dialog is not a ProgressDialog.
		mController = Robolectric.buildActivity(SimDetachNotifier.class, intent).setup();
		mActivity = mController.get();
		mDialog = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog());
	}

	private int reboots() {
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// The count adds up across every start() in the same test.
		return shadowOf(pm).getTimesRebooted();
	}

	private void waitSeconds(int seconds) {
		// idleFor runs only the main-looper work that falls due within these seconds; draining the
		// other loopers then finishes anything it handed to background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	private void assertTexts(int title, int message) {
		assertEquals(mActivity.getText(title), mDialog.getTitle());
		assertEquals(mActivity.getText(message), mDialog.getMessage());
	}

	@Test
	public void lowBatteryTurnsBluetoothAndRadioOffWithoutReboot() throws Exception {
		start("LowBattery", "LowBattery");
		assertTexts(R.string.SS_LOWBATTERY_PHONE_WILL_BE_SHUTDOWN_TITLE, R.string.SS_LOWBATTERY_PHONE_WILL_SHUT_DOWN);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		// At four seconds nothing has changed yet; the next second crosses the five-second delay.
		waitSeconds(4);
		assertEquals(BluetoothAdapter.STATE_ON, sBluetooth.getState());
		assertTrue(sRadio.isRadioOn(null));

		waitSeconds(1);
		assertEquals(BluetoothAdapter.STATE_OFF, sBluetooth.getState());
		assertFalse(sRadio.isRadioOn(null));
		// The radio must be switched off off the main thread.
		assertFalse(sRadioOffOnMainThread);
		assertEquals(0, reboots());
		assertTrue(mActivity.isFinishing());
		// Drives the activity through destroy before checking that the wake lock was let go.
		mController.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void simRemovedRebootsAfterFiveSeconds() {
		start("SIMdetach", "$SIM-DETACHED");
		assertTexts(R.string.SS_SIM_CARD_REMOVED_PHONE_WILL_BE_SHUTDOWN_TITLE,
				R.string.SS_SIM_CARD_REMOVED_PHONE_WILL_SHUT_DOWN);

		waitSeconds(4);
		assertEquals(0, reboots());
		waitSeconds(1);
		assertEquals(1, reboots());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void simInsertedAndUnknownPairsReboot() {
		// A second start() in this test adds to the same reboot count, so the second case expects
		// 2.
		start("SIMattach", "$SIM-DETACHED");
		assertTexts(R.string.SS_SIM_CARD_INSERTED_PHONE_WILL_REBOOT_TITLE, R.string.SS_SIM_CARD_INSERTED_PHONE_WILL_REBOOT);
		waitSeconds(5);
		assertEquals(1, reboots());

		start("SIMattach", "something else");
		// An unknown message still reboots but gives no title; isEmpty accepts both null and "".
		assertTrue(TextUtils.isEmpty(mDialog.getTitle()));
		waitSeconds(5);
		assertEquals(2, reboots());
	}
}
