/*
 * Shows a non-cancelable shutdown or reboot notice whose text is picked from the intent's title
 * and message extras, then acts on it five seconds later on a background thread. A full wake lock,
 * taken in acquire when the activity starts and released in onDestroy, keeps the screen on
 * meanwhile. For the LowBattery title the delayed task turns Bluetooth and the radio off and waits
 * for both; any other title reboots the device. The activity then finishes.
 */
package com.samsung.crashnotifier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetooth;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;

public class SimDetachNotifier extends Activity {
	/**
	 * Static and replaced on every acquire call, so onDestroy releases whichever lock was created
	 * last.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * checkService can return null when the service isn't registered; the code below treats a null
	 * service as already off.
	 */
	private static final ITelephony sPhone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
	private static final IBluetooth sBluetooth = IBluetooth.Stub.asInterface(ServiceManager.checkService("bluetooth"));
	// The countdown and the wait for Bluetooth and radio run here, off the main thread.
	private static final HandlerThread sWorker = new HandlerThread("SimDetachNotifier");
	static {
		sWorker.start();
	}
	/**
	 * Bound to the worker's looper, so posted runnables, including the sleeps below, run off the
	 * main thread.
	 */
	private Handler mActivityHandler = new Handler(sWorker.getLooper());
	private PowerManager pm    = null;
	private final int DELAY_KILL_ACTIVITY = 5000;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("SimDetachNotifier", "Sim Dialog");

		acquire(SimDetachNotifier.this);

		ProgressDialog pd = new ProgressDialog(this);
		// If no branch matches, the dialog shows with no title or message.
		if (getIntent().getStringExtra("title").equals("LowBattery") && getIntent().getStringExtra("message").equals("LowBattery"))
		{
			pd.setTitle(getResources().getText(R.string.SS_LOWBATTERY_PHONE_WILL_BE_SHUTDOWN_TITLE));
			pd.setMessage(getResources().getText(R.string.SS_LOWBATTERY_PHONE_WILL_SHUT_DOWN));
		}
		else if (getIntent().getStringExtra("title").equals("SIMdetach") && getIntent().getStringExtra("message").equals("$SIM-DETACHED"))
		{
			pd.setTitle(getResources().getText(R.string.SS_SIM_CARD_REMOVED_PHONE_WILL_BE_SHUTDOWN_TITLE));
			pd.setMessage(getResources().getText(R.string.SS_SIM_CARD_REMOVED_PHONE_WILL_SHUT_DOWN));
		}
		else if (getIntent().getStringExtra("title").equals("SIMattach") && getIntent().getStringExtra("message").equals("$SIM-DETACHED"))
		{
			pd.setTitle(getResources().getText(R.string.SS_SIM_CARD_INSERTED_PHONE_WILL_REBOOT_TITLE));
			pd.setMessage(getResources().getText(R.string.SS_SIM_CARD_INSERTED_PHONE_WILL_REBOOT));
		}
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		// Set progress dialog style
		pd.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		pd.show();

		mActivityHandler.postDelayed(new Runnable() {
                                     public void run() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only the title decides the action here: LowBattery powers down Bluetooth and radio, and
		// anything else reboots.
		if (getIntent().getStringExtra("title").equals("LowBattery"))
		{
			boolean bluetoothOff;
			try {
				bluetoothOff = null == sBluetooth
						|| sBluetooth.getState() == BluetoothAdapter.STATE_OFF;
				if (!bluetoothOff) {
					sBluetooth.disable(getAttributionSource());
				}
			} catch (RemoteException e) {
				// A failed call counts as off, so the loop below doesn't wait on a service it
				// can't reach.
				bluetoothOff = true;
			}

			boolean radioOff;
			try {
				radioOff = null == sPhone || !sPhone.isRadioOn(getPackageName());
				if (!radioOff) {
					sPhone.setRadio(false);
				}
			} catch (RemoteException e) {
				radioOff = true;
			}

			// Wait until bluetooth and radio are off
			for (int i = 0; i < 32; i++) {
				if (!bluetoothOff) {
					// Set true before the query so a RemoteException stops further polling of that
					// part.
					bluetoothOff = true;
					try {
						bluetoothOff = sBluetooth.getState() == BluetoothAdapter.STATE_OFF;
					} catch (RemoteException e) {
						// ignore exception
					}
				}
				if (!radioOff) {
					radioOff = true;
					try {
						radioOff = !sPhone.isRadioOn(getPackageName());
					} catch (RemoteException e) {
						// ignore exception
					}
				}

				if (radioOff && bluetoothOff) {
					break;
				}

				SystemClock.sleep(500);
			}
		}
      else
      {
          pm.reboot(null);
      }
		finish();
	                                 }
	                                   }, DELAY_KILL_ACTIVITY);

	}

	public void onDestroy() {
		super.onDestroy();
		if (sWakeLock.isHeld()) {
			sWakeLock.release();
		}
	}

	static void acquire(Context context) {
		sWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "SimDetachNotifier");
		sWakeLock.acquire();
	}
}
