/*
 * Host stand-in: Robolectric hands out one Bluetooth socket for every device and keeps it after it
 * is closed, so no later connection could be made. A phone gives a new socket for each connection:
 * this shadow replaces a closed socket with a new one, unless the socket was set to fail on
 * connect (a receiver that can't be reached stays so).
 */
package lt.ag.miskogis.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowReconnectingBluetoothDevice extends ShadowBluetoothDevice {

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    synchronized (ShadowBluetoothDevice.class) {
      BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
      if (socket != null) {
        Object link = Shadow.extract(socket);
        if (ReflectionHelpers.getField(link, "state").toString().equals("CLOSED")
          && ReflectionHelpers.getField(link, "connectExceptionOverride") == null) {
          ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        }
      }
    }
    return super.createRfcommSocketToServiceRecord(uuid);
  }
}
