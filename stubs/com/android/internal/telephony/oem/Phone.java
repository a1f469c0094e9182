/*
 * Stand-in for the modem. Android 15's Phone has no OEM raw request, so this one takes
 * the raw bytes, keeps them, and answers as the radio interface does: to the response's target.
 */
package com.android.internal.telephony.oem;

import android.os.AsyncResult;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Phone {
	/** Every raw request the modem was sent, oldest first. */
	public final List<byte[]> requests = new ArrayList<byte[]>();

	public void invokeOemRilRequestRaw(byte[] data, Message response) {
		requests.add(data);
		// Replies at once with an empty result whatever the bytes; the real radio interface
		// answers only after the modem does.
		AsyncResult.forMessage(response, null, null);
		response.sendToTarget();
	}
}
