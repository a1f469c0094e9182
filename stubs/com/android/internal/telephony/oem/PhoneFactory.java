/*
 * Stand-in for the phone process's PhoneFactory: hands out the one modem stand-in.
 */
package com.android.internal.telephony.oem;

public class PhoneFactory {
	private static final Phone sPhone = new Phone();

	/**
	 * Never throws, unlike the real one before phones are made.
	 */
	public static Phone getDefaultPhone() {
		return sPhone;
	}
}
