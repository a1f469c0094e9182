/*
 * Stand-in for the phone's "bluetooth" service (IBluetooth), which the host leaves empty:
 * Bluetooth is on at start and disable turns it off.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetooth;
import android.content.AttributionSource;

public class BluetoothService extends IBluetooth.Default {
	public int state = BluetoothAdapter.STATE_ON;

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void disable(AttributionSource source) {
		// Goes straight to off, with no turning-off state in between.
		state = BluetoothAdapter.STATE_OFF;
	}
}
