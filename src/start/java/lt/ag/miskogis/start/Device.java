package lt.ag.miskogis.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The device inputs a phone gets from its user and its surroundings, given to the Robolectric host. */
public final class Device {

  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final Set<BluetoothDevice> PAIRED = new HashSet<>();

  private Device() {
  }

  /** A new phone: nothing paired yet. */
  static void reset() {
    PAIRED.clear();
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  private static String permission(String name) {
    return name.contains(".") ? name : "android.permission." + name;
  }

  /** The user allows these permissions: answers the dialog on screen, if there is one. */
  public static void grant(WebLayer layer, String... names) {
    for (String name : names) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission(name));
    layer.answerPermissionRequest();
  }

  /** The user refuses these permissions: answers the dialog on screen, if there is one. */
  public static void deny(WebLayer layer, String... names) {
    for (String name : names) shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission(name));
    layer.answerPermissionRequest();
  }

  /** Switches a location provider ("gps" or "network") on or off. */
  public static void provider(String name, boolean enabled) {
    shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(name, enabled);
  }

  /** A fix from a provider, ageMs old; kept as the provider's last known fix, and delivered unless lastOnly. */
  public static void location(String provider, double latitude, double longitude, float accuracy, long ageMs, boolean lastOnly) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis() - ageMs);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    if (lastOnly) shadowOf(manager).setLastKnownLocation(provider, location);
    else shadowOf(manager).simulateLocation(location);
  }

  /** A rotation-vector sample (x, y, z[, w]) from the phone's compass sensor. */
  public static void rotation(WebLayer layer, float... values) {
    SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
      .setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
      .setTimestamp(System.nanoTime()).build());
    layer.idle();
  }

  /** Takes the phone's compass sensors away. */
  public static void noCompass() {
    SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) shadowOf(manager).removeSensor(sensor);
  }

  /** Switches Bluetooth on or off. */
  public static void bluetooth(boolean enabled) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
  }

  /** Pairs a receiver with the phone: the adapter's device for that address gets the name. */
  public static void pair(String name, String address) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    PAIRED.add(device);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(PAIRED));
  }

  /** The receiver's link to the phone: the one the app was given last, else the one it will get. */
  public static BluetoothSocket receiverLink(String address) throws Exception {
    BluetoothSocket given = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    return given != null ? given : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
  }

  /** The receiver sends these lines of text, then the app reads them. */
  public static void receiverSends(WebLayer layer, String address, String... lines) throws Exception {
    BluetoothSocket link = receiverLink(address);
    OutputStream feeder = shadowOf(link).getInputStreamFeeder();
    for (String line : lines) feeder.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
    feeder.flush();
    settle(layer, link.getInputStream());
  }

  /** The receiver closes its link. */
  public static void receiverCloses(WebLayer layer, String address) throws Exception {
    BluetoothSocket link = receiverLink(address);
    shadowOf(link).getInputStreamFeeder().close();
    settle(layer, link.getInputStream());
  }

  private static void settle(WebLayer layer, InputStream input) throws Exception {
    // Real time (the phone's clock stands still here): the app's reader takes the bytes, then parses them.
    for (int i = 0; i < 1000 && input.available() > 0; i++) Thread.sleep(5);
    Thread.sleep(200);
    layer.idle();
  }

  /** The phone trusts this certificate (PEM) for HTTPS, beside its own authorities. */
  public static void trust(String certificatePath) throws Exception {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null);
    TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    system.init((KeyStore) null);
    try (InputStream input = new FileInputStream(certificatePath)) {
      store.setCertificateEntry("trusted", CertificateFactory.getInstance("X.509").generateCertificate(input));
    }
    TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trusted.init(store);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, trusted.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
  }

  /** The user allows (or not) this app to install apps ("install unknown apps"). */
  public static void installGrant(boolean allowed) {
    shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** The user turns this app's notifications on or off. */
  public static void notifications(boolean enabled) {
    shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
  }

  /** The phone's ANDROID_ID (null: none). */
  public static void androidId(String value) {
    Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, value);
  }

  /** Installs an app that opens VIEW links of this scheme. */
  public static void install(String packageName, String scheme) {
    ComponentName component = new ComponentName(packageName, packageName + ".Main");
    shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
    filter.addCategory("android.intent.category.DEFAULT");
    filter.addDataScheme(scheme);
    shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
  }
}
