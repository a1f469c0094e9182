/*
 * Stand-in for the phone's "phone" service (ITelephony), which the host leaves empty:
 * the radio is on at start and setRadio turns it on or off.
 */
package host;

import com.android.internal.telephony.ITelephony;

public class RadioService extends ITelephony.Default {
	private boolean mRadioOn = true;

	@Override
	public boolean isRadioOn(String callingPackage) {
		return mRadioOn;
	}

	@Override
	public boolean setRadio(boolean turnOn) {
		// Always succeeds and checks no permission, unlike the real service.
		mRadioOn = turnOn;
		return true;
	}
}
