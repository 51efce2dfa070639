/*
 * Exercises the external Bluetooth GNSS receiver calls: listing paired receivers, connecting,
 * turning NMEA sentences into locationUpdate events and reporting link state as externalGpsStatus
 * events. Each test starts the app with Bluetooth on and one receiver paired, then grants
 * BLUETOOTH_CONNECT where the call needs it. Device writes sentences into the Robolectric socket
 * and waits for the app's reader, and withChecksum completes each sentence.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.List;

import lt.ag.miskogis.start.Device;
import lt.ag.miskogis.start.WebLayer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalGpsTest {

  private static final String ADDRESS = "00:11:22:33:44:55";
  /**
   * GGA fields: time 123519, latitude 5441.2320 N, longitude 02516.7820 E, quality 4, 12
   * satellites, HDOP 0.8; the trailing * is completed by withChecksum.
   */
  private static final String GGA_RTK = "$GPGGA,123519,5441.2320,N,02516.7820,E,4,12,0.8,112.4,M,28.1,M,,*";
  private WebLayer app;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
    Device.bluetooth(true);
    Device.pair("Antena RTK", ADDRESS);
  }

  @Test
  public void bluetoothPermissionIsAskedForWhenMissing() throws Exception {
    // The call waits on the permission dialog, so call returns null; its answer is read later
    // under callback id 1, the first id this WebLayer hands out.
    app.call("ensureBluetoothPermission", null);
    assertNotNull(app.pendingPermissionRequest());
    Device.grant(app, "BLUETOOTH_CONNECT");
    assertTrue(app.answer(1).getJSONObject("data").getBoolean("granted"));
    assertTrue(app.data("ensureBluetoothPermission", null).getBoolean("granted"));
  }

  @Test
  public void pairedReceiversAreListedBehindTheGrantAndBluetooth() throws Exception {
    assertEquals("Bluetooth leidimas nesuteiktas.", app.refusal("listBluetoothGpsDevices", null));
    Device.grant(app, "BLUETOOTH_CONNECT");
    // A blank name must be listed under the app's fallback name, while the named receiver keeps
    // its own.
    Device.pair(" ", "66:77:88:99:AA:BB");
    JSONArray devices = app.data("listBluetoothGpsDevices", null).getJSONArray("devices");
    assertEquals(2, devices.length());
    for (int i = 0; i < devices.length(); i++) {
      JSONObject device = devices.getJSONObject(i);
      assertEquals(device.getString("address").equals(ADDRESS) ? "Antena RTK" : "Bluetooth \u012frenginys", device.getString("name"));
      // 1 is DEVICE_TYPE_CLASSIC, which Device.pair sets.
      assertEquals(1, device.getInt("type"));
    }
    Device.bluetooth(false);
    assertEquals("\u012ejunkite Bluetooth telefone.", app.refusal("listBluetoothGpsDevices", null));
  }

  @Test
  public void startExternalGpsRefusesWhatCannotConnect() throws Exception {
    JSONObject receiver = new JSONObject().put("address", ADDRESS);
    assertEquals("Bluetooth leidimas nesuteiktas.", app.refusal("startExternalGps", receiver));
    Device.grant(app, "BLUETOOTH_CONNECT");
    assertEquals("Nepasirinkta geodezin\u0117 antena.", app.refusal("startExternalGps", new JSONObject().put("address", " ")));
    Device.bluetooth(false);
    assertEquals("\u012ejunkite Bluetooth telefone.", app.refusal("startExternalGps", receiver));
    Device.bluetooth(true);
    // receiverLink returns the socket the app will be given, so the connect failure set on it is
    // the one the app meets.
    shadowOf(Device.receiverLink(ADDRESS)).setConnectException(new IOException("read failed, socket might closed"));
    Device.receiverLink(ADDRESS).close();
    assertEquals("Prie antenos prisijungti nepavyko: read failed, socket might closed", app.refusal("startExternalGps", receiver));
  }

  @Test
  public void receiverSentencesBecomeFixesAndStatuses() throws Exception {
    Device.grant(app, "BLUETOOTH_CONNECT");
    app.listen("locationUpdate");
    app.listen("externalGpsStatus");
    JSONObject connected = app.data("startExternalGps", new JSONObject().put("address", ADDRESS));
    assertTrue(connected.getBoolean("connected"));
    assertTrue(connected.getBoolean("watching"));
    assertEquals("Antena RTK", connected.getString("name"));
    assertEquals("connected", app.events("externalGpsStatus").get(0).getString("state"));

    // None of these may yield a fix: a GGA with quality 0 and no position, a line that is not
    // NMEA, and the RTK GGA with its checksum replaced by 00.
    Device.receiverSends(app, ADDRESS, withChecksum("$GPGGA,123519,,,,,0,00,,,M,,M,,*"), "GARBAGE", withChecksum(GGA_RTK).replaceAll("\\*..$", "*00"));
    assertEquals("waiting", last(app.events("externalGpsStatus")).getString("state"));
    assertTrue(app.events("locationUpdate").isEmpty());

    Device.receiverSends(app, ADDRESS, withChecksum(GGA_RTK));
    JSONObject fix = last(app.events("locationUpdate"));
    // Degrees then minutes: 5441.2320 gives 54 + 41.232 / 60 = 54.6872 degrees, and 02516.7820
    // gives 25 + 16.782 / 60 = 25.2797.
    assertEquals(54 + 41.232 / 60, fix.getDouble("latitude"), 1e-9);
    assertEquals(25 + 16.782 / 60, fix.getDouble("longitude"), 1e-9);
    assertEquals(4, fix.getInt("fixQuality"));
    assertEquals("RTK FIX", fix.getString("fixLabel"));
    assertEquals(12, fix.getInt("satellites"));
    assertEquals(0.8, fix.getDouble("hdop"), 1e-6);
    assertEquals(0.02, fix.getDouble("accuracy"), 1e-6);

    Device.receiverSends(app, ADDRESS, withChecksum("$GPGST,123519,0.006,0.008,0.006,45.0,0.006,0.008,0.010*"),
      withChecksum("$GPGGA,123520,5441.2320,S,02516.7820,W,5,9,1.0,112.4,M,28.1,M,,*"));
    fix = last(app.events("locationUpdate"));
    assertEquals(-(54 + 41.232 / 60), fix.getDouble("latitude"), 1e-9);
    assertEquals(-(25 + 16.782 / 60), fix.getDouble("longitude"), 1e-9);
    assertEquals("RTK FLOAT", fix.getString("fixLabel"));
    assertEquals(0.02, fix.getDouble("accuracy"), 1e-6);

    // The same RMC sentence must add no fix at once but must add one after 1600 ms have passed on
    // both clocks.
    int fixes = app.events("locationUpdate").size();
    String rmc = withChecksum("$GPRMC,123521,A,5441.0000,N,02516.0000,E,10.0,90.0,181226,,,A*");
    Device.receiverSends(app, ADDRESS, rmc);
    assertEquals(fixes, app.events("locationUpdate").size());
    app.pass(1600);
    Device.receiverSends(app, ADDRESS, rmc);
    fix = last(app.events("locationUpdate"));
    // RMC speed is in knots: 10.0 knots × 0.514444 m/s per knot = 5.14444 m/s.
    assertEquals(5.14444, fix.getDouble("speed"), 1e-6);
    assertEquals(90.0, fix.getDouble("bearing"), 1e-6);

    Device.receiverCloses(app, ADDRESS);
    assertEquals("disconnected", last(app.events("externalGpsStatus")).getString("state"));
    // After the receiver closes, a new start on the same address must connect again.
    assertTrue(app.data("startExternalGps", new JSONObject().put("address", ADDRESS)).getBoolean("connected"));
  }

  @Test
  public void fixLabelsFollowTheGgaQuality() throws Exception {
    Device.grant(app, "BLUETOOTH_CONNECT");
    app.listen("locationUpdate");
    app.data("startExternalGps", new JSONObject().put("address", ADDRESS));
    // Indexed by GGA quality 1 to 6; index 0 goes unused because the loop starts at 1.
    String[] labels = { "", "GNSS", "DGPS", "FIX 3", "RTK FIX", "RTK FLOAT", "DR" };
    double[] accuracies = { 0, 4.8, 0.9, 4.8, 0.024, 0.3, 4.8 };
    for (int quality = 1; quality <= 6; quality++) {
      Device.receiverSends(app, ADDRESS, withChecksum("$GNGGA,123519,5441.2320,N,02516.7820,E," + quality + ",10,1.2,112.4,M,28.1,M,,*"));
      JSONObject fix = last(app.events("locationUpdate"));
      assertEquals(labels[quality], fix.getString("fixLabel"));
      assertEquals(accuracies[quality], fix.getDouble("accuracy"), 1e-6);
    }
    assertFalse(app.data("stopLocationWatch", null).getBoolean("watching"));
    // stopLocationWatch must also close the receiver link.
    assertFalse(Device.receiverLink(ADDRESS).isConnected());
  }

  @Test
  public void stoppingClosesTheLinkWithoutAnError() throws Exception {
    Device.grant(app, "BLUETOOTH_CONNECT");
    app.listen("externalGpsStatus");
    app.data("startExternalGps", new JSONObject().put("address", ADDRESS));
    assertFalse(app.data("stopExternalGps", null).getBoolean("watching"));
    assertFalse(Device.receiverLink(ADDRESS).isConnected());
    // 300 ms pass so that any late status from the closed link would show up, and every status
    // must still read connected.
    app.pass(300);
    for (JSONObject status : app.events("externalGpsStatus")) assertEquals("connected", status.getString("state"));
  }

  @Test
  public void startingAnotherReceiverTakesOverWithoutAnError() throws Exception {
    Device.grant(app, "BLUETOOTH_CONNECT");
    Device.pair("Antena 2", "66:77:88:99:AA:BB");
    app.listen("locationUpdate");
    app.listen("externalGpsStatus");
    app.data("startExternalGps", new JSONObject().put("address", ADDRESS));
    // Starting a second receiver while the first is connected must answer with the second
    // receiver's name and never report disconnected.
    assertEquals("Antena 2", app.data("startExternalGps", new JSONObject().put("address", "66:77:88:99:AA:BB")).getString("name"));
    app.pass(300);
    Device.receiverSends(app, "66:77:88:99:AA:BB", withChecksum(GGA_RTK));
    assertEquals("Antena 2", last(app.events("locationUpdate")).getString("deviceName"));
    for (JSONObject status : app.events("externalGpsStatus")) assertEquals("connected", status.getString("state"));
  }

  private static JSONObject last(List<JSONObject> items) {
    return items.get(items.size() - 1);
  }

  /** Completes a sentence ending in '*' with its NMEA checksum. */
  private static String withChecksum(String sentence) {
    int sum = 0;
    // XOR of every character between $ and the final *, both left out: for $AB* that is 0x41 ^
    // 0x42 = 0x03, giving $AB*03.
    for (int i = 1; i < sentence.length() - 1; i++) sum ^= sentence.charAt(i);
    return sentence + String.format("%02X", sum);
  }
}
