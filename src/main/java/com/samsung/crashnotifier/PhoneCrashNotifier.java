/*
 * Reacts to a modem crash by posting a status-bar notification that reopens this activity, showing
 * the crash text from a system property, and sending the modem a raw OEM RAM dump request through
 * mPhone. While the dump runs, a full wake lock is held and a system dialog is shown. The dump
 * reply reaches mHandler as message 1001, which dismisses the dialog and releases the lock. The
 * end button sends a reset request the same way and closes the activity.
 */
package com.samsung.crashnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.oem.Phone;
import com.android.internal.telephony.oem.PhoneFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PhoneCrashNotifier extends Activity {
	private TextView mTxtDumpMsg;
	private TextView mTxtMsg;
	private Button mBtnEnd;

	/**
	 * Static, so a dialog left by an earlier instance of this activity can still be dismissed
	 * before a new one is shown.
	 */
	private static AlertDialog sDisplayInfoDialog = null;
	private Notification mNotification;
	private Phone mPhone = null;
	private static PowerManager sPowerManager;


	/**
	 * Created in sendDumpCommand and released in mHandler when the dump reply (1001) arrives, so
	 * the screen stays on until then.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Byte values for the raw OEM requests, which are written as function id, then command, then a
	 * length byte.
	 */
	final static class OemCommand {
		static int OEM_FUNCTION_ID_PHONE = 0x10; // 0x10 : PHONE
		static int OEM_PHONE_RAM_DUMP = 0x01;
		static int OEM_PHONE_RESET = 0x02;
		static int OEM_PHONE_MAKE_CRASH = 0x03;
		static int OEM_PHONE_DUMP_MODE = 0x04;
	}

	public void displayInfoRecord() {

		// Only one dialog can be displayed per time. Clear older one first.
		if (sDisplayInfoDialog != null) {
			sDisplayInfoDialog.dismiss();
		}
		sDisplayInfoDialog = new AlertDialog.Builder(this).setMessage(
				R.string.phoneDump).setCancelable(true).create();

		// The system dialog window type gives it a system-level window instead of an ordinary
		// application window.
		sDisplayInfoDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);

		sDisplayInfoDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		sDisplayInfoDialog.show();
	}

	public void dismissDisplayInfoRecord() {
		if (sDisplayInfoDialog != null) {
			sDisplayInfoDialog.dismiss();
			sDisplayInfoDialog = null;
		}
	}

	/**
	 * Receives the replies to the raw OEM requests; the what code tells which request finished:
	 * 1001 for the dump, 1002 for the reset.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				Log.i("CrashNotifier", "Event done");
				dismissDisplayInfoRecord();

				// Releasing a reference-counted lock that isn't held would throw, hence the check.
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}

				break;

			// Ends the dialog but leaves any wake lock held.
			case 1003:
				Log.i("CrashNotifier", "Event done");
				dismissDisplayInfoRecord();

				break;
			case 1002:
				// Only for reset command.
				Log.i("CrashNotifier", "Event done");
				break;
			}
		}
	};

	/**
	 * The reset reply comes back as 1002 and is only logged; finish() runs at once without waiting
	 * for it.
	 */
	private View.OnClickListener mRebootListener = new View.OnClickListener() {

		public void onClick(View v) {
			sendResetCommand();
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = android.R.drawable.stat_notify_error;
		String tickerText = "Modem crashed";
		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(PhoneCrashNotifier.this,
				PhoneCrashNotifier.class);
		// Tapping the notification starts this activity again, so the crash screen can be reopened
		// after it was left.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, 0);

		String contentTitle = "Modem crashed";
		String contentText = "Modem crashed";

		mNotification.setLatestEventInfo(getApplicationContext(), contentTitle,
				contentText, contentIntent);

		mNotification.when = System.currentTimeMillis();

		// Id 1 is fixed, so a later crash replaces this notification instead of adding a second
		// one.
		notificationManager.notify(1, mNotification);

		setContentView(R.layout.main);

		// Getting Phone instance
		mPhone = PhoneFactory.getDefaultPhone();

		mTxtDumpMsg = (TextView) findViewById(R.id.phoneDumpMessage);
		mTxtMsg = (TextView) findViewById(R.id.message);

		mBtnEnd = (Button) findViewById(R.id.END);

		mTxtDumpMsg.setText(SystemProperties.get("ril.ramdump.crash"));

		mBtnEnd.setOnClickListener(mRebootListener);

		// Runs after mPhone is set, which it uses to send the request.
		sendDumpCommand();
		Log.i("CrashNotifier", "onCreate");

	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void sendResetCommand() {
		// Ask the modem to reset.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(b);
		try {
			ds.writeByte(OemCommand.OEM_FUNCTION_ID_PHONE);
			ds.writeByte(OemCommand.OEM_PHONE_RESET);
			ds.writeByte(3); // total length of the request in bytes.
		} catch (IOException e) {
			// On a write error nothing is sent, so no 1001 reply ever comes.
			return;
		}

		mPhone.invokeOemRilRequestRaw(b.toByteArray(), mHandler
				.obtainMessage(1002));
	}

	private void sendDumpCommand() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(b);
		try {
			ds.writeByte(OemCommand.OEM_FUNCTION_ID_PHONE);
			ds.writeByte(OemCommand.OEM_PHONE_RAM_DUMP);
			ds.writeByte(3); // total length of the request in bytes.
		} catch (IOException e) {
			return;
		}

		// A new lock replaces the field on each call; the flags turn the screen on now and keep it
		// lit a little after release.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
				"CrashNotifier");

		if (!mWakeLock.isHeld()) {
			Log.i("CrashNotifier", "wake lock acquire!!!!!");
			mWakeLock.acquire();
		} else {
			Log.i("CrashNotifier", "wake lock isHeld!!!!!!!!");
		}

		// The dialog and lock are in place before the request goes out, so the 1001 reply finds
		// them to dismiss and release.
		displayInfoRecord();
		mPhone.invokeOemRilRequestRaw(b.toByteArray(), mHandler
				.obtainMessage(1001));
	}
}
