/* Stand-in for a type of a firmware-update SDK that no registry serves: only the members this module calls. */
package k7;

import android.bluetooth.BluetoothDevice;

/** Connection callbacks of an OTA manager; callers override what they need. */
public class a_2 {
    public void a(o7.a_2 error) {
    }

    public void h(BluetoothDevice device, int state) {
    }
}
