/*
 * Bridges native Android services to a Capacitor web layer. It covers device and edition identity,
 * notification settings, offline license requests and installs, checksum-checked app updates,
 * location permission and watching, and a Bluetooth GNSS receiver feed. Each plugin method reads
 * its arguments from the PluginCall and finishes by resolving or rejecting it, sometimes later on
 * a worker thread. Phone location and the external receiver never run together: starting either
 * one first calls both stopNativeLocationWatch and stopExternalGpsInternal. Work that blocks, such
 * as the update download and the Bluetooth socket, runs on its own thread, so the state shared
 * with it is volatile or guarded by externalGpsLock.
 */
package lt.ag.miskogis;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "location" alias groups coarse and fine access so that one request asks for both. The
 * "bluetooth" alias holds only BLUETOOTH_CONNECT, which exists as a runtime permission from
 * Android 12 (API 31, S) onward; the Bluetooth methods treat older releases as already granted.
 */
@CapacitorPlugin(
  name = "GisLocalApi",
  permissions = {
    @Permission(alias = "location", strings = {
      "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.ACCESS_FINE_LOCATION"
    }),
    @Permission(alias = "bluetooth", strings = {
      "android.permission.BLUETOOTH_CONNECT"
    })
  }
)
public class GisLocalApiPlugin extends Plugin {

  // Immutable result of checking an offline license. A valid result carries the parsed license and
  // an empty reason. An invalid result carries a reason and a null license, which is why
  // licenseState checks license for null before reading its fields.
  private static final class OfflineLicenseValidation {
    final boolean valid;
    final String reason;
    final JSONObject license;

    private OfflineLicenseValidation(boolean valid, String reason, JSONObject license) {
      this.valid = valid;
      this.reason = reason;
      this.license = license;
    }

    static OfflineLicenseValidation valid(JSONObject license) {
      return new OfflineLicenseValidation(true, "", license);
    }

    static OfflineLicenseValidation invalid(String reason) {
      return new OfflineLicenseValidation(false, reason, null);
    }
  }

  private static final String PREFS = "ag_misko_gis_secure_state";
  private static final String DEVICE_SEAL_PREF = "gis_device_seal";
  private static final String DEVICE_SEAL_ALIAS = "misko_gis_device_seal_v1";
  private static final String OFFLINE_DEVICE_KEY_ALIAS = "misko_gis_offline_device_key_v1";
  // installOfflineLicense stores the accepted license JSON under this key. The key strings in this
  // group are stored on the device, so renaming one loses the values already saved under the old
  // name.
  private static final String OFFLINE_LICENSE_PREF = "offline_license_v1";
  private static final String OFFLINE_ISSUER_ASSET = "offline-issuer-public.pem";
  // The limits below, worked out: 30_000 ms is 30 seconds, 512 × 1024 × 1024 is 536,870,912 bytes
  // (512 MiB), and 180_000 ms is 3 minutes.
  private static final long OFFLINE_LICENSE_CACHE_MS = 30_000L;
  private static final long INSTALL_SAFETY_BYTES = 512L * 1024L * 1024L;
  private static final long DOWNLOAD_STALL_TIMEOUT_MS = 180_000L;
  private static final String DOWNLOAD_ID = "gis_package_download_id";
  private static final String DOWNLOAD_URL = "gis_package_download_url";
  private static final String DOWNLOAD_CHECKSUM = "gis_package_download_checksum";
  private static final String DOWNLOAD_VERSION = "gis_package_download_version";
  private static final String DOWNLOAD_EXPECTED_SIZE = "gis_package_download_expected_size";
  private static final String DOWNLOAD_UNPACKED_SIZE = "gis_package_download_unpacked_size";
  private static final String FILE_VERSION_PREFIX = "gis_file_version_";
  private static final String APP_UPDATE_FILE = "ag-misko-gis-update.apk";
  private static final int DOWNLOAD_ATTEMPTS = 8;
  private static final double GRID_CELL = 0.02;
  // The static initializer below fills this set once with fixed file names; being a HashSet, a
  // name lookup takes constant time.
  private static final Set<String> OFFLINE_FILES = new HashSet<>();
  // Serial Port Profile UUID used for the RFCOMM connection to the GNSS receiver.
  private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final Object mainPrepareLock = new Object();
  private final Object renderPrepareLock = new Object();
  // Volatile, so a flag set on one thread is seen by other threads without taking the matching
  // lock.
  private volatile boolean mainPrepared = false;
  private volatile boolean renderPrepared = false;
  private volatile boolean packageDownloadRunning = false;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private SensorManager sensorManager;
  private SensorEventListener headingListener;
  // Offline license validation state. installOfflineLicense clears it through
  // clearOfflineLicenseCache right after it stores a new license.
  private volatile long offlineValidationAt = 0L;
  private volatile String offlineValidationRaw;
  private volatile OfflineLicenseValidation offlineValidationCache;
  private float lastHeadingDegrees = Float.NaN;
  private long lastHeadingEventAt = 0L;
  // Guards the assignment of externalGpsSocket on the reader thread. The other external GPS fields
  // are volatile because the reader thread writes them and plugin calls read them.
  private final Object externalGpsLock = new Object();
  private volatile BluetoothSocket externalGpsSocket;
  private volatile Thread externalGpsThread;
  private volatile boolean externalGpsRunning = false;
  private volatile float externalGpsAccuracy = 3f;
  private volatile int externalGpsFixQuality = 0;
  private volatile int externalGpsSatellites = 0;
  // NaN until a receiver sentence supplies a value, so "not yet reported" is distinct from any
  // real reading.
  private volatile float externalGpsHdop = Float.NaN;
  private volatile String externalGpsDeviceName = "";
  private volatile long externalGpsGstAt = 0L;
  private volatile long externalGpsLastGgaAt = 0L;

  static {
    OFFLINE_FILES.add("database.sqlite");
    OFFLINE_FILES.add("render-cache.sqlite");
    OFFLINE_FILES.add("basemap.lt.mbtiles");
    OFFLINE_FILES.add("hydrography.sqlite");
    OFFLINE_FILES.add("state-forests.sqlite");
    OFFLINE_FILES.add("habitats.sqlite");
    OFFLINE_FILES.add("forest-groups.sqlite");
  }

  // Returns two identifiers from separate helpers: a persistent device id, and a trial id kept
  // apart from it.
  @PluginMethod
  public void deviceIdentity(PluginCall call) {
    JSObject result = new JSObject();
    result.put("id", getOrCreateDeviceId());
    result.put("trialId", stableTrialDeviceId());
    call.resolve(result);
  }

  @PluginMethod
  public void editionInfo(PluginCall call) {
    JSObject result = new JSObject();
    // "edition" is derived from the same isOfflineEdition() flag as "offline", so the two values
    // always agree.
    result.put("offline", isOfflineEdition());
    result.put("applicationId", getContext().getPackageName());
    result.put("edition", isOfflineEdition() ? "offline" : "online");
    call.resolve(result);
  }

  @PluginMethod
  public void notificationState(PluginCall call) {
    JSObject result = new JSObject();
    result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    // True on Android 13 (API 33, TIRAMISU) and later, where posting notifications needs a runtime
    // grant rather than only the settings toggle.
    result.put("runtimePermission", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    result.put("sdk", Build.VERSION.SDK_INT);
    call.resolve(result);
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      // FLAG_ACTIVITY_NEW_TASK is needed because getContext() is not necessarily an Activity, and
      // starting an activity from a non-activity context without it throws. The catch turns that
      // failure, or a device without this settings screen, into a rejection.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Nepavyko atidaryti pranesimu nustatymu.", error);
    }
  }

  // Builds the request an administrator needs in order to issue an offline license for this phone.
  // It is returned as a JSON string so the user can copy it out. generated_at is an ISO-8601 UTC
  // instant.
  @PluginMethod
  public void offlineLicenseRequest(PluginCall call) {
    if (!isOfflineEdition()) {
      call.reject("\u0160i funkcija skirta tik AG Mi\u0161ko GIS Offline programai.");
      return;
    }
    try {
      JSONObject request = new JSONObject();
      request.put("kind", "ag-misko-gis-offline-request-v1");
      request.put("v", "1");
      request.put("application_id", getContext().getPackageName());
      request.put("device_key_sha256", offlineDeviceKeySha256());
      request.put("generated_at", Instant.now().toString());
      JSObject result = new JSObject();
      result.put("request", request.toString());
      // Read back from the request object, so the returned hash always matches the one inside the
      // request text.
      result.put("deviceKeySha256", request.getString("device_key_sha256"));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Nepavyko paruo\u0161ti \u0161io telefono offline licencijos u\u017eklausos.", error);
    }
  }

  @PluginMethod
  public void installOfflineLicense(PluginCall call) {
    if (!isOfflineEdition()) {
      call.reject("\u0160i funkcija skirta tik AG Mi\u0161ko GIS Offline programai.");
      return;
    }
    // A missing argument defaults to "" and is trimmed, so input made only of whitespace is
    // rejected as empty.
    String rawLicense = call.getString("license", "").trim();
    if (rawLicense.isEmpty()) {
      call.reject("\u012eklijuokite administratoriaus atsi\u0173st\u0105 offline licencijos JSON.");
      return;
    }
    try {
      // Malformed JSON throws JSONException here. The catch reports the parser message to the
      // user.
      JSONObject license = new JSONObject(rawLicense);
      OfflineLicenseValidation validation = validateOfflineLicense(license);
      if (!validation.valid) {
        call.reject(validation.reason);
        return;
      }
      // Only a license that passed validation is stored. It is saved re-serialized from the parsed
      // object, not as the raw text that was pasted in.
      prefs().edit().putString(OFFLINE_LICENSE_PREF, license.toString()).apply();
      clearOfflineLicenseCache();
      JSObject result = new JSObject();
      result.put("valid", true);
      // optString returns "" for absent keys, so a license without these fields still resolves
      // successfully.
      result.put("licenseId", license.optString("license_id"));
      result.put("label", license.optString("label"));
      result.put("expiresAt", license.optString("expires_at"));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Offline licencijos \u012fdiegti nepavyko: " + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void installAppUpdate(PluginCall call) {
    String url = call.getString("download_url", "").trim();
    // Lower-cased before the pattern check, so upper-case hex is also accepted. Exactly 64 hex
    // characters hold the 256 bits of a SHA-256 digest.
    String checksum = call.getString("checksum_sha256", "").trim().toLowerCase(Locale.ROOT);
    if (!url.startsWith("https://")) {
      call.reject("Programos naujinys turi b\u016bti pateiktas saugiu HTTPS adresu.");
      return;
    }
    if (!checksum.matches("^[a-f0-9]{64}$")) {
      call.reject("Naujinio SHA-256 kontrolin\u0117 suma netinkama.");
      return;
    }
    // From Android 8 (API 26, O) the app needs the per-app "install unknown apps" grant. Without
    // it the settings screen is opened and the call is rejected, so the user grants it and presses
    // update again. A failure to open settings is ignored because the rejection still follows.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && !getContext().getPackageManager().canRequestPackageInstalls()) {
      try {
        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getContext().getPackageName()));
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(settings);
      } catch (RuntimeException ignored) {
      }
      call.reject("Vien\u0105 kart\u0105 leiskite \u201eAG Mi\u0161ko GIS\u201c diegti naujinius i\u0161 \u0161io \u0161altinio, tada gr\u012f\u017ekite ir paspauskite \u201eAtnaujinti\u201c.");
      return;
    }
    // Download and staging run on a separate thread because network I/O is not allowed on the main
    // thread; the call is resolved or rejected from that thread.
    new Thread(() -> {
      try {
        // Progress starts at 0 of 0 because the size is not known yet. The "installing" step later
        // reports the file length as both done and total.
        emitAppUpdateProgress("downloading", 0, 0, "Siun\u010diamas programos naujinys\u2026");
        File apk = downloadAppUpdate(url, checksum);
        emitAppUpdateProgress("installing", apk.length(), apk.length(),
          "Tikrinama programa ir perduodama Android diegimui\u2026");
        stageAppUpdate(apk);
        JSObject result = new JSObject();
        // "queued" means the APK was handed to the Android installer, not that the update is
        // already installed.
        result.put("queued", true);
        result.put("message", "Naujinys perduotas Android diegimui.");
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Programos naujinimo nepavyko paruo\u0161ti: " + friendlyDownloadError(error), error);
      }
    }, "ag-misko-gis-app-update").start();
  }

  @PluginMethod
  public void appInfo(PluginCall call) {
    try {
      PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      JSObject result = new JSObject();
      // versionName can be null, so it is sent as "" to keep the field a string.
      result.put("version", info.versionName == null ? "" : info.versionName);
      result.put("versionCode", packageVersionCode(info));
      result.put("packageName", info.packageName);
      call.resolve(result);
    } catch (PackageManager.NameNotFoundException error) {
      call.reject("Nepavyko nustatyti \u012fdiegtos programos versijos.", error);
    }
  }

  @PluginMethod
  public void licenseState(PluginCall call) {
    JSObject result = new JSObject();
    // The offline edition never has an activation token; its expiry and validity come only from
    // the stored license check.
    if (isOfflineEdition()) {
      OfflineLicenseValidation validation = offlineLicenseValidation();
      result.put("token", JSONObject.NULL);
      result.put("leaseExpiresAt", validation.license == null ? JSONObject.NULL : validation.license.optString("expires_at", ""));
      result.put("valid", validation.valid);
      result.put("offline", true);
      result.put("reason", validation.reason == null ? "" : validation.reason);
      if (validation.license != null) {
        result.put("licenseId", validation.license.optString("license_id", ""));
        result.put("label", validation.license.optString("label", ""));
      }
      call.resolve(result);
      return;
    }
    // For the online edition, missing preferences give a null token and expiry, license type
    // "standard" and 4 grace days. Validity is computed from the lease expiry string alone.
    String token = prefs().getString("activation_token", null);
    String leaseExpiresAt = prefs().getString("lease_expires_at", null);
    result.put("token", token);
    result.put("leaseExpiresAt", leaseExpiresAt);
    result.put("licenseExpiresAt", prefs().getString("license_expires_at", null));
    result.put("licenseType", prefs().getString("license_type", "standard"));
    result.put("offlineGraceDays", prefs().getInt("offline_grace_days", 4));
    result.put("valid", isLeaseValid(leaseExpiresAt));
    call.resolve(result);
  }

  @PluginMethod
  public void ensureLocationPermission(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED) {
      resolveLocationPermission(call);
      return;
    }
    // Capacitor routes the user's answer to the method named by this string, so it must match
    // locationPermissionCallback exactly.
    requestPermissionForAlias("location", call, "locationPermissionCallback");
  }

  @PermissionCallback
  private void locationPermissionCallback(PluginCall call) {
    resolveLocationPermission(call);
  }

  private void resolveLocationPermission(PluginCall call) {
    // The alias state is reported as-is. The two direct checks below decide "granted", because the
    // user may allow only approximate location.
    PermissionState state = getPermissionState("location");
    boolean fine = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
      == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")
      == PackageManager.PERMISSION_GRANTED;
    JSObject result = new JSObject();
    result.put("state", state.toString());
    // Either precise or approximate access counts as granted; "precise" tells them apart.
    result.put("granted", fine || coarse);
    result.put("precise", fine);
    call.resolve(result);
  }

  @PluginMethod
  public void startLocationWatch(PluginCall call) {
    // Permissions are checked directly rather than by alias, so approximate-only access can still
    // start a watch through the network provider.
    boolean fine = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
      == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")
      == PackageManager.PERMISSION_GRANTED;
    if (!fine && !coarse) {
      call.reject("Vietos leidimas nesuteiktas.");
      return;
    }
    try {
      // Both sources are stopped first, so a repeated call never leaves two listeners registered
      // or the Bluetooth receiver running alongside.
      stopExternalGpsInternal();
      stopNativeLocationWatch();
      locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null) {
        call.reject("Telefone vietos nustatymo paslauga nepasiekiama.");
        return;
      }
      // GPS is used only with fine permission, while the network provider also works with coarse
      // permission. For example, with coarse only and network enabled, gps is false and only
      // network updates are requested.
      boolean gps = fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (!gps && !network) {
        call.reject("Telefone i\u0161jungtas vietos nustatymas. \u012ejunkite GPS ir bandykite dar kart\u0105.");
        return;
      }
      locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          emitLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
      };
      if (gps) {
        // GPS updates arrive every 1000 ms or every 0.5 m of movement, network updates every 2000
        // ms or 1.0 m. Both are delivered on the main looper.
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          1000L,
          0.5f,
          locationListener,
          Looper.getMainLooper()
        );
      }
      if (network) {
        locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          2000L,
          1.0f,
          locationListener,
          Looper.getMainLooper()
        );
      }
      // The best last known fix is emitted at once and also returned, so the UI has a position
      // before the first new update arrives.
      Location last = bestLastKnownLocation(gps, network);
      if (last != null) {
        emitLocation(last);
      }
      JSObject result = new JSObject();
      result.put("watching", true);
      result.put("gps", gps);
      result.put("network", network);
      if (last != null) {
        result.put("location", locationPayload(last));
      }
      call.resolve(result);
    } catch (SecurityException error) {
      // Removes any listener already registered, for example when GPS registered and the network
      // request then threw, so a failed start leaves nothing running.
      stopNativeLocationWatch();
      call.reject("Android neleido naudoti tikslios vietos.", error);
    } catch (Exception error) {
      stopNativeLocationWatch();
      call.reject("GPS paleisti nepavyko: " + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void stopLocationWatch(PluginCall call) {
    stopNativeLocationWatch();
    stopExternalGpsInternal();
    call.resolve(new JSObject().put("watching", false));
  }

  @PluginMethod
  public void ensureBluetoothPermission(PluginCall call) {
    // Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so the request is skipped and
    // the result reports granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || getPermissionState("bluetooth") == PermissionState.GRANTED) {
      resolveBluetoothPermission(call);
      return;
    }
    requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
  }

  @PermissionCallback
  private void bluetoothPermissionCallback(PluginCall call) {
    resolveBluetoothPermission(call);
  }

  private void resolveBluetoothPermission(PluginCall call) {
    boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || ContextCompat.checkSelfPermission(getContext(), "android.permission.BLUETOOTH_CONNECT")
        == PackageManager.PERMISSION_GRANTED;
    call.resolve(new JSObject().put("granted", granted));
  }

  @PluginMethod
  public void listBluetoothGpsDevices(PluginCall call) {
    if (!hasBluetoothPermission()) {
      call.reject("Bluetooth leidimas nesuteiktas.");
      return;
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      call.reject("\u0160iame telefone Bluetooth nepasiekiamas.");
      return;
    }
    if (!adapter.isEnabled()) {
      call.reject("\u012ejunkite Bluetooth telefone.");
      return;
    }
    try {
      JSONArray devices = new JSONArray();
      // Lists only paired devices, not a discovery scan. Blank or missing names get a generic
      // label, and "type" is the raw integer device type.
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        JSObject item = new JSObject();
        item.put("name", device.getName() == null || device.getName().trim().isEmpty()
          ? "Bluetooth \u012frenginys" : device.getName());
        item.put("address", device.getAddress());
        item.put("type", device.getType());
        devices.put(item);
      }
      call.resolve(new JSObject().put("devices", devices));
    } catch (SecurityException error) {
      call.reject("Android neleido perskaityti suporuot\u0173 Bluetooth \u012frengini\u0173.", error);
    }
  }

  @PluginMethod
  public void startExternalGps(PluginCall call) {
    if (!hasBluetoothPermission()) {
      call.reject("Bluetooth leidimas nesuteiktas.");
      return;
    }
    String address = call.getString("address", "").trim();
    if (address.isEmpty()) {
      call.reject("Nepasirinkta geodezin\u0117 antena.");
      return;
    }
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      call.reject("\u012ejunkite Bluetooth telefone.");
      return;
    }
    // Phone location and any earlier receiver session are stopped before this session is marked as
    // running.
    stopNativeLocationWatch();
    stopExternalGpsInternal();
    externalGpsRunning = true;
    externalGpsThread = new Thread(() -> {
      // Tracks whether the call was already resolved, so a later failure sends only a status event
      // and never a second answer to the same call.
      boolean responded = false;
      try {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        externalGpsDeviceName = device.getName() == null ? address : device.getName();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
        // The socket is published under the lock before the blocking connect(), so other threads
        // can reach it while connect() is still waiting.
        synchronized (externalGpsLock) {
          externalGpsSocket = socket;
        }
        socket.connect();
        // A stop requested during connect() clears the flag; the new socket is then closed and the
        // thread returns without answering the call.
        if (!externalGpsRunning) {
          try {
            socket.close();
          } catch (IOException ignored) {
          }
          return;
        }
        JSObject response = new JSObject();
        response.put("connected", true);
        response.put("watching", true);
        response.put("name", externalGpsDeviceName);
        response.put("address", address);
        // The call is resolved as soon as the link is up. Later positions and status come as
        // events from parseNmeaSentence and notifyExternalGpsStatus.
        call.resolve(response);
        responded = true;
        notifyExternalGpsStatus("connected", "Prisijungta prie " + externalGpsDeviceName);
        try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
          String line;
          // The flag is checked before each blocking readLine(), so a stop takes effect after the
          // next line arrives or when the stream ends. Bytes are read as US-ASCII text lines and
          // trimmed before parsing.
          while (externalGpsRunning && (line = reader.readLine()) != null) {
            parseNmeaSentence(line.trim());
          }
        }
        // Reached while still running only when the receiver closed the stream, so a deliberate
        // stop does not report a lost connection.
        if (externalGpsRunning) {
          notifyExternalGpsStatus("disconnected", "Bluetooth GPS ry\u0161ys nutr\u016bko.");
        }
      } catch (Exception error) {
        String message = "Prie antenos prisijungti nepavyko: "
          + (error.getMessage() == null ? "patikrinkite poravim\u0105" : error.getMessage());
        // Errors are reported only while running, so the exception caused by an intentional stop
        // stays silent.
        if (externalGpsRunning) {
          if (!responded) call.reject(message, error);
          notifyExternalGpsStatus("error", message);
        }
      } finally {
        // Runs on every exit path, including the early return, so socket and thread state are
        // always released through the shared stop routine.
        stopExternalGpsInternal();
      }
    }, "ag-external-gnss");
    externalGpsThread.start();
  }

}
