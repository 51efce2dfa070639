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
/*
 * Bridges a web layer to native Android features as a Capacitor plugin. File calls decode Base64
 * into the app cache and hand the file to other apps through a FileProvider URI, while navigation
 * calls fire view intents with a web fallback. The compass watch turns rotation-vector sensor
 * events into throttled, smoothed headings sent as "headingUpdate" events. External GNSS support
 * parses NMEA GST, GGA and RMC sentences into shared volatile fix state, then emits
 * "locationUpdate" and "externalGpsStatus" events. Stopping the receiver resets that state and
 * releases the socket under a lock.
 */
/*
 * Connects the web layer to on-device GIS data through a Capacitor plugin. It checks the license
 * before data work, installs GIS data from an HTTPS download, a picked ZIP package or individually
 * picked files, and answers HTTP-style requests from local databases. License state, download
 * bookkeeping and per-file data versions all live in the one preferences store returned by
 * prefs(). Every install runs on a background thread, reports progress through listener events,
 * records the data version and then calls sealInstalledData(). request() later calls
 * assertDeviceSeal() whenever installed data exists. Native location and heading watches are held
 * in fields and stopped when the plugin is destroyed.
 */
/*
 * Serves the app's offline GIS requests from SQLite files on the device: a status summary, parcel
 * lookup by cadastre or unique number, saved registry permit and project snapshots for one
 * cadastre, registry markers inside a map box, and compact render cells per map layer. Each
 * handler opens the main or render database in try-with-resources and builds a JSONObject. It
 * passes the result to resolveJson with an HTTP-style code: 200 on success, 404 when not found,
 * 409 for a package without the needed table, 422 for bad input. Cadastre numbers become a lookup
 * key "dddd/dddd:n", with leading zeros dropped after the colon, the same way in searchCadastre
 * and registryRecords.
 */
/*
 * Answers offline GIS requests for a Capacitor app from local SQLite files, and resolves each
 * PluginCall with a JSON payload and a status code. Viewport handlers read a four-number bbox and
 * select rows whose stored bounds overlap it, for parcels, forests, roads, nature areas, habitats
 * and water. Point handlers look up features at a coordinate. Forest details are merged from a
 * details table, then overlaid with the forest group whose polygon contains the point. Basemap
 * tiles come from an MBTiles file. Every handler opens and closes its own database inside
 * try-with-resources, except applyForestGroupAtPoint, which borrows the caller's open database.
 */
/*
 * Serves map features for a Capacitor web layer as GeoJSON read from local SQLite files.
 * Bounding-box queries first narrow candidates through a grid table by cell key. They then keep
 * only rows whose stored min/max longitude and latitude envelope overlaps the box, and a per-layer
 * mapper renames columns into the property names the map reads. Forest results can be enriched in
 * place from a details table keyed by geo code. Point lookups search one cell and confirm with an
 * exact point-in-geometry test. Cached cell blobs are read in batches and merged, with duplicates
 * dropped by id.
 */
/*
 * Manages the on-device GIS data for a Capacitor plugin: SQLite databases and related files kept
 * in a "gis" folder of the app's private files directory, plus a package download handed to
 * Android's DownloadManager. All reads go through openMain or openRender. Each switches its
 * database's journal mode once, guarded by a lock and a volatile flag, then opens the file
 * read-only; installing a new file clears that flag so the next open prepares it again. Imports
 * copy a content Uri into a ".part" file and rename it into place only after the copy succeeds.
 * The package download keeps its id, URL, checksum, version and sizes in shared preferences, so a
 * later call with the same URL and checksum resumes polling the same system download instead of
 * starting a new one.
 */
/*
 * Downloads large GIS data packages over HTTP and checks free storage before downloading and
 * before extracting. Resumable range requests and retries carry the package download, and
 * low-level connection error text is turned into one shorter message. An app update APK is
 * downloaded separately, and its SHA-256 hash is checked before it is moved into place. Both
 * downloads send a bearer token from the stored preferences when one is set, and report progress
 * through time-throttled emit calls. Partial package bytes stay on disk so a later attempt can
 * append to them, while the update always starts over in a temporary file.
 */
/*
 * Local support code for a Capacitor plugin that answers app requests from on-device SQLite data
 * and checks whether the app holds a usable license. An offline license is a JSON object stored in
 * preferences and bound to this phone through the SHA-256 of an Android keystore public key. It is
 * accepted only after its fields pass checks and an ECDSA signature over a fixed-order text form
 * verifies against an issuer key bundled in the assets. The result is cached for 30 seconds per
 * stored string. The remaining helpers build grid cell keys, count and read SQLite rows, turn
 * cursor values into JSON, and test points against GeoJSON polygons.
 */
package lt.ag.miskogis;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Surface;
import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline GIS API plugin for Android.
 *
 * Parcel, forest, road and registry data is read from the installed SQLite
 * packages; compact render cells are read from the render cache.
 *
 * The "location" alias groups coarse and fine access so that one request asks for both. The
 * "bluetooth" alias holds only BLUETOOTH_CONNECT, which exists as a runtime permission from
 * Android 12 (API 31, S) onward; the Bluetooth methods treat older releases as already granted.
 */
@CapacitorPlugin(
  name = "GisLocalApi",
  permissions = {
    @Permission(alias = "location", strings = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    }),
    @Permission(alias = "bluetooth", strings = {
      Manifest.permission.BLUETOOTH_CONNECT
    })
  }
)
public class GisLocalApiPlugin extends Plugin {
  // Immutable result of checking an offline license. A valid result carries the parsed license and
  // an empty reason. An invalid result carries a reason and a null license, which is why
  // licenseState checks license for null before reading its fields.
  // Outcome of an offline check. A valid result holds the license and an empty reason, while an
  // invalid result holds a message and a null license.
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
  // Exact, case-sensitive display names that offlineFilesSelected accepts; any picked file whose
  // name is not in this set stops the whole import with an error.
  // Holds bare file names that ensureInstallSpace counts when it sums ZIP entry sizes; entries
  // whose names are not in the set add nothing.
  private static final Set<String> OFFLINE_FILES = new HashSet<>();
  // Serial Port Profile UUID used for the RFCOMM connection to the GNSS receiver.
  private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  // Each lock serialises the one-time journal-mode switch for its own database, so preparing the
  // main file never waits on the render file.
  private final Object mainPrepareLock = new Object();
  private final Object renderPrepareLock = new Object();
  // Volatile so the unlocked fast-path check in prepareReadOnlyDatabase sees a value set under
  // the lock by another thread; copyOfflineFile resets it to false when it installs a new file.
  private volatile boolean mainPrepared = false;
  private volatile boolean renderPrepared = false;
  // Volatile so that the reset in the worker thread's finally block is seen by later callers; the
  // check-and-set itself happens under synchronized(this) in startPackageDownload.
  private volatile boolean packageDownloadRunning = false;
  // Paired with locationListener: updates are removed only when both are set.
  private LocationManager locationManager;
  private LocationListener locationListener;
  // Cleared together with headingListener in stopNativeHeadingWatch, unlike locationManager, which
  // is kept after a stop.
  private SensorManager sensorManager;
  private SensorEventListener headingListener;
  // Offline license validation state. installOfflineLicense clears it through
  // clearOfflineLicenseCache right after it stores a new license.
  private volatile long offlineValidationAt = 0L;
  // Cache of the last offline check: the raw stored license text, its result and when it was
  // computed. All three are written together in offlineLicenseValidation and cleared together in
  // clearOfflineLicenseCache.
  private volatile String offlineValidationRaw;
  private volatile OfflineLicenseValidation offlineValidationCache;
  // NaN marks "no heading yet", so the first sensor sample is taken as is and not smoothed.
  // NaN means no heading has been received yet; stopNativeHeadingWatch restores NaN and a zero
  // event time so a later watch never reports a stale value.
  private float lastHeadingDegrees = Float.NaN;
  private long lastHeadingEventAt = 0L;
  // Guards the assignment of externalGpsSocket on the reader thread. The other external GPS fields
  // are volatile because the reader thread writes them and plugin calls read them.
  // Guards the hand-off of externalGpsSocket, so exactly one caller takes the socket and closes
  // it.
  private final Object externalGpsLock = new Object();
  private volatile BluetoothSocket externalGpsSocket;
  private volatile Thread externalGpsThread;
  private volatile boolean externalGpsRunning = false;
  // Accuracy in metres, shared by GST and GGA parsing and read by every emitted location; the
  // stop path does not reset it.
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
    boolean fine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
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
    boolean fine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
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
      || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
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
      // A later start replaces externalGpsThread, so this session's checks and its final stop no
      // longer touch the new session's flag and socket.
      Thread session = Thread.currentThread();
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
          if (externalGpsThread == session) externalGpsSocket = socket;
        }
        socket.connect();
        // A stop or a later start requested during connect() ends this session; the new socket is
        // then closed and the thread returns without answering the call.
        if (!externalGpsRunning || externalGpsThread != session) {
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
          while (externalGpsRunning && externalGpsThread == session && (line = reader.readLine()) != null) {
            parseNmeaSentence(line.trim());
          }
        }
        // Reached while still running only when the receiver closed the stream, so a deliberate
        // stop does not report a lost connection.
        if (externalGpsRunning && externalGpsThread == session) {
          notifyExternalGpsStatus("disconnected", "Bluetooth GPS ry\u0161ys nutr\u016bko.");
        }
      } catch (Exception error) {
        String message = "Prie antenos prisijungti nepavyko: "
          + (error.getMessage() == null ? "patikrinkite poravim\u0105" : error.getMessage());
        // Errors are reported only while running, so the exception caused by an intentional stop
        // stays silent.
        if (externalGpsRunning && externalGpsThread == session) {
          if (!responded) call.reject(message, error);
          notifyExternalGpsStatus("error", message);
        }
      } finally {
        // Runs on every exit path, including the early return, so socket and thread state are
        // always released through the shared stop routine, unless a later start took over.
        if (externalGpsThread == session) stopExternalGpsInternal();
      }
    }, "ag-external-gnss");
    externalGpsThread.start();
  }

    // An RMC position is emitted only if no GGA arrived within this many milliseconds, so RMC
    // serves as a fallback and does not duplicate GGA updates.
    private static final long EXTERNAL_GPS_GGA_RTK_WINDOW_MS = 1500L;
    // A GST accuracy counts as current for 5 seconds; after that, GGA sentences fall back to the
    // HDOP-based estimate alone.
    private static final long EXTERNAL_GPS_GST_FRESH_MS = 5000L;


    @PluginMethod
    public void stopExternalGps(PluginCall call) {
        stopExternalGpsInternal();
        call.resolve(new JSObject().put("watching", false));
    }

    @PluginMethod
    public void openNavigation(PluginCall call) {
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        if (latitude == null || longitude == null || !Double.isFinite(latitude) || !Double.isFinite(longitude)) {
            call.reject("Nenurodytos tinkamos sklypo koordinatės.");
            return;
        }

        // Locale.US keeps a decimal point whatever the device locale, e.g. 54.6872, 25.2797 gives
        // "54.687200,25.279700".
        String destination = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        try {
            Uri navigationUri = Uri.parse("google.navigation:q=" + Uri.encode(destination) + "&mode=d");
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
            navigationIntent.setPackage("com.google.android.apps.maps");
            // The Google Maps app is used only when resolveActivity finds it; otherwise control
            // falls through to the browser URL below.
            if (navigationIntent.resolveActivity(getContext().getPackageManager()) != null) {
                getActivity().startActivity(navigationIntent);
                call.resolve(new JSObject().put("opened", "google-maps"));
                return;
            }

            Uri webUri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destination) + "&travelmode=driving");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
            getActivity().startActivity(webIntent);
            call.resolve(new JSObject().put("opened", "maps-link"));
        } catch (ActivityNotFoundException exception) {
            call.reject("Telefone nerasta navigacijos programėlė.", exception);
        } catch (Exception exception) {
            call.reject("Nepavyko atidaryti navigacijos: " + exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void openWoodAccounting(PluginCall call) {
        // A missing or blank cadastre leaves the query parameter off entirely, so the deep link
        // still opens the app.
        String cadastre = call.getString("cadastre", "").trim();
        Uri.Builder builder = new Uri.Builder().scheme("agmiskoapskaita").authority("open");
        if (!cadastre.isEmpty()) builder.appendQueryParameter("cadastre", cadastre);

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setPackage("lt.ag.miskoapskaita");
        // A missing target app resolves with opened=false rather than rejecting, which lets the
        // caller treat it as a normal outcome.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.resolve(new JSObject().put("opened", false));
            return;
        }

        try {
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (ActivityNotFoundException exception) {
            call.resolve(new JSObject().put("opened", false));
        }
    }

    @PluginMethod
    public void openPdf(PluginCall call) {
        String base64 = call.getString("base64", "");
        String requestedName = call.getString("filename", "AG-Misko-GIS-ataskaita.pdf");
        if (base64.isEmpty()) {
            call.reject("PDF failas negautas.");
            return;
        }

        try {
            byte[] pdfBytes = Base64.decode(base64, Base64.DEFAULT);
            // Requires at least 5 bytes starting with the "%PDF" signature, so non-PDF data never
            // reaches the viewer.
            if (pdfBytes.length < 5 || pdfBytes[0] != '%' || pdfBytes[1] != 'P' || pdfBytes[2] != 'D' || pdfBytes[3] != 'F') {
                call.reject("Gautas failas nėra PDF dokumentas.");
                return;
            }

            // Any character outside letters, digits, '.', '_' and '-' becomes '-', e.g. "my
            // report/1.pdf" gives "my-report-1.pdf"; slashes can't survive, so the file stays in
            // the reports folder.
            String safeName = requestedName.replaceAll("[^A-Za-z0-9._-]", "-");
            // The extension check ignores case, so "A.PDF" is kept, while "report" becomes
            // "report.pdf".
            if (!safeName.toLowerCase(Locale.ROOT).endsWith(".pdf")) safeName += ".pdf";
            File directory = new File(getContext().getCacheDir(), "reports");
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Nepavyko paruošti ataskaitų aplanko.");
                return;
            }

            File pdfFile = new File(directory, safeName);
            // Append is false, so a previous report with the same name is overwritten.
            try (FileOutputStream output = new FileOutputStream(pdfFile, false)) {
                output.write(pdfBytes);
                output.flush();
            }

            // The authority must match the provider declared by the app, and getUriForFile throws
            // IllegalArgumentException if the cache path is not configured for it. That exception
            // would land in the "corrupted data" branch below.
            Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", pdfFile);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getActivity().startActivity(viewIntent);
                call.resolve(new JSObject().put("opened", "viewer"));
            } catch (ActivityNotFoundException noViewerException) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(Intent.createChooser(sendIntent, "Atidaryti arba spausdinti PDF"));
                call.resolve(new JSObject().put("opened", "chooser"));
            }
        } catch (IllegalArgumentException exception) {
            call.reject("PDF duomenys sugadinti.", exception);
        } catch (Exception exception) {
            call.reject("PDF atidaryti nepavyko: " + exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void shareFile(PluginCall call) {
        String base64 = call.getString("base64", "");
        String requestedName = call.getString("filename", "AG-Misko-GIS-export.zip");
        // The MIME type is passed to the share intent unchanged, and unlike openPdf no extension
        // is appended to the name.
        String mimeType = call.getString("mimeType", "application/octet-stream");
        if (base64.isEmpty()) {
            call.reject("Eksporto failas negautas.");
            return;
        }

        try {
            byte[] fileBytes = Base64.decode(base64, Base64.DEFAULT);
            // Input that decodes to zero bytes is rejected here, so empty export files are never
            // shared.
            if (fileBytes.length == 0) {
                call.reject("Eksporto failas tuščias.");
                return;
            }

            String safeName = requestedName.replaceAll("[^A-Za-z0-9._-]", "-");
            File directory = new File(getContext().getCacheDir(), "exports");
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Nepavyko paruošti eksporto aplanko.");
                return;
            }

            File exportFile = new File(directory, safeName);
            try (FileOutputStream output = new FileOutputStream(exportFile, false)) {
                output.write(fileBytes);
                output.flush();
            }

            Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", exportFile);
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(shareIntent, "Išsaugoti arba bendrinti failą"));
            // Resolves once the chooser is launched; it does not tell whether the user picked a
            // target.
            call.resolve(new JSObject().put("opened", true));
        } catch (Exception exception) {
            call.reject("Eksporto failo atidaryti nepavyko: " + exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void startHeadingWatch(PluginCall call) {
        // Any earlier watch is stopped first, so repeated starts never leave two listeners
        // registered.
        stopNativeHeadingWatch();
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            call.reject("Telefone kompaso jutiklis nepasiekiamas.");
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Falls back to the magnetometer-based rotation vector when the fused one is missing.
        if (sensor == null) sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        if (sensor == null) {
            call.reject("Šiame telefone nėra kompaso krypties jutiklio.");
            return;
        }
        // Resetting here makes the first event of a new watch start fresh instead of blending with
        // an old heading.
        lastHeadingDegrees = Float.NaN;
        lastHeadingEventAt = 0;
        headingListener = new SensorEventListener() {
            private final float[] rotationMatrix = new float[9];
            private final float[] adjustedMatrix = new float[9];
            private final float[] orientationValues = new float[3];
            @Override
            public void onSensorChanged(SensorEvent event) {
                long timestamp = System.currentTimeMillis();
                // Events closer than 60 ms to the last emitted one are dropped, capping output
                // near 16 per second even though SENSOR_DELAY_GAME delivers faster.
                if (timestamp - lastHeadingEventAt < 60) return;
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                // ROTATION_0 is used when no activity is attached.
                int rotation = getActivity() == null ? Surface.ROTATION_0 : getActivity().getWindowManager().getDefaultDisplay().getRotation();
                // Remap the device axes to match the current screen rotation
                int axisX = SensorManager.AXIS_X;
                int axisY = SensorManager.AXIS_Y;
                if (rotation == Surface.ROTATION_90) {
                    axisX = SensorManager.AXIS_Y;
                    axisY = SensorManager.AXIS_MINUS_X;
                } else if (rotation == Surface.ROTATION_180) {
                    axisX = SensorManager.AXIS_MINUS_X;
                    axisY = SensorManager.AXIS_MINUS_Y;
                } else if (rotation == Surface.ROTATION_270) {
                    axisX = SensorManager.AXIS_MINUS_Y;
                    axisY = SensorManager.AXIS_X;
                }
                // If the remap fails the event is skipped and the timestamp is not advanced, so
                // the next event is tried at once.
                if (!SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, adjustedMatrix)) return;
                SensorManager.getOrientation(adjustedMatrix, orientationValues);
                // The azimuth from getOrientation lies in the range -pi to pi radians; adding 360
                // and taking the modulo maps it into 0 to 360 degrees.
                float targetHeading = (float) ((Math.toDegrees(orientationValues[0]) + 360.0) % 360.0);
                if (Float.isNaN(lastHeadingDegrees)) {
                    lastHeadingDegrees = targetHeading;
                } else {
                    // Smooth along the shortest arc between the previous and new heading
                    float difference = ((targetHeading - lastHeadingDegrees + 540.0f) % 360.0f) - 180.0f;
                    float smoothing = 0.28f;
                    // Moves 28% of the way toward the target and wraps. Continuing the example,
                    // (350 + 5.6 + 360) % 360 = 355.6.
                    lastHeadingDegrees = (lastHeadingDegrees + difference * smoothing + 360.0f) % 360.0f;
                }
                lastHeadingEventAt = timestamp;
                JSObject payload = new JSObject();
                payload.put("heading", lastHeadingDegrees);
                payload.put("accuracy", event.accuracy);
                payload.put("timestamp", timestamp);
                notifyListeners("headingUpdate", payload);
            }

            @Override
            public void onAccuracyChanged(Sensor changedSensor, int accuracy) {}
        };
        boolean registered = sensorManager.registerListener(headingListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        // On failure the same stop routine used at the start runs before the call is rejected.
        if (!registered) {
            stopNativeHeadingWatch();
            call.reject("Kompaso jutiklio paleisti nepavyko.");
            return;
        }
        JSObject result = new JSObject();
        result.put("watching", true);
        result.put("sensor", sensor.getName());
        call.resolve(result);
    }

    @PluginMethod
    public void stopHeadingWatch(PluginCall call) {
        stopNativeHeadingWatch();
        call.resolve(new JSObject().put("watching", false));
    }

    // GPS fixes count only if at most 2 minutes old, while network fixes of any age are accepted
    // and win when newer. Example: a 3-minute-old GPS fix is ignored and a 10-minute-old network
    // fix is returned.
    private Location bestLastKnownLocation(boolean includeGps, boolean includeNetwork) {
        Location best = null;
        try {
            if (includeGps) {
                Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null && System.currentTimeMillis() - gps.getTime() <= 120_000L) {
                    best = gps;
                }
            }
            if (includeNetwork) {
                Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (network != null) {
                    if (best == null || network.getTime() > best.getTime()) best = network;
                }
            }
        } catch (SecurityException ignored) {}
        return best;
    }

    private boolean hasBluetoothPermission() {
        // Before API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyExternalGpsStatus(String state, String message) {
        JSObject payload = new JSObject();
        payload.put("state", state);
        payload.put("message", message);
        payload.put("name", externalGpsDeviceName);
        notifyListeners("externalGpsStatus", payload);
    }

    private void parseNmeaSentence(String sentence) {
        // Sentences must start with '$' and have at least 6 characters; anything else is ignored.
        if (sentence == null || sentence.length() < 6 || sentence.charAt(0) != '$') return;
        int checksumIndex = sentence.indexOf('*');
        String body = checksumIndex > 0 ? sentence.substring(1, checksumIndex) : sentence.substring(1);
        try {
            // NMEA checksum: XOR of all characters between '$' and '*'
            if (checksumIndex > 0 && checksumIndex + 2 < sentence.length()) {
                int expected = 0;
                for (int index = 1; index < checksumIndex; index++) expected ^= sentence.charAt(index);
                int received = Integer.parseInt(sentence.substring(checksumIndex + 1, checksumIndex + 3), 16);
                if (expected != received) return;
            }
            // The limit of -1 keeps trailing empty fields, so field indexes stay aligned even when
            // the last values are blank.
            String[] fields = body.split(",", -1);
            if (fields.length == 0) return;
            String type = fields[0].toUpperCase(Locale.US);
            // Type matching uses endsWith, so any talker prefix is accepted. GST fields 6 and 7
            // are the latitude and longitude error deviations in metres.
            if (type.endsWith("GST") && fields.length > 7) {
                double latitudeError = parseNmeaNumber(fields[6], Double.NaN);
                double longitudeError = parseNmeaNumber(fields[7], Double.NaN);
                if (Double.isFinite(latitudeError) && Double.isFinite(longitudeError)) {
                    // Doubles the combined error, with a floor of 1 cm. Example: errors 0.012 and
                    // 0.016 give hypot 0.02 and accuracy 0.04.
                    externalGpsAccuracy = (float) Math.max(0.01, Math.hypot(latitudeError, longitudeError) * 2.0);
                    externalGpsGstAt = System.currentTimeMillis();
                }
            } else if (type.endsWith("GGA") && fields.length > 9) {
                // GGA fields 2 to 9 are latitude, its hemisphere, longitude, its hemisphere, fix
                // quality, satellite count, HDOP and altitude.
                double latitude = parseNmeaCoordinate(fields[2], fields[3], true);
                double longitude = parseNmeaCoordinate(fields[4], fields[5], false);
                int quality = (int) parseNmeaNumber(fields[6], 0);
                int satellites = (int) parseNmeaNumber(fields[7], 0);
                float hdop = (float) parseNmeaNumber(fields[8], Double.NaN);
                Double altitude = fields[9].isEmpty() ? null : parseNmeaNumber(fields[9], Double.NaN);
                // Quality 0 or unreadable coordinates clear the fix quality and send a "waiting"
                // status instead of a location.
                if (quality <= 0 || !Double.isFinite(latitude) || !Double.isFinite(longitude)) {
                    externalGpsFixQuality = 0;
                    notifyExternalGpsStatus("waiting", "Antena prijungta, laukiama GNSS sprendinio.");
                    return;
                }
                externalGpsFixQuality = quality;
                externalGpsSatellites = satellites;
                externalGpsHdop = hdop;
                float nmeaAccuracy = estimateNmeaAccuracy(quality, hdop);
                boolean hasFreshGstAccuracy = Float.isFinite(externalGpsAccuracy)
                    && externalGpsAccuracy > 0f
                    && System.currentTimeMillis() - externalGpsGstAt <= EXTERNAL_GPS_GST_FRESH_MS;
                // With a current GST the smaller value wins, but the stored value may already be
                // an earlier minimum. Otherwise the HDOP estimate replaces any old GST figure.
                externalGpsAccuracy = hasFreshGstAccuracy ? Math.min(externalGpsAccuracy, nmeaAccuracy) : nmeaAccuracy;
                externalGpsLastGgaAt = System.currentTimeMillis();
                emitExternalGpsLocation(latitude, longitude, altitude, null, null);
            } else if (type.endsWith("RMC") && fields.length > 8 && "A".equalsIgnoreCase(fields[2])) {
                double latitude = parseNmeaCoordinate(fields[3], fields[4], true);
                double longitude = parseNmeaCoordinate(fields[5], fields[6], false);
                // Speed over ground is given in knots; convert to m/s
                Double speed = fields[7].isEmpty() ? null : parseNmeaNumber(fields[7], 0) * 0.514444;
                Double bearing = fields[8].isEmpty() ? null : parseNmeaNumber(fields[8], Double.NaN);
                if (Double.isFinite(latitude) && Double.isFinite(longitude)
                    && System.currentTimeMillis() - externalGpsLastGgaAt > EXTERNAL_GPS_GGA_RTK_WINDOW_MS) {
                    // The emitted fix quality and satellite count are those left by the last GGA.
                    emitExternalGpsLocation(latitude, longitude, null, bearing, speed);
                }
            }
        } catch (RuntimeException ignored) {}
    }

    // Values use the ddmm.mmmm layout for latitude and dddmm.mmmm for longitude. Example:
    // "02517.5000","E" gives 25 + 17.5/60 = 25.291667, and "S" or "W" makes the result negative. A
    // malformed number throws and is caught by the caller.
    private double parseNmeaCoordinate(String value, String hemisphere, boolean latitude) {
        if (value == null || value.isEmpty()) return Double.NaN;
        int degreeLength = latitude ? 2 : 3;
        if (value.length() <= degreeLength) return Double.NaN;
        double degrees = Double.parseDouble(value.substring(0, degreeLength));
        double minutes = Double.parseDouble(value.substring(degreeLength));
        double result = degrees + minutes / 60.0;
        if ("S".equalsIgnoreCase(hemisphere) || "W".equalsIgnoreCase(hemisphere)) result *= -1.0;
        return result;
    }

    private double parseNmeaNumber(String value, double fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private float estimateNmeaAccuracy(int quality, float hdop) {
        // A missing or non-positive HDOP is treated as 1.
        float horizontal = Float.isFinite(hdop) && hdop > 0 ? hdop : 1f;
        // GGA quality 4 is RTK fixed, 5 RTK float and 2 DGPS; each scales HDOP with its own floor.
        // Example: quality 4 with HDOP 0.8 gives max(0.02, 0.016) = 0.02 m.
        if (quality == 4) return Math.max(0.02f, horizontal * 0.02f);
        if (quality == 5) return Math.max(0.20f, horizontal * 0.25f);
        if (quality == 2) return Math.max(0.50f, horizontal * 0.75f);
        // Every other quality, including plain GNSS, gets at least 2.5 m, e.g. HDOP 1.2 gives 4.8
        // m.
        return Math.max(2.5f, horizontal * 4.0f);
    }

    private String externalFixLabel(int quality) {
        if (quality == 4) return "RTK FIX";
        if (quality == 5) return "RTK FLOAT";
        if (quality == 2) return "DGPS";
        if (quality == 1) return "GNSS";
        if (quality == 6) return "DR";
        // Codes without a name keep their number, e.g. "FIX 3", while 0 or a negative value shows
        // "NO FIX".
        return quality > 0 ? "FIX " + quality : "NO FIX";
    }

    private void emitExternalGpsLocation(double latitude, double longitude, Double altitude, Double bearing, Double speed) {
        JSObject payload = new JSObject();
        payload.put("latitude", latitude);
        payload.put("longitude", longitude);
        payload.put("accuracy", externalGpsAccuracy);
        // Non-finite optional values become null, so the web side never receives NaN.
        payload.put("altitude", altitude != null && Double.isFinite(altitude) ? altitude : null);
        payload.put("bearing", bearing != null && Double.isFinite(bearing) ? bearing : null);
        payload.put("speed", speed != null && Double.isFinite(speed) ? speed : null);
        // The timestamp is the phone clock at emit time, not the receiver's NMEA time.
        payload.put("timestamp", System.currentTimeMillis());
        payload.put("provider", "external-gnss");
        payload.put("source", "bluetooth");
        payload.put("fixQuality", externalGpsFixQuality);
        payload.put("fixLabel", externalFixLabel(externalGpsFixQuality));
        payload.put("satellites", externalGpsSatellites);
        payload.put("hdop", Float.isFinite(externalGpsHdop) ? externalGpsHdop : null);
        payload.put("deviceName", externalGpsDeviceName);
        notifyListeners("locationUpdate", payload);
    }

    private void stopExternalGpsInternal() {
        // Clearing the running flag first lets any loop that checks it stop before the socket is
        // closed.
        externalGpsRunning = false;
        externalGpsFixQuality = 0;
        externalGpsSatellites = 0;
        externalGpsHdop = Float.NaN;
        externalGpsGstAt = 0;
        externalGpsLastGgaAt = 0;
        BluetoothSocket socket;
        // The socket is swapped out under the lock so that concurrent stops close it at most once.
        synchronized (externalGpsLock) {
            socket = externalGpsSocket;
            externalGpsSocket = null;
        }
        if (socket != null) {
            // Closing the socket aborts any blocking read on it; close errors are ignored because
            // the connection is being discarded anyway.
            try { socket.close(); } catch (IOException ignored) {}
        }
        Thread thread = externalGpsThread;
        externalGpsThread = null;
        // The current thread is not interrupted, so a stop triggered from the reader thread itself
        // does not interrupt itself.
        if (thread != null && thread != Thread.currentThread()) thread.interrupt();
    }

    private void emitLocation(Location location) {
        // A null location sends nothing.
        if (location == null) return;
        notifyListeners("locationUpdate", locationPayload(location));
    }

  // Missing accuracy is sent as 0, but missing altitude, bearing and speed are sent as null, so
  // the JS side can tell "not reported" apart for those three; timestamp is the fix time in epoch
  // milliseconds.
  private JSObject locationPayload(Location location) {
    JSObject data = new JSObject();
    data.put("latitude", location.getLatitude());
    data.put("longitude", location.getLongitude());
    data.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0d);
    data.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
    data.put("bearing", location.hasBearing() ? location.getBearing() : null);
    data.put("speed", location.hasSpeed() ? location.getSpeed() : null);
    data.put("timestamp", location.getTime());
    data.put("provider", location.getProvider());
    return data;
  }

  // removeUpdates can throw SecurityException if location permission was revoked; it is swallowed
  // so teardown still completes and the listener reference is always cleared.
  private void stopNativeLocationWatch() {
    if (locationManager != null && locationListener != null) {
      try {
        locationManager.removeUpdates(locationListener);
      } catch (SecurityException ignored) {
      }
    }
    locationListener = null;
  }

  private void stopNativeHeadingWatch() {
    if (sensorManager != null && headingListener != null) {
      sensorManager.unregisterListener(headingListener);
    }
    headingListener = null;
    sensorManager = null;
    lastHeadingDegrees = Float.NaN;
    lastHeadingEventAt = 0;
  }

  // All three native watches are stopped before the base class teardown runs, so no callback can
  // reach a destroyed plugin.
  @Override
  protected void handleOnDestroy() {
    stopNativeLocationWatch();
    stopExternalGpsInternal();
    stopNativeHeadingWatch();
    super.handleOnDestroy();
  }

  // The offline edition is rejected here because it uses a separately signed offline license. The
  // token and lease expiry are required, and the lease must pass isLeaseValid, before anything is
  // stored.
  @PluginMethod
  public void saveLicense(PluginCall call) {
    if (isOfflineEdition()) {
      call.reject("Offline leidime įkelkite administratoriaus pasirašytą offline licenciją.");
      return;
    }
    String licenseToken = call.getString("token");
    String leaseExpiresAt = call.getString("leaseExpiresAt");
    String licenseExpiresAt = call.getString("licenseExpiresAt");
    String licenseType = call.getString("licenseType");
    Integer offlineGraceDays = call.getInt("offlineGraceDays", 4);
    if (licenseToken == null || leaseExpiresAt == null || !isLeaseValid(leaseExpiresAt)) {
      call.reject("Negaliojantis aktyvacijos atsakymas.");
      return;
    }
    // Grace days default to 4 and are clamped to at least 1: a value of 0 or -3 is stored as 1. An
    // empty or missing license type becomes "standard". The old license_expires_at is removed
    // first, so a response without one clears any stale expiry. apply() writes asynchronously.
    SharedPreferences.Editor editor = prefs().edit()
      .putString("activation_token", licenseToken)
      .putString("lease_expires_at", leaseExpiresAt)
      .putString(
        "license_type",
        licenseType == null || licenseType.isEmpty() ? "standard" : licenseType
      )
      .putInt("offline_grace_days", offlineGraceDays == null ? 4 : Math.max(1, offlineGraceDays))
      .remove("license_expires_at");
    if (licenseExpiresAt != null && !licenseExpiresAt.isEmpty()) {
      editor.putString("license_expires_at", licenseExpiresAt);
    }
    editor.apply();
    call.resolve();
  }

  // The offline edition removes only its offline license entry, while the online edition removes
  // all five activation keys. Both paths drop the cached offline license afterwards.
  @PluginMethod
  public void clearLicense(PluginCall call) {
    SharedPreferences.Editor editor = prefs().edit();
    if (isOfflineEdition()) {
      editor.remove("offline_license_v1");
    } else {
      editor.remove("activation_token")
        .remove("lease_expires_at")
        .remove("license_expires_at")
        .remove("license_type")
        .remove("offline_grace_days");
    }
    editor.apply();
    clearOfflineLicenseCache();
    call.resolve();
  }

  // In the offline edition nothing is changed, and the call always resolves.
  @PluginMethod
  public void invalidateLicenseLease(PluginCall call) {
    if (!isOfflineEdition()) {
      // Only the lease expiry is removed; the activation token is kept.
      prefs().edit().remove("lease_expires_at").apply();
    }
    call.resolve();
  }

  // The license is checked before the edition, so an unlicensed offline install sees the license
  // message. The picker accepts any MIME type and several files, and its result is handled in
  // offlineFilesSelected.
  @PluginMethod
  public void importOfflineFiles(PluginCall call) {
    if (!hasUsableLicense()) {
      call.reject(licenseFailureMessage());
      return;
    }
    if (isOfflineEdition()) {
      call.reject("Offline leidime pasirinkite vieną administratoriaus paruoštą GIS ZIP paketą.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(call, intent, "offlineFilesSelected");
  }

  // Here the edition is checked before the license, the reverse of importOfflineFiles. Only one
  // document can be picked, and the result goes to offlinePackageSelected.
  @PluginMethod
  public void importOfflinePackage(PluginCall call) {
    if (!isOfflineEdition()) {
      call.reject("Pilno ZIP paketo importas skirtas AG Miško GIS Offline programai.");
      return;
    }
    if (!hasUsableLicense()) {
      call.reject(licenseFailureMessage());
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(call, intent, "offlinePackageSelected");
  }

  @PluginMethod
  public void downloadOfflinePackage(PluginCall call) {
    if (!hasUsableLicense()) {
      call.reject(licenseFailureMessage());
      return;
    }
    if (isOfflineEdition()) {
      call.reject("AG Miško GIS Offline duomenų paketas įkeliamas iš telefono saugyklos, ne iš interneto.");
      return;
    }
    String url = call.getString("url");
    String checksum = call.getString("checksumSha256");
    String version = call.getString("version", "nepažymėta");
    long expectedSize = call.getData().optLong("expectedSize", 0);
    long expectedUnpackedSize = call.getData().optLong("expectedUnpackedSize", 0);
    if (
      url == null ||
      !url.toLowerCase(Locale.ROOT).startsWith("https://")
    ) {
      call.reject("GIS paketas turi būti pateiktas saugiu HTTPS adresu.");
      return;
    }
    if (checksum == null || !checksum.matches("(?i)^[a-f0-9]{64}$")) {
      call.reject("Valdymo pulte trūksta teisingos GIS paketo SHA-256 sumos.");
      return;
    }
    startPackageDownload(call, url, checksum, version, expectedSize, expectedUnpackedSize, true);
  }

  // Reports the background download state without starting anything. "pending" is false when there
  // is no system download. The stored version defaults to an empty string.
  @PluginMethod
  public void pendingOfflinePackage(PluginCall call) {
    try {
      JSONObject download = currentSystemDownloadState();
      JSObject payload = new JSObject();
      payload.put("pending", download != null);
      if (download != null) {
        payload.put("status", download.optString("status"));
        payload.put("completedBytes", download.optLong("completedBytes"));
        payload.put("totalBytes", download.optLong("totalBytes"));
        payload.put("version", prefs().getString(DOWNLOAD_VERSION, ""));
      }
      call.resolve(payload);
    } catch (Exception error) {
      call.reject("Nepavyko patikrinti foninio GIS atsisiuntimo: " + error.getMessage(), error);
    }
  }

  // Restarts using only the values saved by an earlier download. A missing download id (default
  // -1), URL or checksum resolves with pending=false instead of rejecting, so callers can invoke
  // this on every start. insideAppScreen is false here, unlike the user-started download.
  @PluginMethod
  public void resumeOfflinePackage(PluginCall call) {
    if (!hasUsableLicense()) {
      call.reject(licenseFailureMessage());
      return;
    }
    if (isOfflineEdition()) {
      JSObject payload = new JSObject();
      payload.put("pending", false);
      call.resolve(payload);
      return;
    }
    String url = prefs().getString(DOWNLOAD_URL, null);
    String checksum = prefs().getString(DOWNLOAD_CHECKSUM, null);
    if (
      prefs().getLong(DOWNLOAD_ID, -1) < 0 ||
      url == null ||
      checksum == null
    ) {
      JSObject payload = new JSObject();
      payload.put("pending", false);
      call.resolve(payload);
      return;
    }
    startPackageDownload(
      call,
      url,
      checksum,
      prefs().getString(DOWNLOAD_VERSION, "nepažymėta"),
      prefs().getLong(DOWNLOAD_EXPECTED_SIZE, 0),
      prefs().getLong(DOWNLOAD_UNPACKED_SIZE, 0),
      false
    );
  }

  // Runs download, SHA-256 check, space check, unpack, version recording and sealing in that order
  // on one worker thread. The PluginCall is resolved or rejected from that thread.
  private void startPackageDownload(
    PluginCall call,
    String url,
    String checksum,
    String version,
    long expectedSize,
    long expectedUnpackedSize,
    boolean insideAppScreen
  ) {
    // Check-and-set under the lock means a second concurrent call is rejected at once rather than
    // starting a second download into the same file.
    synchronized (this) {
      if (packageDownloadRunning) {
        call.reject("GIS paketas jau siunčiamas.");
        return;
      }
      packageDownloadRunning = true;
    }
    new Thread(() -> {
      File compressed = null;
      boolean verified = false;
      boolean installed = false;
      try {
        // getExternalFilesDir returns null when shared storage is unavailable; the no-backup
        // internal directory is used as a fallback.
        File downloadDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
          downloadDir = new File(getContext().getNoBackupFilesDir(), "gis-downloads");
        }
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
          throw new IllegalStateException("Nepavyko paruošti atsisiuntimo katalogo.");
        }
        // A fixed file name lets a resumed download and a fresh one use the same target file.
        compressed = new File(downloadDir, "gis-package.download");
        long downloaded = downloadWithSystemManager(
          url,
          checksum,
          version,
          compressed,
          expectedSize,
          expectedUnpackedSize,
          insideAppScreen
        );
        // With no expected size the total falls back to the downloaded count: expectedSize 0 and
        // 5,000,000 bytes downloaded reports 5,000,000 of 5,000,000.
        emitDownloadProgress(
          "verifying",
          downloaded,
          expectedSize > 0 ? expectedSize : downloaded,
          null,
          "Tikrinama SHA-256 kontrolinė suma…"
        );
        // On a mismatch the file and the system download record are both cleared, so the next
        // attempt starts from zero instead of resuming bad bytes.
        if (!sha256(compressed).equalsIgnoreCase(checksum)) {
          compressed.delete();
          clearSystemDownload(true);
          throw new IllegalArgumentException(
            "GIS paketo SHA-256 nesutampa. Failas gali būti nepilnas arba pakeistas."
          );
        }
        // From this point the file is complete and checked, so a failure deletes it rather than
        // keeping it for resume.
        verified = true;
        ensureInstallSpace(compressed, expectedUnpackedSize);
        List<String> manifest = installDownloadedPackage(compressed, expectedUnpackedSize);
        // data_version and one gis_file_version_ key per installed manifest entry are written in
        // one batch before the data is sealed.
        SharedPreferences.Editor editor = prefs()
          .edit()
          .putString("data_version", version);
        for (String entry : manifest) {
          editor.putString(FILE_VERSION_PREFIX + entry, version);
        }
        editor.apply();
        sealInstalledData();
        JSObject payload = new JSObject();
        payload.put("installed", new JSONArray(manifest));
        payload.put("version", version);
        payload.put("bytes", downloaded);
        payload.put("message", "GIS paketas sėkmingai įdiegtas.");
        emitDownloadProgress("complete", downloaded, downloaded, null, "GIS duomenys paruošti.");
        // Set only after the completion event, so the finally block deletes the compressed file
        // only after a full install.
        installed = true;
        clearSystemDownload(true);
        call.resolve(payload);
      } catch (Exception error) {
        // A verified package is not resumable; an unverified one may still be downloading.
        if (verified && compressed != null && compressed.exists()) {
          compressed.delete();
          clearSystemDownload(true);
        }
        // The resume hint is added only when the checksum was never reached and the system still
        // holds a pending download. The error event reports the partial file length, or 0 if no
        // file was created.
        boolean retainedForResume = !verified && hasPendingSystemDownload();
        String safeMessage = friendlyDownloadError(error);
        String resumeHint = retainedForResume
          ? " Android tęs siuntimą fone; užrakinus ekraną jis nesustos."
          : "";
        emitDownloadProgress(
          "error",
          compressed == null ? 0 : compressed.length(),
          expectedSize,
          null,
          safeMessage + resumeHint
        );
        call.reject(
          "Nepavyko atsisiųsti arba įdiegti GIS paketo: " + safeMessage + resumeHint,
          error
        );
      } finally {
        // On an unverified failure the partial file is deliberately left in place so the system
        // download can resume into it.
        if (installed && compressed != null && compressed.exists()) {
          compressed.delete();
        }
        // Always reset, whether the install succeeded or failed, so a later download can start.
        packageDownloadRunning = false;
      }
    }, "gis-package-download").start();
  }

  // A cancelled picker or a result without a URI rejects. Otherwise the ZIP is copied into a cache
  // staging file and hashed, then installed on a worker thread.
  @ActivityCallback
  private void offlinePackageSelected(PluginCall call, ActivityResult result) {
    if (call == null) {
      return;
    }
    if (
      result.getResultCode() != Activity.RESULT_OK ||
      result.getData() == null ||
      result.getData().getData() == null
    ) {
      call.reject("Offline GIS paketo pasirinkimas atšauktas.");
      return;
    }
    Uri uri = result.getData().getData();
    new Thread(() -> {
      File staged = null;
      try {
        JSObject progress = new JSObject();
        progress.put("phase", "copying");
        progress.put("files", 1);
        progress.put("file", displayName(uri));
        notifyListeners("offlineImportProgress", progress);
        File stagingDir = new File(getContext().getCacheDir(), "offline-package-import");
        if (!stagingDir.exists() && !stagingDir.mkdirs()) {
          throw new IOException("Nepavyko paruošti laikino GIS paketo katalogo.");
        }
        staged = new File(stagingDir, "gis-offline-package.zip");
        copyUriToFile(uri, staged);
        // The hash is enforced only when the offline license supplies a non-empty expected value;
        // otherwise any package is installed.
        String expectedPackageSha = offlineDataPackageSha256();
        String actualPackageSha = sha256(staged);
        if (!expectedPackageSha.isEmpty() && !actualPackageSha.equalsIgnoreCase(expectedPackageSha)) {
          throw new SecurityException(
            "Pasirinktas GIS paketas nėra skirtas šiai offline licencijai (SHA-256 nesutampa)."
          );
        }
        // Both the space check and the install get 0 as the unpacked size, because a picked
        // package comes with no expected size.
        ensureInstallSpace(staged, 0);
        emitDownloadProgress("installing", 0, 0, null, "Diegiamas vietinis GIS paketas…");
        List<String> manifest = installDownloadedPackage(staged, 0);
        // The first ten characters of the ISO-8601 instant are its UTC calendar date, so the
        // version is "offline-" followed by that date.
        String version = "offline-" + Instant.now().toString().substring(0, 10);
        SharedPreferences.Editor editor = prefs()
          .edit()
          .putString("data_version", version);
        for (String entry : manifest) {
          editor.putString(FILE_VERSION_PREFIX + entry, version);
        }
        editor.apply();
        sealInstalledData();
        // The staging copy is deleted before resolving on success, and in the catch block on
        // failure, so it is never left behind.
        staged.delete();
        JSObject payload = new JSObject();
        payload.put("installed", new JSONArray(manifest));
        payload.put("version", version);
        payload.put("message", "Offline GIS paketas sėkmingai įdiegtas ir susietas su šiuo telefonu.");
        emitDownloadProgress("complete", 1, 1, null, "Offline GIS duomenys paruošti.");
        call.resolve(payload);
      } catch (Exception error) {
        if (staged != null && staged.exists()) {
          staged.delete();
        }
        call.reject("Nepavyko įdiegti offline GIS paketo: " + friendlyDownloadError(error), error);
      }
    }, "gis-offline-package-import").start();
  }

  // Several picks arrive as ClipData and a single pick as getData(); ClipData is preferred when
  // present.
  @ActivityCallback
  private void offlineFilesSelected(PluginCall call, ActivityResult result) {
    if (call == null) {
      return;
    }
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("Offline duomenų pasirinkimas atšauktas.");
      return;
    }
    Intent data = result.getData();
    List<Uri> uris = new ArrayList<>();
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        uris.add(clip.getItemAt(i).getUri());
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    if (uris.isEmpty()) {
      call.reject("Nepasirinktas nė vienas offline duomenų failas.");
      return;
    }
    new Thread(() -> {
      try {
        JSObject copying = new JSObject();
        copying.put("phase", "copying");
        copying.put("files", uris.size());
        notifyListeners("offlineImportProgress", copying);
        JSONArray installed = new JSONArray();
        for (Uri uri : uris) {
          String name = displayName(uri);
          // Names are checked one by one while copying, so an invalid name throws after earlier
          // files were already copied; in that case no version keys or seal are written.
          if (!OFFLINE_FILES.contains(name)) {
            throw new IllegalArgumentException(
              "Netinkamas failas „" + name + "“. Leidžiami GIS failai: database.sqlite, render-cache.sqlite, basemap.lt.mbtiles, hydrography.sqlite, state-forests.sqlite, habitats.sqlite."
            );
          }
          copyOfflineFile(uri, name);
          installed.put(name);
          JSObject copied = new JSObject();
          copied.put("phase", "copied");
          copied.put("file", name);
          copied.put("completed", installed.length());
          copied.put("total", uris.size());
          notifyListeners("offlineImportProgress", copied);
        }
        // Manual imports get the "rankinis-" prefix plus the UTC date. Only the files copied in
        // this import get new version keys.
        String version = "rankinis-" + Instant.now().toString().substring(0, 10);
        SharedPreferences.Editor editor = prefs().edit().putString("data_version", version);
        for (int i = 0; i < installed.length(); i++) {
          editor.putString(FILE_VERSION_PREFIX + installed.getString(i), version);
        }
        editor.apply();
        sealInstalledData();
        JSObject payload = new JSObject();
        payload.put("installed", installed);
        payload.put("message", "Offline duomenys sėkmingai įdiegti.");
        call.resolve(payload);
      } catch (Exception error) {
        call.reject("Nepavyko įdiegti offline duomenų: " + error.getMessage(), error);
      }
    }, "gis-offline-import").start();
  }

  // Failures are returned as resolved JSON with an HTTP-like status (403, 404, 500, 503) rather
  // than as rejections, so the web layer can handle them like server responses.
  @PluginMethod
  public void request(PluginCall call) {
    if (!hasUsableLicense()) {
      resolveJson(call, 403, message(licenseFailureMessage()));
      return;
    }
    String path = call.getString("path", "");
    JSObject query = call.getObject("query", new JSObject());
    String body = call.getString("body");
    try {
      // The device seal is checked only once data has been installed, so a fresh install can still
      // reach status and the basemap routes.
      if (hasInstalledData()) {
        assertDeviceSeal();
      }
      // The routes before the main database check use their own data sources; every later route
      // needs mainDbFile and gets a 503 when it is absent.
      if (path.equals("/api/gis/status")) {
        status(call);
      } else if (path.startsWith("/api/gis/basemap/")) {
        basemapTile(call, path);
      } else if (path.equals("/api/hydrography/viewport")) {
        hydrographyViewport(call, query);
      } else if (path.equals("/api/state-forests/viewport")) {
        stateForestsViewport(call, query);
      } else if (!mainDbFile().isFile()) {
        resolveJson(call, 503, message("GIS duomenų bazės failai dar neparsiųsti. Atidarykite „Atnaujinimai“ ir atsisiųskite GIS duomenų paketą."));
      } else if (path.equals("/api/cadastre/search")) {
        searchCadastre(call, query.optString("number", ""));
      } else if (path.equals("/api/cutting-permits")) {
        registryRecords(call, query, true);
      } else if (path.equals("/api/management-projects")) {
        registryRecords(call, query, false);
      } else if (path.equals("/api/registry-markers/viewport")) {
        registryMarkersViewport(call, query);
      } else if (path.equals("/api/gis/render-cells")) {
        renderCells(call, body);
      } else if (path.equals("/api/gis/identify")) {
        // org.json's optDouble returns NaN for a missing lng or lat, and that NaN is passed
        // through to identify unchanged.
        identify(call, query.optDouble("lng"), query.optDouble("lat"));
      } else if (path.equals("/api/forest/intersect")) {
        forestIntersect(call, body);
      } else if (path.equals("/api/forest/details")) {
        forestDetails(call, query);
      } else if (path.equals("/api/gis/render-window")) {
        renderWindow(call, query);
      } else if (path.equals("/api/natura/viewport")) {
        natureViewport(call, query, false);
      } else if (path.equals("/api/habitat/viewport")) {
        natureViewport(call, query, true);
      } else {
        resolveJson(call, 404, message("Vietinė Android GIS užklausa dar nepalaikoma: " + path));
      }
    } catch (Exception error) {
      // Any exception from a route, including a failed seal check, becomes a 500 JSON response
      // carrying the exception message.
      resolveJson(call, 500, message("Vietinės GIS bazės klaida: " + error.getMessage()));
    }
  }

    // Cell size of the render grid, in degrees, returned to the caller as grid_cell_deg so it can
    // place the cell keys it receives.
    private static final double RENDER_GRID_DEG = 0.02d;


    // Builds the full readiness report. Table counts and metadata are read only when the main
    // database file exists. Otherwise every count is 0 and every full_lt_ready flag is false, and
    // the updated_at keys are left out entirely.
    private void status(PluginCall call) throws Exception {
        File main = mainDbFile();
        File render = renderDbFile();
        boolean ready = main.isFile();
        JSONObject payload = new JSONObject();
        payload.put("ready", ready);

        if (ready) {
            // The main database is opened only in the ready branch, so a missing file never
            // reaches openMain here.
            try (SQLiteDatabase db = openMain()) {
                payload.put("parcels", estimatedCount(db, "gis_parcels"));
                payload.put("forests", estimatedCount(db, "gis_forests"));
                payload.put("roads", estimatedCount(db, "gis_roads"));
                payload.put("forest_details", estimatedCount(db, "gis_forest_details"));
                payload.put("natura_areas", exactCount(db, "gis_natura_areas"));
                payload.put("habitats", currentHabitatCount(db));
                // Metadata flags count as set only when stored exactly as "1". A missing entry
                // falls back to "0" and reads as false.
                payload.put("cadastre_full_lt_ready", mainMeta(db, "cadastre.full_lt_ready", "0").equals("1"));
                payload.put("forest_full_lt_ready", mainMeta(db, "forest.full_lt_ready", "0").equals("1"));
                payload.put("road_full_lt_ready", mainMeta(db, "road.full_lt_ready", "0").equals("1"));
                payload.put("cadastre_updated_at", mainMeta(db, "cadastre.updated_at", null));
                payload.put("forest_updated_at", mainMeta(db, "forest.updated_at", null));
                payload.put("road_updated_at", mainMeta(db, "road.updated_at", null));
                // Snapshot tables may be absent from an installed package, so their counts fall
                // back to 0 instead of querying a missing table.
                payload.put("permit_snapshots", hasTable(db, "gis_permit_snapshots") ? exactCount(db, "gis_permit_snapshots") : 0L);
                payload.put("project_snapshots", hasTable(db, "gis_project_snapshots") ? exactCount(db, "gis_project_snapshots") : 0L);
            }
        } else {
            for (String key : new String[] {"parcels", "forests", "roads", "forest_details", "natura_areas", "habitats", "permit_snapshots", "project_snapshots"}) payload.put(key, 0);
            payload.put("cadastre_full_lt_ready", false);
            payload.put("forest_full_lt_ready", false);
            payload.put("road_full_lt_ready", false);
        }

        // Free space is measured on the volume that holds the GIS directory, whether or not any
        // data is installed.
        payload.put("storage_free_bytes", gisDir().getUsableSpace());
        payload.put("render_cache", renderStatus(render));
        JSONObject dataPackage = new JSONObject();
        // A stored data_version wins. Without one, the label depends only on whether the main
        // database file exists.
        String version = prefs().getString("data_version", ready ? "vietinė bazė" : "neįdiegtas");
        dataPackage.put("version", version);
        JSONObject files = new JSONObject();
        // Every file entry is checked against the same version string, so all files are reported
        // under one package version.
        files.put("database.sqlite", installedFileState("database.sqlite", main, version));
        files.put("render-cache.sqlite", installedFileState("render-cache.sqlite", render, version));
        files.put("basemap.lt.mbtiles", installedFileState("basemap.lt.mbtiles", basemapFile(), version));
        files.put("hydrography.sqlite", installedFileState("hydrography.sqlite", hydrographyFile(), version));
        files.put("state-forests.sqlite", installedFileState("state-forests.sqlite", stateForestsFile(), version));
        files.put("habitats.sqlite", installedFileState("habitats.sqlite", habitatsFile(), version));
        files.put("forest-groups.sqlite", installedFileState("forest-groups.sqlite", forestGroupsFile(), version));
        dataPackage.put("files", files);
        // Size in megabytes is bytes divided by 1048576. For example, a 52428800-byte basemap
        // reports 50.0, and a missing file reports 0.0.
        dataPackage.put("basemap", new JSONObject()
                .put("ready", basemapFile().isFile())
                .put("size_mb", basemapFile().length() / (double) (1024 * 1024)));
        payload.put("map_addons", new JSONObject());
        payload.put("data_package", dataPackage);
        resolveJson(call, 200, payload);
    }

    // Tries the cadastre key first and the 12-digit unique number second. It returns the first
    // parcel row found, wrapped as a one-feature GeoJSON collection.
    private void searchCadastre(PluginCall call, String raw) throws Exception {
        // All whitespace is removed, and backslashes, hyphens and dots all become slashes, so
        // "1234-5678:0012" becomes "1234/5678:0012".
        String compact = raw.trim().replaceAll("\\s+", "").replace('\\', '/').replace('-', '/').replace('.', '/');
        // The unique number keeps only the digits of the raw input, so "4400 1234 5678" gives
        // "440012345678".
        String unique = raw.replaceAll("\\D", "");
        // Both formats can match at once. "1234/5678:1234" also yields the 12 digits
        // "123456781234", and then the unique number is tried only if the cadastre key finds
        // nothing.
        boolean looksCadastre = compact.matches("^\\d{4}/\\d{4}:\\d{1,6}$");
        boolean looksUnique = unique.matches("^\\d{12}$");
        if (!looksCadastre && !looksUnique) {
            resolveJson(call, 422, message("Neteisingas kadastro arba unikalaus objekto numerio formatas."));
            return;
        }

        // Leading zeros after the colon are dropped through Integer.parseInt, so "1234/5678:0012"
        // is looked up as "1234/5678:12".
        String key = looksCadastre ? compact.substring(0, compact.lastIndexOf(':') + 1) + Integer.parseInt(compact.substring(compact.lastIndexOf(':') + 1)) : null;
        try (SQLiteDatabase db = openMain()) {
            Cursor row = null;
            String matchedBy = null;
            if (key != null) {
                // A cursor that finds a row is kept open as row and closed in the finally block
                // below. A cursor with no row is closed at once.
                Cursor result = db.rawQuery("SELECT * FROM gis_parcels WHERE cadastre_key=? LIMIT 1", new String[] {key});
                if (result.moveToFirst()) { row = result; matchedBy = "cadastre_number"; }
                else result.close();
            }
            // Runs only when the cadastre key was absent or matched nothing.
            if (row == null && looksUnique) {
                Cursor result = db.rawQuery("SELECT * FROM gis_parcels WHERE unique_number=? LIMIT 1", new String[] {unique});
                if (result.moveToFirst()) { row = result; matchedBy = "unique_number"; }
                else result.close();
            }
            try {
                if (row == null) {
                    // The message names the unique number whenever the input had 12 digits, even
                    // if the cadastre key was tried first.
                    resolveJson(call, 404, message(looksUnique ? "Sklypo pagal unikalų objekto numerį telefone įdiegtoje duomenų bazėje nerasta." : "Sklypo nėra telefone įdiegtoje duomenų bazėje."));
                    return;
                }
                JSONObject feature = parcelFeature(row);
                JSONObject collection = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray().put(feature));
                // resolved_number and unique_number prefer the stored parcel properties and fall
                // back to the caller's normalised input.
                resolveJson(call, 200, new JSONObject()
                        .put("number", compact)
                        .put("resolved_number", feature.getJSONObject("properties").optString("KADASTRO_NR", compact))
                        .put("matched_by", matchedBy)
                        .put("unique_number", feature.getJSONObject("properties").optString("UNIKALUS_NR", unique))
                        .put("source", "android-offline")
                        .put("featureCollection", collection));
            } finally {
                if (row != null) row.close();
            }
        }
    }

    // Returns saved registry snapshots for one cadastre number. The permits flag chooses between
    // the permit and project tables and the name of the result array.
    private void registryRecords(PluginCall call, JSObject request, boolean permits) throws Exception {
        // Only literal spaces are removed here, and dots are not turned into slashes, so this
        // accepts a narrower set of inputs than searchCadastre.
        String raw = request.optString("number", "").trim().replace(" ", "").replace('\\', '/').replace('-', '/');
        if (!raw.matches("^\\d{4}/\\d{4}:\\d{1,6}$")) {
            resolveJson(call, 422, message("Neteisingas kadastrinio numerio formatas."));
            return;
        }
        String key = raw.substring(0, raw.lastIndexOf(':') + 1) + Integer.parseInt(raw.substring(raw.lastIndexOf(':') + 1));
        String table = permits ? "gis_permit_snapshots" : "gis_project_snapshots";

        try (SQLiteDatabase db = openMain()) {
            // A package without the snapshot table gets 409 rather than an empty 200 list.
            if (!hasTable(db, table)) {
                resolveJson(call, 409, message("Telefone įdiegtas senesnis GIS paketas be išsaugotų registrų kopijų."));
                return;
            }

            JSONArray records = new JSONArray();
            int currentCount = 0;
            String checkedAt = null;
            String newestRegistryDate = null;
            // Rows still shown in the registry (missing_since NULL) come first, each group ordered
            // by most recently seen.
            try (Cursor snapshots = db.rawQuery(
                    "SELECT payload_json,first_seen_at,last_seen_at,missing_since FROM " + table
                            + " WHERE cadastre_key=? ORDER BY missing_since IS NULL DESC,last_seen_at DESC",
                    new String[] { key })) {
                while (snapshots.moveToNext()) {
                    JSONObject item;
                    // Rows whose payload is not valid JSON are skipped without failing the
                    // request.
                    try {
                        item = new JSONObject(text(snapshots, "payload_json", "{}"));
                    } catch (Exception ignored) {
                        continue;
                    }
                    // Empty payloads are skipped too, so they count in neither count nor
                    // history_count.
                    if (item.length() == 0) continue;

                    String firstSeen = text(snapshots, "first_seen_at", "");
                    String lastSeen = text(snapshots, "last_seen_at", "");
                    String missingSince = text(snapshots, "missing_since", "");
                    boolean live = missingSince.isEmpty();
                    item.put("snapshot_first_seen_at", firstSeen.isEmpty() ? JSONObject.NULL : firstSeen);
                    item.put("snapshot_last_seen_at", lastSeen.isEmpty() ? JSONObject.NULL : lastSeen);
                    item.put("snapshot_missing_since", missingSince.isEmpty() ? JSONObject.NULL : missingSince);
                    item.put("is_snapshot", true);
                    // Every record here is a stored copy, so is_live is always false, even for
                    // rows still present in the registry.
                    item.put("is_live", false);

                    // The newest last_seen_at is picked by plain string comparison. The first row
                    // always sets it, even when its value is empty.
                    if (newestRegistryDate == null || lastSeen.compareTo(newestRegistryDate) > 0) {
                        newestRegistryDate = lastSeen;
                        checkedAt = lastSeen;
                    }

                    // A permit is archived only when it has disappeared from the registry. For a
                    // live permit, the payload's own is_current is left untouched.
                    if (permits) {
                        item.put("is_archive", !live);
                        if (!live) item.put("is_current", false);
                        item.put("source", live ? "our-permit-snapshot" : "our-permit-history");
                        item.put("archive_note", live
                                ? "Išsaugota mūsų duomenų bazėje. Registre paskutinį kartą matyta " + registryDate(lastSeen) + "."
                                : "Išsaugota mūsų duomenų bazėje. Registre paskutinį kartą matyta " + registryDate(lastSeen) +
                                        "; nuo " + registryDate(missingSince) + " neberodoma.");
                    } else {
                        // A project counts as archive when it has disappeared, or when its payload
                        // does not mark it is_current.
                        item.put("is_archive", !live || !item.optBoolean("is_current", false));
                        if (!live) item.put("is_current", false);
                        item.put("source", live ? "our-project-snapshot" : "our-project-history");
                        if (!live) {
                            String missingNote = "Mūsų bazėje išsaugota registro kopija: paskutinį kartą matyta " +
                                    registryDate(lastSeen) + ", nuo " + registryDate(missingSince) + " registre neberodoma.";
                            // The disappearance note is appended to any existing notes. trim
                            // removes the leading space when there were none.
                            item.put("notes", (item.optString("notes", "") + " " + missingNote).trim());
                        }
                    }
                    // Only live records marked is_current are counted as current. history_count is
                    // every other record returned.
                    if (live && item.optBoolean("is_current", false)) currentCount += 1;
                    records.put(item);
                }
            }

            // The registry check time, when stored, takes precedence over the newest snapshot date.
            if (hasTable(db, "gis_registry_cadastres")) {
                // The checked-at column follows the permits flag. A NULL value or a missing row
                // keeps the newest snapshot date as checked_at.
                try (Cursor checked = db.rawQuery("SELECT "
                                + (permits ? "permits_checked_at" : "projects_checked_at")
                                + " FROM gis_registry_cadastres WHERE cadastre_key=? LIMIT 1",
                        new String[] { key })) {
                    if (checked.moveToFirst() && !checked.isNull(0)) {
                        checkedAt = checked.getString(0);
                    }
                }
            }

            resolveJson(call, 200, new JSONObject()
                    .put("ready", true)
                    .put("online", false)
                    .put("cached", true)
                    .put("offline_saved", true)
                    .put("source", "offline-package-snapshots")
                    .put("number", raw)
                    .put("count", records.length())
                    .put("current_count", currentCount)
                    .put("history_count", records.length() - currentCount)
                    .put("checked_at", checkedAt == null ? JSONObject.NULL : checkedAt)
                    .put(permits ? "permits" : "projects", records));
        }
    }

    // Cuts a stored timestamp to its first ten characters for the notes. Null or empty gives a
    // dash.
    private String registryDate(String value) {
        return value == null || value.isEmpty() ? "–" : value.substring(0, Math.min(10, value.length()));
    }

    // Returns registry markers inside the requested box as GeoJSON points, with project and permit
    // counts and flags.
    private void registryMarkersViewport(PluginCall call, JSObject request) throws Exception {
        // The box comes from the "bbox[]" field, in the order west, south, east, north. Indexes 0
        // and 2 bound longitude, and 1 and 3 bound latitude.
        JSONArray bbox = arrayValue(request.opt("bbox[]"));
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }
        // The limit defaults to 12000 and is clamped to 1..15000. A request for 20000 returns at
        // most 15000 rows, and 0 becomes 1.
        int limit = Math.max(1, Math.min(request.optInt("limit", 12000), 15000));
        try (SQLiteDatabase db = openMain()) {
            if (!hasTable(db, "gis_registry_markers")) {
                resolveJson(call, 409, message("Telefone įdiegtas senesnis GIS paketas be registrų žymeklių."));
                return;
            }
            JSONArray features = new JSONArray();
            // The limit is joined into the SQL as a clamped int, while the box edges are bound as
            // parameters.
            try (Cursor rows = db.rawQuery(
                    "SELECT cadastre_number,lng,lat,project_count,permit_count FROM gis_registry_markers " +
                    "WHERE lng>=? AND lng<=? AND lat>=? AND lat<=? LIMIT " + limit,
                    new String[] { String.valueOf(bbox.optDouble(0)), String.valueOf(bbox.optDouble(2)), String.valueOf(bbox.optDouble(1)), String.valueOf(bbox.optDouble(3)) })) {
                while (rows.moveToNext()) {
                    int projectCount = rows.getInt(rows.getColumnIndexOrThrow("project_count"));
                    int permitCount = rows.getInt(rows.getColumnIndexOrThrow("permit_count"));
                    // Coordinates are written in GeoJSON order, longitude first.
                    features.put(new JSONObject()
                            .put("type", "Feature")
                            .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(number(rows, "lng")).put(number(rows, "lat"))))
                            .put("properties", new JSONObject()
                                    .put("cadastre_number", text(rows, "cadastre_number", ""))
                                    .put("has_project", projectCount > 0)
                                    .put("has_permit", permitCount > 0)
                                    .put("project_count", projectCount)
                                    .put("permit_count", permitCount)));
                }
            }
            resolveJson(call, 200, new JSONObject()
                    .put("source", "android-offline")
                    .put("count", features.length())
                    .put("featureCollection", new JSONObject().put("type", "FeatureCollection").put("features", features)));
        }
    }

    // Returns render cells for the cadastre, forest and road layers inside the box. Only cells the
    // caller does not already hold are read.
    private void renderCells(PluginCall call, String payloadText) throws Exception {
        // A null payload is treated as empty, which then fails the bbox check with 422.
        JSONObject payload = payloadText == null ? new JSONObject() : new JSONObject(payloadText);
        JSONArray bbox = payload.optJSONArray("bbox");
        // A missing zoom counts as 0, below every layer threshold, so no layer is required.
        double zoom = payload.optDouble("zoom", 0d);
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }

        // One list of grid keys is computed for the box and shared by all three layers.
        List<Long> keys = cellKeys(bbox.optDouble(0), bbox.optDouble(1), bbox.optDouble(2), bbox.optDouble(3));
        JSONObject known = payload.optJSONObject("known");
        JSONObject cellPayload = new JSONObject();
        JSONObject requiredKeys = new JSONObject();
        JSONObject readyMap = new JSONObject();

        try (SQLiteDatabase db = openRender()) {
            // At zoom 11 only the road layer is required. At 12 forest is added, and at 12.5
            // cadastre.
            for (String type : new String[] {"cadastre", "forest", "road"}) {
                // Each layer is only served from its own minimum zoom level.
                boolean required = type.equals("cadastre") ? zoom >= 12.5d : type.equals("forest") ? zoom >= 12d : zoom >= 10d;
                // A layer is served only when the render cache marks it ready with "1".
                boolean available = meta(db, type + ".ready", "0").equals("1");
                readyMap.put(type, available);
                // Layers that are skipped still get an empty key list and an empty cell object, so
                // the response always has all three layer keys.
                if (!required || !available) {
                    requiredKeys.put(type, new JSONArray());
                    cellPayload.put(type, new JSONObject());
                    continue;
                }
                requiredKeys.put(type, toJsonArray(keys));
                // The caller sends the keys it already holds for each layer. With no known entry,
                // every required key is read.
                Set<Long> knownKeys = longSet(known == null ? null : known.optJSONArray(type));
                List<Long> missing = new ArrayList<>();
                // With required keys [a, b, c] and known [b], only a and c are read from the
                // database.
                for (Long key : keys) if (!knownKeys.contains(key)) missing.add(key);
                cellPayload.put(type, readCells(db, type, missing));
            }
        }

        JSONObject result = new JSONObject();
        result.put("source", "android-offline");
        result.put("renderer", "persistent-render-cells");
        result.put("grid_cell_deg", RENDER_GRID_DEG);
        result.put("required", requiredKeys);
        result.put("cells", cellPayload);
        result.put("ready", readyMap);
        resolveJson(call, 200, result);
    }

    // The bbox is read from the "bbox[]" option and zoom defaults to 0. Each layer is queried only
    // at or above its own zoom threshold and is otherwise an empty collection. For example, zoom
    // 11.5 fills only road, zoom 12 fills forest and road, and zoom 12.5 fills all three.
    private void renderWindow(PluginCall call, JSObject options) throws Exception {
        JSONArray bbox = arrayValue(options.opt("bbox[]"));
        double zoom = options.optDouble("zoom", 0);
        // Anything other than exactly four bbox values gets a 422 and queries nothing.
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos žemėlapio ribos."));
            return;
        }
        JSONObject result = new JSONObject().put("source", "android-offline").put("renderer", "main-db-grid-fallback");
        result.put("cadastre", zoom >= 12.5 ? featuresByBbox("gis_parcels", "gis_parcels_grid", bbox, 6500, "cadastre") : emptyFc());
        result.put("forest", zoom >= 12 ? featuresByBbox("gis_forests", "gis_forests_grid", bbox, 6500, "forest") : emptyFc());
        result.put("road", zoom >= 11 ? featuresByBbox("gis_roads", "gis_roads_grid", bbox, 7000, "road") : emptyFc());
        resolveJson(call, 200, result);
    }

    // A null body becomes an empty object, so a missing bbox yields 422 rather than an exception.
    // A body that is not valid JSON still throws out of this method.
    private void forestIntersect(PluginCall call, String data) throws Exception {
        JSONObject body = data == null ? new JSONObject() : new JSONObject(data);
        JSONArray bbox = body.optJSONArray("bbox");
        if (bbox == null || bbox.length() != 4) {
            resolveJson(call, 422, message("Neteisingos sklypo ribos."));
            return;
        }
        JSONArray rows = forestFeaturesByBbox(bbox, 10000);
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", rows);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("featureCollection", fc));
    }

    // Parcel and forest lookups are independent. A miss is written as JSONObject.NULL, so both
    // keys are always present in the response.
    private void identify(PluginCall call, double lng, double lat) throws Exception {
        Object parcel = findFeatureAt("gis_parcels", "gis_parcels_grid", lng, lat, false);
        Object forest = findFeatureAt("gis_forests", "gis_forests_grid", lng, lat, true);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("lng", lng).put("lat", lat)
            .put("parcel", parcel == null ? JSONObject.NULL : parcel).put("forest", forest == null ? JSONObject.NULL : forest));
    }

    // Runs a two-stage lookup by geo_code: first the details table, restricted to sources starting
    // with cmf2024, then the plain gis_forests row. A blank geo_code skips both stages and ends in
    // 404. The database stays open through the group overlay so it can be reused there.
    private void forestDetails(PluginCall call, JSObject options) throws Exception {
        String geo = options.optString("geo_code", "").trim();
        JSONObject props = null;
        try (SQLiteDatabase db = openMain()) {
            if (!geo.isEmpty()) {
                try (Cursor c = db.rawQuery("SELECT * FROM gis_forest_details WHERE geo_code=? AND source LIKE 'cmf2024%' LIMIT 1", new String[]{geo})) {
                    if (c.moveToFirst()) {
                        // The stored attributes JSON is the base object. The named columns are
                        // then copied onto fixed upper-case keys through put.
                        props = new JSONObject(text(c, "attributes", "{}"));
                        put(props, "SKALS_1A", value(c, "stand_density"));
                        put(props, "BON", value(c, "bonitet"));
                        put(props, "SKL_TUR_HA", value(c, "volume_m3_ha"));
                        put(props, "TURIS", value(c, "volume_m3"));
                        put(props, "SKERSMUO", value(c, "diameter_cm"));
                        put(props, "AUGAVIETE", value(c, "site_type"));
                        put(props, "NAUD_VARD", value(c, "forest_group"));
                        put(props, "POGRUPIS", value(c, "forest_subgroup"));
                        put(props, "ARDAS1", value(c, "composition"));
                        props.put("__details_source", "CMF2 2024 Miško sklypai (Android offline)");
                        props.put("__details_loaded", true);
                    }
                }
                // This fallback runs only when the details table produced no row.
                if (props == null) {
                    try (Cursor f = db.rawQuery("SELECT * FROM gis_forests WHERE geo_code=? LIMIT 1", new String[]{geo})) {
                        if (f.moveToFirst()) {
                            props = forestFeature(f).getJSONObject("properties");
                            props.put("__details_source", "VMT einamųjų metų duomenys (Android offline)");
                            props.put("__details_loaded", true);
                        }
                    }
                }
            }
            // Missing coordinates default to NaN, so the group overlay runs only when both lng and
            // lat are finite numbers.
            if (props != null) {
                double lng = options.optDouble("lng", Double.NaN);
                double lat = options.optDouble("lat", Double.NaN);
                if (Double.isFinite(lng) && Double.isFinite(lat)) {
                    applyForestGroupAtPoint(db, props, lng, lat);
                }
                resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("properties", props));
                return;
            }
        }
        // Reached when geo_code was blank or neither table matched. The database is already closed
        // at this point.
        resolveJson(call, 404, message("Pilnos taksacijos įrašas nerastas telefone."));
    }

    // Prefers the separate forest-groups file when it exists and contains gis_forest_groups.
    // Otherwise it falls back to the main database passed in by the caller.
    private void applyForestGroupAtPoint(SQLiteDatabase db, JSONObject props, double lng, double lat) throws Exception {
        SQLiteDatabase gdb = forestGroupsFile().isFile() && sqliteHasTable(forestGroupsFile(), "gis_forest_groups")
            ? SQLiteDatabase.openDatabase(forestGroupsFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            : db;
        // Only close the database when it was opened here, not the caller's one
        boolean opened = gdb != db;
        try {
            // The table check matters because the main-database fallback may lack the table.
            // Returning here leaves props unchanged.
            try (Cursor exists = gdb.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='gis_forest_groups' LIMIT 1", null)) {
                if (!exists.moveToFirst()) return;
            }
            // The bounding-box filter keeps only candidates whose extent covers the point. Sorting
            // by extent area puts the smallest, most specific polygon first, and at most 80
            // candidates are examined.
            try (Cursor c = gdb.rawQuery(
                "SELECT group_no,subgroup_no,group_label,subgroup_label,resolution_date,resolution_no,geometry_json " +
                    "FROM gis_forest_groups WHERE min_lng<=? AND max_lng>=? AND min_lat<=? AND max_lat>=? " +
                    "ORDER BY (max_lng-min_lng)*(max_lat-min_lat) ASC LIMIT 80",
                new String[]{String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat)}
            )) {
                while (c.moveToNext()) {
                    // A candidate whose extent covers the point but whose polygon rings do not is
                    // skipped.
                    if (!pointInArcGisRings(lng, lat, forestGroupRings(text(c, "geometry_json", "")))) continue;
                    Object group = value(c, "group_no");
                    Object sub = value(c, "subgroup_no");
                    // Group values are written under both the plain and the __OFFICIAL_ keys.
                    // NAUD_VARD and POGRUPIS here replace the values set from the details table.
                    put(props, "MISKO_GRUPE", group);
                    put(props, "GRUPE", group);
                    put(props, "NAUD_VARD", value(c, "group_label"));
                    put(props, "MISKO_POGRUPIS", sub);
                    put(props, "POGRUPIS", value(c, "subgroup_label"));
                    put(props, "__OFFICIAL_FOREST_GROUP", group);
                    put(props, "__OFFICIAL_FOREST_GROUP_TEXT", value(c, "group_label"));
                    put(props, "__OFFICIAL_FOREST_SUBGROUP", sub);
                    put(props, "__OFFICIAL_FOREST_SUBGROUP_TEXT", value(c, "subgroup_label"));
                    props.put("__FOREST_GROUP_SOURCE", "VMT Miškų pogrupiai (Android offline DB)");
                    put(props, "__FOREST_GROUP_RESOLUTION_DATE", value(c, "resolution_date"));
                    put(props, "__FOREST_GROUP_RESOLUTION_NO", value(c, "resolution_no"));
                    // Stopping at the first containing polygon means only one group is ever
                    // applied.
                    return;
                }
            }
        } finally {
            // The finally block also runs on the early returns. It closes only a database opened
            // in this method, never the caller's.
            if (opened) gdb.close();
        }
    }

    // Returns null for null or empty text, which pointInArcGisRings treats as not inside.
    // Otherwise it returns the parsed JSON array, after gzip decompression when the text carries
    // the prefix.
    private JSONArray forestGroupRings(String text) throws Exception {
        if (text == null || text.isEmpty()) return null;
        // "gz:" prefix marks base64-encoded gzip-compressed JSON
        if (text.startsWith("gz:")) {
            byte[] raw = Base64.decode(text.substring(3), Base64.DEFAULT);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // The loop keeps reading until read returns 0 or -1, appending each chunk to the
                // output buffer.
                for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
        }
        return new JSONArray(text);
    }

    // Applies the even-odd rule across all rings: each ring containing the point flips the result.
    // A point inside an outer ring gives true, and the same point also inside one hole flips back
    // to false. Entries that are not arrays are ignored.
    private boolean pointInArcGisRings(double lng, double lat, JSONArray rings) {
        if (rings == null) return false;
        boolean inside = false;
        for (int i = 0; i < rings.length(); i++) {
            JSONArray ring = rings.optJSONArray(i);
            if (ring != null && pointInRing(lng, lat, ring)) inside = !inside;
        }
        return inside;
    }

    // The path is split on '/' and z, x and y are taken from segments 4, 5 and 6. For example,
    // "/a/b/c/14/9300/5200" splits into "", a, b, c, 14, 9300, 5200. Non-numeric segments throw
    // NumberFormatException.
    private void basemapTile(PluginCall call, String path) throws Exception {
        String[] p = path.split("/");
        if (p.length < 7 || !basemapFile().isFile()) {
            resolveJson(call, 404, message("Offline bazinis žemėlapis neįdiegtas."));
            return;
        }
        int z = Integer.parseInt(p[4]);
        int x = Integer.parseInt(p[5]);
        int y = Integer.parseInt(p[6]);
        mbtilesTile(call, basemapFile(), z, x, y);
    }

    // Zoom outside 0..22 gets a 404 before any database access. This range also keeps 1 << z
    // within int.
    private void mbtilesTile(PluginCall call, File file, int z, int x, int yTop) throws Exception {
        if (z < 0 || z > 22) {
            resolveJson(call, 404, message("Žemėlapio mastelis nepalaikomas."));
            return;
        }
        // MBTiles stores rows in TMS order (Y axis flipped)
        int y = (1 << z) - 1 - yTop;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? LIMIT 1",
                new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(y)})) {
                if (!c.moveToFirst()) {
                    resolveJson(call, 404, message("Žemėlapio plytelė nerasta."));
                    return;
                }
                // The blob is returned as unwrapped base64 along with a content type sniffed by
                // imageType. This path resolves the call directly instead of going through
                // resolveJson.
                byte[] data = c.getBlob(0);
                JSObject res = new JSObject();
                res.put("status", 200);
                res.put("contentType", imageType(data));
                res.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
                call.resolve(res);
            }
        }
    }

    // The habitat flag selects the table, the default limit and the extra status filter.
    private void natureViewport(PluginCall call, JSObject options, boolean habitat) throws Exception {
        JSONArray b = arrayValue(options.opt("bbox[]"));
        if (b == null || b.length() != 4) {
            resolveJson(call, 422, message("Neteisingos gamtosaugos sluoksnio ribos."));
            return;
        }
        // The limit is clamped to 1..10000. For example, 0 becomes 1 and 50000 becomes 10000.
        // Being an int, it concatenates into the SQL as digits only.
        int limit = Math.max(1, Math.min(options.optInt("limit", habitat ? 4000 : 2500), 10000));
        String table = habitat ? "gis_habitats" : "gis_natura_areas";
        // Rows whose source_id starts with cmf2024- or cmf2024: are excluded. Habitats are further
        // limited to status 'patvirtintas'.
        String sql = "SELECT * FROM " + table + " WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=?"
            + " AND source_id NOT LIKE 'cmf2024-%' AND source_id NOT LIKE 'cmf2024:%'"
            + (habitat ? " AND status='patvirtintas'" : "") + " LIMIT " + limit;
        // The argument order implies a bbox of [minLng, minLat, maxLng, maxLat], tested for
        // overlap: row max ≥ bbox min and row min ≤ bbox max.
        String[] args = {String.valueOf(b.optDouble(0)), String.valueOf(b.optDouble(2)), String.valueOf(b.optDouble(1)), String.valueOf(b.optDouble(3))};
        JSONArray items = new JSONArray();
        // Uses the habitats file when it holds the chosen table; otherwise the query runs on the
        // main database.
        try (SQLiteDatabase db = habitatsFile().isFile() && sqliteHasTable(habitatsFile(), table)
                ? SQLiteDatabase.openDatabase(habitatsFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                : openMain();
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) items.put(habitat ? habitatFeature(c) : naturaFeature(c));
        }
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", items);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("count", items.length()).put("featureCollection", fc));
    }

    // The file check comes before bbox validation, so missing data gives 404 even when the bbox is
    // also bad.
    private void hydrographyViewport(PluginCall call, JSObject options) throws Exception {
        if (!hydrographyFile().isFile()) {
            resolveJson(call, 404, message("Vietiniai upių ir vandens telkinių duomenys dar neparsiųsti."));
            return;
        }
        JSONArray b = arrayValue(options.opt("bbox[]"));
        if (b == null || b.length() != 4) {
            resolveJson(call, 422, message("Neteisingos vandens sluoksnio ribos."));
            return;
        }
        // The limit is clamped to 1..7000 and defaults to 4500.
        int limit = Math.max(1, Math.min(options.optInt("limit", 4500), 7000));
        String sql = "SELECT id,kind,name,properties,geometry FROM hydrography "
            + "WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=? LIMIT " + limit;
        String[] args = {String.valueOf(b.optDouble(0)), String.valueOf(b.optDouble(2)), String.valueOf(b.optDouble(1)), String.valueOf(b.optDouble(3))};
        JSONArray items = new JSONArray();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(hydrographyFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject properties;
                // A row whose properties fail to parse still yields a feature, with empty
                // properties.
                try {
                    properties = new JSONObject(text(c, "properties", "{}"));
                } catch (Exception e) {
                    properties = new JSONObject();
                }
                // kind and name are written under fixed upper-case keys, replacing any same-named
                // keys from the stored properties.
                properties.put("TIPAS", text(c, "kind", "vanduo"));
                properties.put("PAVADINIMAS", text(c, "name", ""));
                items.put(new JSONObject()
                    .put("type", "Feature")
                    .put("id", text(c, "id", ""))
                    .put("properties", properties)
                    .put("geometry", new JSONObject(text(c, "geometry", "{}"))));
            }
        }
        // count equals the number of features returned, which is capped by the limit.
        JSONObject fc = new JSONObject().put("type", "FeatureCollection").put("features", items);
        resolveJson(call, 200, new JSONObject().put("source", "android-offline").put("count", items.length()).put("featureCollection", fc));
    }

    // Answers with 404 when the state forests file is missing and with 422 unless exactly four
    // bbox numbers arrive. Otherwise it answers 200 with a FeatureCollection and its feature
    // count.
    private void stateForestsViewport(PluginCall call, JSObject options) throws Exception {
        File file = stateForestsFile();
        if (!file.isFile()) {
            resolveJson(call, 404, message("Valstybinių miškų ribos dar neparsiųstos."));
            return;
        }
        // The box is read from the literal option key "bbox[]" in the order minLng, minLat,
        // maxLng, maxLat.
        JSONArray raw = arrayValue(options.opt("bbox[]"));
        if (raw == null || raw.length() != 4) {
            resolveJson(call, 422, message("Neteisingos valstybinių miškų sluoksnio ribos."));
            return;
        }
        // The limit defaults to 3500 and is clamped to the range 1–7000 before it is concatenated.
        // For example, 0 becomes 1, 10000 becomes 7000, and 2000 stays 2000, so the SQL text
        // always ends in a plain integer.
        String sql = "SELECT id,properties,geometry FROM state_forests WHERE max_lng>=? AND min_lng<=? AND max_lat>=? AND min_lat<=?"
            + " LIMIT " + Math.max(1, Math.min(options.optInt("limit", 3500), 7000));
        // The argument order follows the placeholders for an envelope overlap test:
        // max_lng>=minLng, min_lng<=maxLng, max_lat>=minLat, min_lat<=maxLat. Because the
        // comparisons are inclusive, a row that only touches the box edge is still returned.
        String[] args = new String[]{
            String.valueOf(raw.optDouble(0)),
            String.valueOf(raw.optDouble(2)),
            String.valueOf(raw.optDouble(1)),
            String.valueOf(raw.optDouble(3))
        };
        JSONArray features = new JSONArray();
        // The file is opened read-only for each call, and try-with-resources closes both the
        // cursor and the database even when mapping throws.
        try (
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = db.rawQuery(sql, args)
        ) {
            while (cursor.moveToNext()) {
                JSONObject props;
                // Properties that do not parse as JSON fall back to an empty object, so the
                // feature is still emitted with only the TIPAS value below.
                try { props = new JSONObject(text(cursor, "properties", "{}")); } catch (Exception ignored) { props = new JSONObject(); }
                // TIPAS is overwritten on every row, replacing whatever value the stored
                // properties carried.
                props.put("TIPAS", "Valstybinės reikšmės miškas");
                features.put(new JSONObject()
                    .put("type", "Feature")
                    .put("id", text(cursor, "id", ""))
                    .put("properties", props)
                    .put("geometry", new JSONObject(text(cursor, "geometry", "{}"))));
            }
        }
        resolveJson(call, 200, new JSONObject()
            .put("source", "android-offline")
            .put("count", features.length())
            .put("featureCollection", new JSONObject().put("type", "FeatureCollection").put("features", features)));
    }

    // Returns an empty array without opening the database when no cell keys are produced. The
    // limit is concatenated as given, with no clamping here, and the mapped features are enriched
    // before the connection closes.
    private JSONArray forestFeaturesByBbox(JSONArray bbox, int limit) throws Exception {
        double minLng = bbox.optDouble(0), minLat = bbox.optDouble(1), maxLng = bbox.optDouble(2), maxLat = bbox.optDouble(3);
        List<Long> cells = cellKeys(minLng, minLat, maxLng, maxLat);
        if (cells.isEmpty()) return new JSONArray();
        // DISTINCT in the grid subquery means a forest listed in several of the requested cells is
        // returned only once. The envelope test then drops features whose cells match but whose
        // bounds miss the box.
        String sql = "SELECT f.* FROM gis_forests f WHERE f.id IN (SELECT DISTINCT feature_id FROM gis_forests_grid WHERE cell_key IN ("
            + placeholders(cells.size()) + ")) AND f.max_lng>=? AND f.min_lng<=? AND f.max_lat>=? AND f.min_lat<=? LIMIT " + limit;
        // The bound arguments follow the order of the SQL text: every cell key for the IN list
        // first, then minLng, maxLng, minLat, maxLat for the four envelope comparisons.
        List<String> args = stringArgs(cells);
        args.add(String.valueOf(minLng));
        args.add(String.valueOf(maxLng));
        args.add(String.valueOf(minLat));
        args.add(String.valueOf(maxLat));
        JSONArray features = new JSONArray();
        try (SQLiteDatabase db = openMain()) {
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) features.put(forestFeature(c));
            }
            // Enrichment must run inside this try block because it reuses the open connection. It
            // changes the property objects already held in the features array, so the returned
            // array reflects the added details.
            hydrateForestVolumeDetails(db, features);
        }
        return features;
    }

    // Returns silently and leaves the features unchanged when the gis_forest_details table does
    // not exist.
    private void hydrateForestVolumeDetails(SQLiteDatabase db, JSONArray features) throws Exception {
        try (
            Cursor table = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='gis_forest_details' LIMIT 1", null)
        ) {
            if (!table.moveToFirst()) return;
        }

        // Groups the property objects by trimmed skl_geo, so features that share a geo code all
        // receive the same detail row. Grouping stops once 500 distinct codes are collected, and
        // any features after that point are left without details.
        Map<String, List<JSONObject>> byGeoCode = new LinkedHashMap<>();
        for (int i = 0; i < features.length() && byGeoCode.size() < 500; i++) {
            JSONObject feature = features.optJSONObject(i);
            JSONObject props = feature == null ? null : feature.optJSONObject("properties");
            String geoCode = props == null ? "" : props.optString("skl_geo", "").trim();
            if (geoCode.isEmpty()) continue;
            List<JSONObject> target = byGeoCode.get(geoCode);
            if (target == null) {
                target = new ArrayList<>();
                byGeoCode.put(geoCode, target);
            }
            target.add(props);
        }
        if (byGeoCode.isEmpty()) return;

        List<String> geoCodes = new ArrayList<>(byGeoCode.keySet());
        // Only rows whose source starts with "cmf2024" are used. Ordering by id descending,
        // together with the applied set, means the row with the highest id wins for each geo code
        // and later rows for that code are skipped.
        String sql = "SELECT id,geo_code,stand_density,bonitet,volume_m3,volume_m3_ha,diameter_cm,composition,attributes"
            + " FROM gis_forest_details WHERE geo_code IN (" + placeholders(geoCodes.size()) + ")"
            + " AND source LIKE 'cmf2024%' ORDER BY id DESC";
        Set<String> applied = new HashSet<>();
        // These are the only attribute keys that are copied into a feature's properties.
        String[] fieldNames = new String[]{
            "AKT_METAI","ARDAS1","ARDO1_PAR","A1_TUR_HA","ARDAS2","A2_TUR_HA","ARDAS3","A3_TUR_HA","ARDAS6","A6_TUR_HA","ARDAS9","A9_TUR_HA",
            "ARD1SUDETI","ARD1SUDET2","ARD1SUDET3","ARD1SUDET4","ARD2SUDETI","ARD2SUDET2","ARD2SUDET3",
            "AMZIUS_2A","AUKSTIS_2A","SKALS_2A","AMZIUS_3A","AUKSTIS_3A","TANKUM_3A","AMZIUS_6A","AUKSTIS_6A","SKALS_6A","AMZIUS_9A","AUKSTIS_9A","SKAL_9A",
            "SKALS_1A","BON","SKL_TUR_HA","TURIS","SKERSMUO"
        };
        try (Cursor c = db.rawQuery(sql, geoCodes.toArray(new String[0]))) {
            while (c.moveToNext()) {
                String geoCode = text(c, "geo_code", "");
                if (geoCode.isEmpty() || applied.contains(geoCode)) continue;
                applied.add(geoCode);
                JSONObject attributes;
                try { attributes = new JSONObject(text(c, "attributes", "{}")); } catch (Exception ignored) { attributes = new JSONObject(); }
                for (JSONObject props : byGeoCode.get(geoCode)) {
                    // An attribute is copied only when it is present, not null, and its string
                    // form is not empty. The column values that follow are applied afterwards and
                    // override it. For example, an attribute BON of "2" is replaced by a bonitet
                    // column of "1A", but it is kept when the column is null or empty.
                    for (String key : fieldNames) if (attributes.has(key) && !attributes.isNull(key) && !String.valueOf(attributes.opt(key)).isEmpty()) {
                        props.put(key, attributes.opt(key));
                    }
                    putIfValue(props, "SKALS_1A", value(c, "stand_density"));
                    putIfValue(props, "BON", value(c, "bonitet"));
                    putIfValue(props, "SKL_TUR_HA", value(c, "volume_m3_ha"));
                    putIfValue(props, "TURIS", value(c, "volume_m3"));
                    putIfValue(props, "SKERSMUO", value(c, "diameter_cm"));
                    putIfValue(props, "ARDAS1", value(c, "composition"));
                    // AKT_METAI falls back to 2024 only when neither the feature nor the
                    // attributes supplied a non-null value.
                    if (!props.has("AKT_METAI") || props.isNull("AKT_METAI")) props.put("AKT_METAI", 2024);
                    props.put("__volume_details_source", "CMF2 2024 exact Geo (Android offline)");
                }
            }
        }
    }

    // Skips null values and values whose string form is empty. A numeric zero is still written,
    // because its string form is "0".
    private void putIfValue(JSONObject target, String key, Object value) throws Exception {
        if (value == null || String.valueOf(value).isEmpty()) return;
        target.put(key, value);
    }

    // Table names are concatenated into the SQL text, so callers must pass fixed table names. A
    // type of "cadastre" selects the parcel mapper, "forest" selects the forest mapper, and any
    // other value selects the road mapper. Returns an empty collection when no cells are produced.
    private JSONObject featuresByBbox(String table, String gridTable, JSONArray bbox, int limit, String type) throws Exception {
        double minLng = bbox.optDouble(0), minLat = bbox.optDouble(1), maxLng = bbox.optDouble(2), maxLat = bbox.optDouble(3);
        List<Long> cells = cellKeys(minLng, minLat, maxLng, maxLat);
        if (cells.isEmpty()) return emptyFc();
        String sql = "SELECT b.* FROM " + table + " b WHERE b.id IN (SELECT DISTINCT feature_id FROM " + gridTable
            + " WHERE cell_key IN (" + placeholders(cells.size()) + ")) AND b.max_lng>=? AND b.min_lng<=? AND b.max_lat>=? AND b.min_lat<=? LIMIT " + limit;
        List<String> args = stringArgs(cells);
        args.add(String.valueOf(minLng)); args.add(String.valueOf(maxLng)); args.add(String.valueOf(minLat)); args.add(String.valueOf(maxLat));
        JSONArray features = new JSONArray();
        try (SQLiteDatabase db = openMain(); Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) features.put(type.equals("cadastre") ? parcelFeature(c) : type.equals("forest") ? forestFeature(c) : roadFeature(c));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    // Looks up the single cell containing the point, then keeps rows whose envelope contains the
    // point, capped at 180 candidates. For forests, ascending shape_area makes the smallest
    // polygon that truly contains the point win over larger ones that overlap it. Returns null
    // when no candidate passes the geometry test.
    private JSONObject findFeatureAt(String table, String gridTable, double lng, double lat, boolean forest) throws Exception {
        long cell = cellKey(lng, lat);
        String sql = "SELECT b.* FROM " + table + " b WHERE b.id IN (SELECT feature_id FROM " + gridTable
            + " WHERE cell_key=?) AND b.min_lng<=? AND b.max_lng>=? AND b.min_lat<=? AND b.max_lat>=?"
            + (forest ? " ORDER BY b.shape_area" : "") + " LIMIT 180";
        try (SQLiteDatabase db = openMain(); Cursor c = db.rawQuery(sql, new String[]{String.valueOf(cell), String.valueOf(lng), String.valueOf(lng), String.valueOf(lat), String.valueOf(lat)})) {
            while (c.moveToNext()) {
                JSONObject feature = forest ? forestFeature(c) : parcelFeature(c);
                JSONObject geometry = feature.optJSONObject("geometry");
                if (pointInGeometry(lng, lat, geometry)) return feature;
            }
        }
        return null;
    }

    // Maps cadastre columns to the parcel property names. It adds __cx and __cy as the centre of
    // the envelope; for example, min_lng 23.0 and max_lng 24.0 give __cx 23.5.
    private JSONObject parcelFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "UNIKALUS_NR", value(c, "unique_number")); put(p, "KADASTRO_NR", value(c, "cadastre_number"));
        put(p, "SAV_KODAS", value(c, "municipality_code")); put(p, "SAV_PAVADINIMAS", value(c, "municipality_name"));
        put(p, "SENIUNIJOS_KODAS", value(c, "elderate_code")); put(p, "SENIUNIJOS_PAVAD", value(c, "elderate_name"));
        put(p, "PASK_TIPAS", value(c, "purpose_type")); put(p, "OSTA_STATUSAS", value(c, "status_code")); put(p, "SKL_PLOTAS", value(c, "area_ha"));
        put(p, "DATA_RK", value(c, "register_date")); put(p, "FORMAVIMO_DATA", value(c, "formation_date"));
        p.put("__cx", (number(c, "min_lng") + number(c, "max_lng")) / 2.0); p.put("__cy", (number(c, "min_lat") + number(c, "max_lat")) / 2.0);
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Several columns are written under two names, so each pair carries the same value. These are
    // stand_density as SKAL and SKALS_1A, volume_m3_ha as TURIS_HA and SKL_TUR_HA, diameter_cm as
    // D and SKERSMUO, forest_group as MISKO_GRUPE and NAUD_VARD, forest_subgroup under two names,
    // and composition as SUDETIS and ARDAS1.
    private JSONObject forestFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "murp_kod", value(c, "region_code")); put(p, "gir_kod", value(c, "district_code"));
        put(p, "kv_nr", value(c, "quarter_no")); put(p, "skl_nr", value(c, "plot_no")); put(p, "zkg", value(c, "land_category")); put(p, "skl_geo", value(c, "geo_code"));
        put(p, "VMR", value(c, "dominant_species")); put(p, "AMZ", value(c, "age")); put(p, "H", value(c, "height"));
        put(p, "SKAL", value(c, "stand_density")); put(p, "SKALS_1A", value(c, "stand_density")); put(p, "BON", value(c, "bonitet"));
        put(p, "TURIS", value(c, "volume_m3")); put(p, "TURIS_HA", value(c, "volume_m3_ha")); put(p, "SKL_TUR_HA", value(c, "volume_m3_ha"));
        put(p, "D", value(c, "diameter_cm")); put(p, "SKERSMUO", value(c, "diameter_cm"));
        put(p, "AUGAVIETE", value(c, "site_type")); put(p, "MISKO_GRUPE", value(c, "forest_group")); put(p, "NAUD_VARD", value(c, "forest_group"));
        put(p, "MISKO_POGRUPIS", value(c, "forest_subgroup")); put(p, "POGRUPIS", value(c, "forest_subgroup"));
        put(p, "SUDETIS", value(c, "composition")); put(p, "ARDAS1", value(c, "composition")); put(p, "KILME", value(c, "origin")); put(p, "Shape_Area", value(c, "shape_area"));
        p.put("__cx", (number(c, "min_lng") + number(c, "max_lng")) / 2.0); p.put("__cy", (number(c, "min_lat") + number(c, "max_lat")) / 2.0);
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Unlike the parcel and forest mappers, this one adds no __cx or __cy centre, only the renamed
    // columns and the parsed geometry.
    private JSONObject naturaFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "SOURCE_ID", value(c, "source_id"));
        put(p, "TIPAS", value(c, "area_type"));
        put(p, "KODAS", value(c, "code"));
        put(p, "PAVADINIMAS", value(c, "name"));
        put(p, "PLOTAS", value(c, "area_ha"));
        put(p, "VIETA", value(c, "place"));
        put(p, "TIKSLAS", value(c, "purpose"));
        put(p, "TEISINIS_PAGRINDAS", value(c, "legal_basis"));
        put(p, "REGISTRUOTA", value(c, "registered_at"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Maps habitat columns to property names with no envelope centre, and parses the geometry
    // column with "{}" as the fallback text.
    private JSONObject habitatFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "KODAS", value(c, "habitat_code"));
        put(p, "PAVADINIMAS", value(c, "habitat_name"));
        put(p, "TIPAS", value(c, "habitat_type"));
        put(p, "STATUSAS", value(c, "status"));
        put(p, "DATA", value(c, "observed_at"));
        put(p, "PLOTAS", value(c, "area_ha"));
        put(p, "SLUOKSNIS", value(c, "source_layer"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Road features carry only renamed columns and geometry, with no envelope centre.
    private JSONObject roadFeature(Cursor c) throws Exception {
        JSONObject p = new JSONObject();
        put(p, "OBJECTID", value(c, "object_id")); put(p, "TOP_ID", value(c, "top_id")); put(p, "GKODAS", value(c, "gcode"));
        put(p, "ENUMERIS", value(c, "eu_number")); put(p, "NUMERIS", value(c, "number")); put(p, "VARDAS", value(c, "name"));
        put(p, "DANGA", value(c, "surface")); put(p, "JPLOTIS", value(c, "carriageway_width")); put(p, "PLOTIS", value(c, "width"));
        put(p, "KATEGOR", value(c, "category")); put(p, "LYGMUO", value(c, "level")); put(p, "PASKIRTIS", value(c, "purpose")); put(p, "TIPAS", value(c, "road_type"));
        return new JSONObject().put("type", "Feature").put("properties", p).put("geometry", new JSONObject(text(c, "geometry", "{}")));
    }

    // Pre-fills every requested key with an empty collection, so cells absent from the table still
    // appear in the result. Keys are queried in batches of 300; for example, 650 cells become
    // batches of 300, 300 and 50.
    private JSONObject readCells(SQLiteDatabase db, String layer, List<Long> cells) throws Exception {
        JSONObject result = new JSONObject();
        for (Long key : cells) result.put(String.valueOf(key), emptyFc());
        for (int i = 0; i < cells.size(); i += 300) {
            List<Long> subset = cells.subList(i, Math.min(i + 300, cells.size()));
            if (subset.isEmpty()) continue;
            List<String> args = stringArgs(subset);
            // The layer is inserted at index 0 because its placeholder comes before the IN list in
            // the SQL.
            args.add(0, layer);
            String sql = "SELECT cell_key,data_blob,compressed FROM cells WHERE layer=? AND cell_key IN (" + placeholders(subset.size()) + ")";
            // A compressed column value of 1 tells decodeBlob to decompress, and each decoded row
            // replaces the empty default under its key.
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                while (c.moveToNext()) result.put(String.valueOf(c.getLong(0)), new JSONObject(decodeBlob(c.getBlob(1), c.getInt(2) == 1)));
            }
        }
        return result;
    }

    // Walks the cells in the caller's order and keeps the first copy of each feature. The id is
    // KADASTRO_NR for the cadastre layer and OBJECTID otherwise, falling back to "cell:index" when
    // that property or the whole properties object is missing.
    private JSONObject mergeCells(SQLiteDatabase db, String layer, List<Long> cells) throws Exception {
        JSONObject cellMap = readCells(db, layer, cells);
        JSONArray features = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (Long cell : cells) {
            // The lookup always finds an object because readCells pre-filled every key. A decoded
            // blob without a features array yields null here and is skipped.
            JSONArray local = cellMap.optJSONObject(String.valueOf(cell)).optJSONArray("features");
            if (local == null) continue;
            for (int i = 0; i < local.length(); i++) {
                JSONObject feature = local.optJSONObject(i);
                if (feature == null) continue;
                JSONObject props = feature.optJSONObject("properties");
                // A feature without a properties object gets its cell and index as its id.
                String id = props == null ? cell + ":" + i : props.optString(layer.equals("cadastre") ? "KADASTRO_NR" : "OBJECTID", cell + ":" + i);
                String key = layer + ":" + id;
                if (seen.add(key)) features.put(feature);
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    // Builds the render-cache status: a ready flag and cell count per layer, plus file size.
    // allReady starts from whether the file exists, so a missing file always reports false;
    // otherwise it stays true only if every layer's "<layer>.ready" meta value equals "1", e.g.
    // cadastre and forest at "1" but road at "0" gives false.
    private JSONObject renderStatus(File renderDb) throws Exception {
        JSONObject layers = new JSONObject();
        boolean allReady = renderDb.isFile();
        if (renderDb.isFile()) {
            try (SQLiteDatabase db = openRender()) {
                for (String layer : new String[] { "cadastre", "forest", "road" }) {
                    boolean ready = meta(db, layer + ".ready", "0").equals("1");
                    allReady = allReady && ready;
                    layers.put(layer, new JSONObject()
                        .put("ready", ready)
                        .put("cells", countCells(db, layer))
                    );
                }
            }
        } else {
            // Without a file, every layer reports not ready with zero cells, giving the same shape
            // as the populated case.
            for (String layer : new String[] { "cadastre", "forest", "road" }) {
                layers.put(layer, new JSONObject().put("ready", false).put("cells", 0));
            }
        }
        // size_mb divides by 1048576, so a 52428800-byte file reports 50.0; for a missing file
        // File.length() gives 0, so both size fields are 0.
        return new JSONObject()
            .put("exists", renderDb.isFile())
            .put("size_bytes", renderDb.length())
            .put("size_mb", renderDb.length() / 1048576d)
            .put("grid_cell_deg", RENDER_GRID_DEG)
            .put("layers", layers)
            .put("all_ready", allReady);
    }

    // MARK: Databases

    private SQLiteDatabase openMain() {
        // Fails with a readable error before any open or journal-mode switch is attempted on an
        // absent file.
        if (!mainDbFile().isFile()) {
            throw new IllegalStateException("GIS duomenų bazės failai dar neparsiųsti.");
        }
        // The journal mode is switched before the read-only open because a read-only handle cannot
        // change it; NO_LOCALIZED_COLLATORS skips the locale collator setup for the handle.
        prepareReadOnlyDatabase(mainDbFile(), mainPrepareLock, true);
        return SQLiteDatabase.openDatabase(mainDbFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    // Same sequence as openMain, but for the render cache with its own lock and flag; the caller
    // owns the returned handle and must close it, as renderStatus does with try-with-resources.
    private SQLiteDatabase openRender() {
        if (!renderDbFile().isFile()) {
            throw new IllegalStateException("GIS žemėlapio cache failas dar neparsiųstas.");
        }
        prepareReadOnlyDatabase(renderDbFile(), renderPrepareLock, false);
        return SQLiteDatabase.openDatabase(renderDbFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    // Creates the folder on demand on every call, so each path built from it has an existing
    // parent; the result of mkdirs is not checked.
    private File gisDir() {
        File dir = new File(getContext().getFilesDir(), "gis");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File mainDbFile() { return new File(gisDir(), "database.sqlite"); }

    private File renderDbFile() { return new File(gisDir(), "render-cache.sqlite"); }

    private File basemapFile() { return new File(gisDir(), "basemap.lt.mbtiles"); }

    private File hydrographyFile() { return new File(gisDir(), "hydrography.sqlite"); }

    private File stateForestsFile() { return new File(gisDir(), "state-forests.sqlite"); }

    private File habitatsFile() { return new File(gisDir(), "habitats.sqlite"); }

    private File forestGroupsFile() { return new File(gisDir(), "forest-groups.sqlite"); }

    // Holds the activation token and the bookkeeping for the system package download under the
    // gis_package_download_* keys.
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Uses double-checked locking. The first test skips the lock once a database is prepared, and
    // the second, inside the lock, stops a thread that was waiting from repeating the work. A
    // missing file returns without setting the flag, so preparation runs once the file appears.
    private void prepareReadOnlyDatabase(File database, Object lock, boolean mainDatabase) {
        if ((mainDatabase && mainPrepared) || (!mainDatabase && renderPrepared) || !database.isFile()) return;
        synchronized (lock) {
            if ((mainDatabase && mainPrepared) || (!mainDatabase && renderPrepared)) return;
            // Switch the journal mode once with a writable handle before read-only opens.
            try (SQLiteDatabase writable =
                    SQLiteDatabase.openDatabase(
                        database.getAbsolutePath(),
                        null,
                        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                    );
                Cursor ignored = writable.rawQuery("PRAGMA journal_mode=DELETE", null)
            ) {
                ignored.moveToFirst();
            }
            // The flag is set only after the writable handle closed without an exception, so a
            // failed switch is retried on the next open.
            if (mainDatabase) mainPrepared = true;
            else renderPrepared = true;
        }
    }

    // Reads the display name a content provider reports for the Uri. A failed query or a blank
    // name falls back to the last path segment, then to a fixed placeholder, so the method never
    // returns null.
    private String displayName(Uri uri) {
        String name = null;
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {
        }
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        return name == null ? "nežinomas failas" : name;
    }

    // Installs a picked file as targetName inside the gis folder. It streams to targetName.part
    // with a 1 MiB buffer, checks the copy with validateSqlite, deletes the old target and renames
    // the temporary file into place. On failure at any of these steps the .part file is removed,
    // so a half-written file never sits under the real name.
    private void copyOfflineFile(Uri uri, String targetName) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        File target = new File(gisDir(), targetName);
        File tmp = new File(gisDir(), targetName + ".part");
        // A leftover .part from an interrupted run is removed first; if it cannot be deleted, the
        // import stops before touching the target.
        if (tmp.exists() && !tmp.delete()) {
            throw new IllegalStateException("Nepavyko išvalyti seno laikino failo.");
        }
        try (
            InputStream input = resolver.openInputStream(uri);
            OutputStream output = new FileOutputStream(tmp)
        ) {
            if (input == null) throw new IllegalStateException("Failo nepavyko atidaryti.");
            byte[] buf = new byte[1048576];
            int read;
            while ((read = input.read(buf)) != -1) output.write(buf, 0, read);
        } catch (Exception e) {
            tmp.delete();
            throw e;
        }
        validateSqlite(tmp, targetName);
        // The old file is deleted before renameTo, so the rename never has to replace an existing
        // file.
        if (target.exists() && !target.delete()) {
            tmp.delete();
            throw new IllegalStateException("Nepavyko pakeisti seno failo „" + targetName + "“.");
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IllegalStateException("Nepavyko užbaigti failo „" + targetName + "“ diegimo.");
        }
        protectPrivateFile(target);
        // Clearing the flag makes the next openMain or openRender switch the journal mode of the
        // newly installed file.
        if (targetName.equals("database.sqlite")) mainPrepared = false;
        if (targetName.equals("render-cache.sqlite")) renderPrepared = false;
    }

    // Like copyOfflineFile, but writes to an arbitrary target path without validation or flag
    // resets, and emits copy progress with an unknown total of 0.
    private void copyUriToFile(Uri uri, File target) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        File tmp = new File(target.getAbsolutePath() + ".part");
        if (tmp.exists() && !tmp.delete()) {
            throw new IOException("Nepavyko išvalyti ankstesnio laikino paketo.");
        }
        try (
            InputStream input = resolver.openInputStream(uri);
            OutputStream output = new FileOutputStream(tmp)
        ) {
            if (input == null) throw new IOException("Pasirinkto paketo nepavyko atidaryti.");
            byte[] buffer = new byte[1048576];
            long copied = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                copied += read;
                // Report progress roughly every 32 MB.
                if (copied % 33554432L < 1048576) {
                    emitDownloadProgress("copying", copied, 0, null, "Kopijuojamas offline GIS paketas…");
                }
            }
        } catch (Exception error) {
            tmp.delete();
            throw error;
        }
        if (target.exists() && !target.delete()) {
            tmp.delete();
            throw new IOException("Nepavyko pakeisti ankstesnio offline GIS paketo.");
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Nepavyko užbaigti offline GIS paketo kopijavimo.");
        }
    }

    // Downloads the package through DownloadManager and returns the number of bytes received,
    // falling back to downloadToFile when the service is unavailable. An existing system download
    // is reused only when its stored URL and checksum match and its state is readable and not
    // failed; anything else is removed from the system and forgotten. A new download starts only
    // when userInitiated is true, so a background resume with nothing recorded throws.
    private long downloadWithSystemManager(
        String url,
        String checksum,
        String version,
        File partial,
        long expectedBytes,
        long unpackedBytes,
        boolean userInitiated
    ) throws Exception {
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return downloadToFile(url, partial, expectedBytes, unpackedBytes);
        SharedPreferences preferences = prefs();
        long downloadId = preferences.getLong(DOWNLOAD_ID, -1);
        boolean sameChecksum = checksum.equalsIgnoreCase(preferences.getString(DOWNLOAD_CHECKSUM, ""));
        boolean sameUrl = url.equals(preferences.getString(DOWNLOAD_URL, ""));
        JSONObject current = downloadId >= 0 && sameChecksum && sameUrl ? currentSystemDownloadState() : null;
        // Reaching here with a recorded id means the stored job is for another package, has
        // vanished or has failed, so it is cancelled and a fresh one is needed.
        if (downloadId >= 0 && (!sameChecksum || !sameUrl || current == null || "failed".equals(current.optString("status")))) {
            clearSystemDownload(true);
            downloadId = -1;
        }
        if (downloadId < 0) {
            if (!userInitiated) throw new IllegalStateException(
                "Ankstesnis foninis GIS atsisiuntimas neberastas. Paspauskite „Atsisiųsti ir įdiegti“ dar kartą."
            );
            if (partial.exists() && !partial.delete()) throw new IllegalStateException("Nepavyko išvalyti ankstesnio laikino paketo.");
            ensureDownloadSpace(0, expectedBytes, unpackedBytes);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Miško GIS duomenys");
            request.setDescription("GIS duomenų paketas siunčiamas fone");
            request.setMimeType("application/zip");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The system writes into the app's external Downloads folder under the partial file's
            // name.
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, partial.getName());
            request.addRequestHeader("Accept", "application/zip, application/octet-stream");
            // When an activation token is stored, it is sent as a bearer Authorization header with
            // the package request.
            String token = prefs().getString("activation_token", null);
            if (token != null && !token.isEmpty()) {
                request.addRequestHeader("Authorization", "Bearer " + token);
            }
            downloadId = manager.enqueue(request);
            // Recording the id, URL, checksum, version and sizes lets a later call with the same
            // URL and checksum find this download and resume polling it.
            preferences.edit()
                .putLong(DOWNLOAD_ID, downloadId)
                .putString(DOWNLOAD_URL, url)
                .putString(DOWNLOAD_CHECKSUM, checksum)
                .putString(DOWNLOAD_VERSION, version)
                .putLong(DOWNLOAD_EXPECTED_SIZE, expectedBytes)
                .putLong(DOWNLOAD_UNPACKED_SIZE, unpackedBytes)
                .apply();
        }

        // The stall timer restarts whenever the reported byte count grows; starting it at the
        // current time gives a new or resumed download the full window.
        long lastProgressAt = System.currentTimeMillis();
        long lastCompletedBytes = -1;
        JSONObject state;
        while (true) {
            state = currentSystemDownloadState();
            if (state == null) throw new IOException("Android foninio atsisiuntimo užduotis dingo.");
            String status = state.optString("status");
            long completed = state.optLong("completedBytes", partial.isFile() ? partial.length() : 0);
            // The caller's expectedBytes is preferred; otherwise the system's total is used, which
            // can be -1 until the server reports a size.
            long total = expectedBytes > 0 ? expectedBytes : state.optLong("totalBytes", 0);
            long now = System.currentTimeMillis();
            if (completed > lastCompletedBytes) {
                lastCompletedBytes = completed;
                lastProgressAt = now;
            }
            if (status.equals("successful")) {
                // The size check uses the partial file's length when that file exists. For
                // example, expectedBytes 1000 with 998 bytes released removes the download and
                // throws, while expectedBytes 0 skips the check.
                long released = partial.isFile() ? partial.length() : completed;
                if (expectedBytes > 0 && released != expectedBytes) {
                    clearSystemDownload(true);
                    throw new IOException("Android gavo " + humanBytes(released) + " iš " + humanBytes(expectedBytes) + ".");
                }
                return released;
            }
            if (status.equals("failed")) break;
            // Only a running download is timed out: 3 minutes, about 240 polls at 750 ms, with no
            // growth in bytes. Pending and paused states are never timed out here.
            if (status.equals("running") && now - lastProgressAt > DOWNLOAD_STALL_TIMEOUT_MS) {
                clearSystemDownload(true);
                throw new IOException(
                    "GIS siuntimas 3 minutes nejudėjo. Patikrinkite ryšį ir paspauskite „Tęsti atsisiuntimą“ – bus paimta nauja serverio nuoroda."
                );
            }
            emitDownloadProgress(
                "downloading",
                completed,
                total,
                null,
                status.equals("paused")
                    ? pausedDownloadMessage(state.optInt("reason"))
                    : status.equals("pending")
                        ? "GIS siuntimas laukia tinklo…"
                        : "GIS paketas siunčiamas fone – ekraną galima užrakinti."
            );
            try {
                Thread.sleep(750);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored and the preferences are kept, so the system
                // download continues and a later call with the same URL and checksum resumes
                // polling it.
                throw new IOException("Programos langas uždarytas, tačiau Android siuntimą tęs fone.", interrupted);
            }
        }
        // The reason is read before clearSystemDownload, which removes the job and its record.
        int reason = state.optInt("reason");
        clearSystemDownload(true);
        throw new IOException(downloadFailureMessage(reason));
    }

    // Maps the recorded download's row to status, reason, completedBytes and totalBytes. Returns
    // null when no id is stored, the service or row is missing, or any query error occurs; callers
    // treat null as the download being gone.
    private JSONObject currentSystemDownloadState() {
        long downloadId = prefs().getLong(DOWNLOAD_ID, -1);
        if (downloadId < 0) return null;
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return null;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            int rawStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String status = switch (rawStatus) {
                case DownloadManager.STATUS_PENDING -> "pending";
                case DownloadManager.STATUS_RUNNING -> "running";
                case DownloadManager.STATUS_PAUSED -> "paused";
                case DownloadManager.STATUS_SUCCESSFUL -> "successful";
                case DownloadManager.STATUS_FAILED -> "failed";
                default -> "unknown";
            };
            return new JSONObject()
                .put("status", status)
                .put("reason", cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)))
                .put(
                    "completedBytes",
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                )
                .put("totalBytes", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
        } catch (Exception ignored) {
            return null;
        }
    }

    // A finished download still counts as pending; only a missing, failed or unknown state returns
    // false.
    private boolean hasPendingSystemDownload() {
        JSONObject state = currentSystemDownloadState();
        if (state == null) return false;
        String status = state.optString("status");
        return (
            status.equals("pending") ||
            status.equals("running") ||
            status.equals("paused") ||
            status.equals("successful")
        );
    }

    // With removeFromSystem, the job is also cancelled in DownloadManager, which deletes its file;
    // with false, only the stored bookkeeping is dropped. The preference keys are removed in both
    // cases.
    private void clearSystemDownload(boolean removeFromSystem) {
        SharedPreferences preferences = prefs();
        long downloadId = preferences.getLong(DOWNLOAD_ID, -1);
        if (removeFromSystem && downloadId >= 0) {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) manager.remove(downloadId);
        }
        preferences
            .edit()
            .remove(DOWNLOAD_ID)
            .remove(DOWNLOAD_URL)
            .remove(DOWNLOAD_CHECKSUM)
            .remove(DOWNLOAD_VERSION)
            .remove(DOWNLOAD_EXPECTED_SIZE)
            .remove(DOWNLOAD_UNPACKED_SIZE)
            .apply();
    }

    // Turns DownloadManager's COLUMN_REASON into a message. 401, 403 and 404 are HTTP statuses.
    // Any other value from 400 to 599, e.g. 503, gets a generic HTTP message, and everything else
    // reports the raw code.
    private String downloadFailureMessage(int reason) {
        return switch (reason) {
            case 401, 403 -> "GIS paketo prieiga nebegalioja. Iš naujo atidarykite naujinimų langą ir bandykite dar kartą.";
            case 404 -> "Sena GIS paketo nuoroda serveryje neberasta. Iš naujo patikrinkite naujinimus ir tęskite siuntimą.";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Telefone nepakanka laisvos vietos GIS paketui.";
            case DownloadManager.ERROR_CANNOT_RESUME -> "Android negalėjo pratęsti ankstesnio siuntimo. Paleiskite jį dar kartą.";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE, DownloadManager.ERROR_HTTP_DATA_ERROR -> "GIS paketo serveris laikinai neatsakė.";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK, DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Laukiama interneto arba Wi-Fi ryšio.";
            default -> {
                if (reason >= 400 && reason <= 599) {
                    yield "GIS paketo serveris grąžino HTTP " + reason + ". Bandykite dar kartą po kelių minučių.";
                }
                yield "Android foninis atsisiuntimas nepavyko (kodas " + reason + ").";
            }
        };
    }

    // Only the network, Wi-Fi queue and retry pause reasons get specific messages; any other
    // reason, including unknown values, gets the generic paused text.
    private String pausedDownloadMessage(int reason) {
        return switch (reason) {
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK, DownloadManager.PAUSED_QUEUED_FOR_WIFI ->
                "GIS siuntimas laukia interneto ryšio – Android jį pratęs automatiškai…";
            case DownloadManager.PAUSED_WAITING_TO_RETRY -> "Ryšys trumpam nutrūko – Android automatiškai bando tęsti GIS siuntimą…";
            default -> "Siuntimas laikinai pristabdytas – Android jį pratęs automatiškai…";
        };
    }

  // A 512 MiB margin is added on top of every space estimate, in both the download check and the
  // install check.
  private static final long SPACE_OVERHEAD_BYTES = 512L * 1024L * 1024L;

  // Returns the final file length; an expectedSize of zero or less means the size is unknown, so
  // completeness cannot be checked and at most one full transfer is made.
  private long downloadToFile(String url, File target, long expectedSize, long expectedUncompressedSize) throws Exception {
    long existing = target.isFile() ? target.length() : 0L;
    if (expectedSize > 0 && existing == expectedSize) {
      return existing;
    }
    // A leftover longer than the package can't be its beginning, so the download starts over.
    if (expectedSize > 0 && existing > expectedSize && target.delete()) existing = 0L;
    long totalEstimate = expectedSize;
    IOException lastError = null;
    // Makes at most 8 attempts; with a known size, attempts continue until the file length reaches
    // it, which also covers a stream that ends early without any exception.
    for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS && (expectedSize <= 0 || existing < expectedSize); attempt++) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(180_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
        // Asks for no transfer encoding, so byte counts and Range offsets match the bytes written
        // to the file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Misko-GIS-Android/2.0");
        String token = prefs().getString("activation_token", null);
        if (token != null && !token.isEmpty()) {
          connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        boolean append = false;
        // Resumes from the current file length; for example, 1048576 bytes already on disk sends
        // bytes=1048576-.
        if (existing > 0) {
          connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        int status = connection.getResponseCode();
        // A 206 means the server honoured the range, so new bytes are appended; a 200 means the
        // whole file is being sent, so the file is overwritten from zero.
        append = existing > 0 && status == HttpURLConnection.HTTP_PARTIAL;
        if (existing > 0 && status == HttpURLConnection.HTTP_OK) {
          append = false;
          existing = 0L;
        } else if (status == 416 && expectedSize > 0 && existing == expectedSize) {
          return existing;
        } else if (status < 200 || status >= 300) {
          throw new IllegalStateException("Paketo serveris grąžino HTTP " + status + ".");
        }
        // On a 206 the Content-Length is only the remainder; 100 MiB on disk plus 400 MiB
        // remaining gives an estimate of 500 MiB, and a missing length (-1) leaves the estimate at
        // 0.
        long remaining = connection.getContentLengthLong();
        if (totalEstimate <= 0) {
          totalEstimate = remaining > 0 ? existing + remaining : 0L;
        }
        // Space is checked again on every attempt, using the bytes already on disk.
        ensureDownloadSpace(existing, totalEstimate, expectedUncompressedSize);
        String startMessage = existing > 0
          ? "Tęsiamas GIS duomenų atsisiuntimas nuo " + humanBytes(existing) + "…"
          : "Pradedamas GIS duomenų atsisiuntimas…";
        emitDownloadProgress("downloading", existing, totalEstimate, null, startMessage);
        try (
          InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(target, append)
        ) {
          byte[] buffer = new byte[1024 * 1024];
          long downloaded = existing;
          long lastEmit = 0L;
          int n;
          while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            downloaded += n;
            long now = System.currentTimeMillis();
            // Progress is emitted at most once every 300 ms; the first chunk always emits because
            // lastEmit starts at 0.
            if (now - lastEmit >= 300L) {
              emitDownloadProgress("downloading", downloaded, totalEstimate, null, "Siunčiami GIS duomenys…");
              lastEmit = now;
            }
          }
          // Carries the new length into the next attempt, and clears the previous failure because
          // this transfer finished without an exception.
          existing = downloaded;
          lastError = null;
        }
        // Without a known size there is nothing left to resume.
        if (expectedSize <= 0) {
          break;
        }
      } catch (IOException error) {
        lastError = error;
        // Bytes written before the failure stay in the file, so the real length decides where the
        // next Range request starts.
        existing = target.isFile() ? target.length() : existing;
        if (attempt < DOWNLOAD_ATTEMPTS) {
          emitDownloadProgress(
            "retrying",
            existing,
            totalEstimate,
            null,
            "Ryšys nutrūko. Automatiškai tęsiama (" + attempt + "/" + DOWNLOAD_ATTEMPTS + ")…"
          );
          // Back off a little longer after each failed attempt.
          try {
            // The waits are 1.2 s, 2.4 s, and so on up to 8.4 s after attempt 7; no wait follows
            // attempt 8.
            Thread.sleep(Math.min(10_000L, attempt * 1200L));
          } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Atsisiuntimas nutrauktas.", interrupted);
          }
        }
      } finally {
        // Runs on every path, including the early return after a 416.
        if (connection != null) connection.disconnect();
      }
    }
    existing = target.isFile() ? target.length() : existing;
    // With a connection failure, a wrong final size is reported as an IOException that wraps that
    // failure; without one, a size that is short or too long is reported as a mismatch.
    if (expectedSize > 0 && existing != expectedSize) {
      if (lastError != null) {
        throw new IOException(
          "Ryšys nutrūko ties " + humanBytes(existing) + " iš " + humanBytes(expectedSize) + ".",
          lastError
        );
      }
      throw new IllegalArgumentException(
        "Atsisiųsto paketo dydis nesutampa: gauta " + humanBytes(existing) + " iš " + humanBytes(expectedSize) + "."
      );
    }
    // Only an unknown-size download can reach here with an empty or missing file.
    if (existing <= 0) {
      throw new IOException("Paketas negautas iš serverio.", lastError);
    }
    return existing;
  }

  private void ensureDownloadSpace(long existingSize, long totalEstimate, long expectedUncompressedSize) {
    // For example, 2 GiB total with nothing on disk and no uncompressed size gives a 6 GiB
    // extraction reserve (max of 3x and 4 GiB), so 8.5 GiB is required in total.
    long additionalDownload = totalEstimate > existingSize ? totalEstimate - existingSize : 0L;
    long extractionReserve = expectedUncompressedSize > 0
      ? expectedUncompressedSize
      : totalEstimate > 0
        ? Math.max(totalEstimate * 3L, 4L * 1024L * 1024L * 1024L)
        : 12L * 1024L * 1024L * 1024L;
    long required = additionalDownload + extractionReserve + SPACE_OVERHEAD_BYTES;
    long available = gisDir().getUsableSpace();
    if (available < required) {
      throw new IllegalStateException(
        "Telefone nepakanka laisvos vietos. Reikia dar bent " + humanBytes(required)
          + ", laisva " + humanBytes(available) + "."
      );
    }
  }

  // A positive expectedSize is used as is; otherwise the ZIP is scanned, which reads the whole
  // archive.
  private void ensureInstallSpace(File zipFile, long expectedSize) throws Exception {
    long required = expectedSize > 0 ? expectedSize : 0L;
    if (required <= 0) {
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          if (entry.isDirectory()) continue;
          // Only the last path component is compared, so an entry under a/b/ still matches by its
          // bare name.
          String name = new File(entry.getName()).getName();
          // ZipInputStream reports -1 when the size is not known before the entry data, and such
          // entries are skipped.
          if (OFFLINE_FILES.contains(name) && entry.getSize() > 0) {
            required += entry.getSize();
          }
        }
      }
    }
    if (required <= 0) {
      throw new IllegalArgumentException("ZIP pakete nėra palaikomų GIS failų arba trūksta jo dydžio.");
    }
    required += SPACE_OVERHEAD_BYTES;
    long available = gisDir().getUsableSpace();
    if (available < required) {
      throw new IllegalStateException(
        "Paketui išskleisti nepakanka vietos. Reikia " + humanBytes(required)
          + ", laisva " + humanBytes(available) + "."
      );
    }
  }

  private String friendlyDownloadError(Exception error) {
    String message = error.getMessage();
    // A null or blank message falls back to the exception's simple class name.
    if (message == null || message.trim().isEmpty()) message = error.getClass().getSimpleName();
    // Locale.ROOT keeps the case conversion the same on every device locale.
    String normalized = message.toLowerCase(Locale.ROOT);
    if (normalized.contains("software caused connection abort")
        || normalized.contains("connection reset")
        || normalized.contains("broken pipe")
        || normalized.contains("timed out")) {
      return "Ryšys su paketo serveriu nutrūko.";
    }
    return message;
  }

  // Always downloads from zero with no resume or retry, and returns the installed APK file only
  // after the hash matches expectedSha.
  private File downloadAppUpdate(String url, String expectedSha) throws Exception {
    File directory = new File(getContext().getCacheDir(), "app-updates");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Nepavyko paruošti naujinio katalogo.");
    }
    File partial = new File(directory, APP_UPDATE_FILE + ".download");
    File target = new File(directory, APP_UPDATE_FILE);
    if (partial.exists() && !partial.delete()) {
      throw new IOException("Nepavyko išvalyti ankstesnio naujinio.");
    }

    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(30_000);
      connection.setReadTimeout(180_000);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty(
        "Accept",
        "application/vnd.android.package-archive, application/octet-stream"
      );
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("User-Agent", "AG-Misko-GIS-Android-Updater/2.0");
      String token = prefs().getString("activation_token", null);
      if (token != null && !token.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new IOException("Naujinio serveris grąžino HTTP " + status + ".");
      }
      // This is -1 when the server sends no length, and it is passed on to the progress events
      // unchanged.
      long expectedSize = connection.getContentLengthLong();
      long downloaded = 0L;
      long lastEmit = 0L;
      byte[] buffer = new byte[1024 * 1024];
      try (
        InputStream input = connection.getInputStream();
        FileOutputStream output = new FileOutputStream(partial)
      ) {
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
          downloaded += count;
          long now = System.currentTimeMillis();
          if (now - lastEmit >= 250L) {
            emitAppUpdateProgress("downloading", downloaded, expectedSize, "Siunčiamas programos naujinys…");
            lastEmit = now;
          }
        }
      }
      // A download under 64 KiB is rejected before any hashing is done.
      if (downloaded < 64L * 1024L) {
        throw new IOException("Naujinio failas per mažas arba negautas.");
      }
      String actualSha = sha256(partial);
      // Hex case is ignored; on a mismatch the partial file is deleted before the error is thrown.
      if (!actualSha.equalsIgnoreCase(expectedSha)) {
        partial.delete();
        throw new IllegalArgumentException("Programos naujinio SHA-256 nesutampa.");
      }
      if (target.exists() && !target.delete()) {
        throw new IOException("Nepavyko pakeisti ankstesnio naujinio failo.");
      }
      // The final file is created only by this rename, which comes after the hash check.
      if (!partial.renameTo(target)) {
        throw new IOException("Nepavyko paruošti naujinio diegimui.");
      }
      return target;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void stageAppUpdate(File file) throws Exception {
    final PackageManager packageManager = getContext().getPackageManager();
    final PackageInfo archive = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
    if (archive == null || archive.packageName == null ||
      !archive.packageName.equals(getContext().getPackageName())) {
      throw new IllegalArgumentException("Naujinio paketas nėra AG Miško GIS programa.");
    }
    final PackageInfo installed = packageManager.getPackageInfo(getContext().getPackageName(), 0);
    if (packageVersionCode(archive) <= packageVersionCode(installed)) {
      throw new IllegalArgumentException("Ši programos versija jau įdiegta arba naujinys yra senesnis.");
    }

    final PackageInstaller installer = packageManager.getPackageInstaller();
    final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(getContext().getPackageName());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = null;
    try {
      session = installer.openSession(sessionId);
      try (InputStream input = new FileInputStream(file);
           OutputStream output = session.openWrite("base.apk", 0, file.length())) {
        byte[] buffer = new byte[1048576];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        session.fsync(output);
      }
      session.commit(AppUpdateReceiver.pendingIntent(getContext()).getIntentSender());
    } catch (Exception error) {
      installer.abandonSession(sessionId);
      throw error;
    } finally {
      if (session != null) {
        session.close();
      }
    }
  }

  private long packageVersionCode(PackageInfo packageInfo) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return packageInfo.getLongVersionCode();
    }
    return packageInfo.versionCode;
  }

  private void emitAppUpdateProgress(String phase, long completed, long total, String message) {
    JSObject progress = new JSObject();
    progress.put("phase", phase);
    progress.put("completedBytes", completed);
    progress.put("totalBytes", total);
    progress.put("percent", total > 0 ? Math.min(100, Math.round((completed * 100.0) / total)) : 0);
    progress.put("message", message);
    notifyListeners("appUpdateProgress", progress);
  }

  private String humanBytes(long value) {
    if (value >= 1_073_741_824L) {
      return String.format(Locale.ROOT, "%.1f GB", value / 1_073_741_824.0);
    }
    return String.format(Locale.ROOT, "%.0f MB", value / 1_048_576.0);
  }

  private List<String> installDownloadedPackage(File zipFile, long totalBytes) throws Exception {
    if (!isZipFile(zipFile)) {
      throw new IllegalArgumentException("GIS paketas turi būti ZIP archyvas.");
    }
    Map<String, File> staged = new LinkedHashMap<>();
    try {
      try (ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile))) {
        ZipEntry entry;
        byte[] buffer = new byte[1048576];
        long completed = 0;
        long lastEmit = 0;
        while ((entry = input.getNextEntry()) != null) {
          if (entry.isDirectory()) continue;
          String fileName = new File(entry.getName()).getName();
          if (!OFFLINE_FILES.contains(fileName)) continue;
          if (staged.containsKey(fileName)) {
            throw new IllegalArgumentException("Pakete failas „" + fileName + "“ pateiktas kelis kartus.");
          }
          File temp = new File(gisDir(), fileName + ".download");
          if (temp.exists() && !temp.delete()) {
            throw new IllegalStateException("Nepavyko išvalyti laikino failo „" + fileName + "“.");
          }
          emitDownloadProgress("installing", completed, totalBytes, fileName, "Išskleidžiamas " + fileName + "…");
          try (OutputStream output = new FileOutputStream(temp)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
              output.write(buffer, 0, read);
              completed += read;
              long now = System.currentTimeMillis();
              if (now - lastEmit >= 250L) {
                emitDownloadProgress("installing", completed, totalBytes, fileName, "Išskleidžiamas " + fileName + "…");
                lastEmit = now;
              }
            }
          }
          emitDownloadProgress("installing", completed, totalBytes, fileName, "Tikrinamas išskleistas " + fileName + "…");
          validateSqlite(temp, fileName);
          staged.put(fileName, temp);
        }
      }
    } catch (Exception error) {
      for (File file : staged.values()) file.delete();
      throw error;
    }
    if (staged.isEmpty()) {
      throw new IllegalArgumentException("ZIP pakete nėra palaikomų GIS failų.");
    }
    for (Map.Entry<String, File> item : staged.entrySet()) {
      File target = new File(gisDir(), item.getKey());
      if (target.exists() && !target.delete()) {
        throw new IllegalStateException("Nepavyko pakeisti seno failo „" + item.getKey() + "“.");
      }
      if (!item.getValue().renameTo(target)) {
        throw new IllegalStateException("Nepavyko užbaigti failo „" + item.getKey() + "“ diegimo.");
      }
      protectPrivateFile(target);
      if (item.getKey().equals("database.sqlite")) mainPrepared = false;
      if (item.getKey().equals("render-cache.sqlite")) renderPrepared = false;
    }
    return new ArrayList<>(staged.keySet());
  }

  private boolean isZipFile(File file) throws Exception {
    byte[] header = new byte[4];
    try (InputStream input = new FileInputStream(file)) {
      if (input.read(header) != 4) return false;
    }
    return header[0] == 'P' && header[1] == 'K' && (header[2] == 3 || header[2] == 5 || header[2] == 7);
  }

  private String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[1048576];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder(64);
    for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return hex.toString();
  }

  private JSONObject installedFileState(String name, File file, String fallbackVersion) throws Exception {
    JSONObject state = new JSONObject();
    state.put("ready", file.isFile());
    state.put("size_bytes", file.isFile() ? file.length() : 0);
    state.put("version", file.isFile() ? prefs().getString(FILE_VERSION_PREFIX + name, fallbackVersion) : JSONObject.NULL);
    return state;
  }

  private boolean hasInstalledData() {
    return mainDbFile().isFile() || renderDbFile().isFile() ||
      basemapFile().isFile() || hydrographyFile().isFile() ||
      stateForestsFile().isFile() || habitatsFile().isFile() ||
      forestGroupsFile().isFile();
  }

  private void sealInstalledData() throws Exception {
    prefs().edit().putString("gis_device_seal", deviceSealValue()).apply();
  }

  private void assertDeviceSeal() throws Exception {
    String expected = prefs().getString("gis_device_seal", null);
    if (expected == null || expected.isEmpty()) {
      sealInstalledData();
      return;
    }
    byte[] expectedBytes = Base64.decode(expected, Base64.NO_WRAP);
    byte[] actualBytes = Base64.decode(deviceSealValue(), Base64.NO_WRAP);
    if (!MessageDigest.isEqual(expectedBytes, actualBytes)) {
      throw new SecurityException("GIS duomenys susieti su kitu įrenginiu arba programos diegimu.");
    }
  }

  private String deviceSealValue() throws Exception {
    final String installId = getOrCreateDeviceId();
    final String androidId = Settings.Secure.getString(
      getContext().getContentResolver(),
      Settings.Secure.ANDROID_ID
    );
    final String hardwareIdentity = getContext().getPackageName() + "\n" +
      installId + "\n" + (androidId == null ? "" : androidId);
    final Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(deviceSealKey());
    return Base64.encodeToString(mac.doFinal(hardwareIdentity.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  private SecretKey deviceSealKey() throws Exception {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    final Key existing = keyStore.getKey("misko_gis_device_seal_v1", null);
    if (existing instanceof SecretKey) return (SecretKey) existing;
    final KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
      "AndroidKeyStore"
    );
    generator.init(new KeyGenParameterSpec.Builder(
      "misko_gis_device_seal_v1",
      KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
    ).setDigests(KeyProperties.DIGEST_SHA256).build());
    return generator.generateKey();
  }

  private void protectPrivateFile(File file) {
    file.setReadable(false, false);
    file.setWritable(false, false);
    file.setExecutable(false, false);
    file.setReadable(true, true);
    file.setWritable(true, true);
  }

  private void emitDownloadProgress(String phase, long completed, long total, String file, String message) {
    JSObject progress = new JSObject();
    progress.put("phase", phase);
    progress.put("completedBytes", completed);
    progress.put("totalBytes", total);
    progress.put("percent", total > 0 ? Math.min(100, Math.round((completed * 100.0) / total)) : 0);
    if (file != null) progress.put("file", file);
    if (message != null) progress.put("message", message);
    notifyListeners("offlineDownloadProgress", progress);
  }

  private void validateSqlite(File file, String name) throws Exception {
    if (file.length() < 100) throw new IllegalArgumentException("Failas „" + name + "“ yra tuščias arba sugadintas.");
    byte[] header = new byte[16];
    try (InputStream input = new FileInputStream(file)) {
      if (input.read(header) != header.length || !new String(header, StandardCharsets.US_ASCII).equals("SQLite format 3\u0000")) {
        throw new IllegalArgumentException("Failas „" + name + "“ nėra SQLite duomenų bazė.");
      }
    }
    if (name.endsWith(".mbtiles")) {
      try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
           Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='tiles' LIMIT 1", null)) {
        if (!cursor.moveToFirst()) throw new IllegalArgumentException("Failas „" + name + "“ neturi MBTiles lentelės.");
      }
    }
    if (name.equals("hydrography.sqlite")) {
      try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
           Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='hydrography' LIMIT 1", null)) {
        if (!cursor.moveToFirst()) {
          throw new IllegalArgumentException("Failas „" + name + "“ neturi vandens sluoksnio lentelės.");
        }
      }
    }
    if (name.equals("state-forests.sqlite")) {
      try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
           Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='state_forests' LIMIT 1", null)) {
        if (!cursor.moveToFirst()) {
          throw new IllegalArgumentException("Failas „" + name + "“ neturi valstybinių miškų lentelės.");
        }
      }
    }
    if (name.equals("habitats.sqlite")) {
      if (!sqliteHasTable(file, "gis_habitats")) {
        throw new IllegalArgumentException("Failas „" + name + "“ neturi dabartinių buveinių lentelės.");
      }
      if (!sqliteHasTable(file, "gis_natura_areas")) {
        throw new IllegalArgumentException("Failas „" + name + "“ neturi dabartinių saugomų teritorijų lentelės.");
      }
    }
    if (name.equals("forest-groups.sqlite") && !sqliteHasTable(file, "gis_forest_groups")) {
      throw new IllegalArgumentException("Failas „" + name + "“ neturi oficialių miškų grupių lentelės.");
    }
  }

  private boolean sqliteHasTable(File file, String table) {
    try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
      file.getAbsolutePath(),
      null,
      SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
    ); Cursor cursor = database.rawQuery(
      "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
      new String[] { table }
    )) {
      return cursor.moveToFirst();
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean isLeaseValid(String expiresAt) {
    if (expiresAt == null) return false;
    try {
      return Instant.parse(expiresAt).isAfter(Instant.now());
    } catch (Exception ignored) {
      try {
        return OffsetDateTime.parse(expiresAt).toInstant().isAfter(Instant.now());
      } catch (Exception ignoredFallback) {
        return false;
      }
    }
  }

  private String getOrCreateDeviceId() {
    String existing = prefs().getString("device_id", null);
    if (existing != null && !existing.trim().isEmpty()) return existing;
    String created = UUID.randomUUID().toString() + "-" + UUID.randomUUID().toString();
    prefs().edit().putString("device_id", created).apply();
    return created;
  }

  private String stableTrialDeviceId() {
    final String androidId = Settings.Secure.getString(
      getContext().getContentResolver(),
      Settings.Secure.ANDROID_ID
    );
    if (androidId == null || androidId.trim().isEmpty()) {
      return "android-fallback-" + getOrCreateDeviceId();
    }
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
        (getContext().getPackageName() + "\n" + androidId).getBytes(StandardCharsets.UTF_8)
      );
      final StringBuilder value = new StringBuilder(digest.length * 2);
      for (byte part : digest) value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return "android-" + value;
    } catch (Exception ignored) {
      return "android-fallback-" + getOrCreateDeviceId();
    }
  }

  private static final String META_LEASE_EXPIRES_AT = "lease_expires_at";
  static final String META_OFFLINE_LICENSE_CANONICAL = "offline_license_v1";
  private static final String OFFLINE_DEVICE_ALIAS = "misko_gis_offline_device_key_v1";
  private static final long OFFLINE_VALIDATION_CACHE_MS = 30_000L;

  // The offline branch uses the signed-license check. Otherwise the stored lease expiry string is
  // passed to isLeaseValid, with null when nothing is stored.
  private boolean hasUsableLicense() {
    if (isOfflineEdition()) return offlineLicenseValidation().valid;
    return isLeaseValid(prefs().getString(META_LEASE_EXPIRES_AT, null));
  }

  // Valid results carry an empty reason, so they fall back to the generic message. Invalid results
  // built in this file always carry their own text.
  private String licenseFailureMessage() {
    if (!isOfflineEdition()) return "Pirmiausia aktyvuokite programą galiojančiu raktu.";
    OfflineLicenseValidation validation = offlineLicenseValidation();
    return validation.reason == null || validation.reason.isEmpty()
      ? "Šiame telefone nėra galiojančios offline licencijos."
      : validation.reason;
  }

  // A null stored license never hits the cache because raw must be non-null to match. Invalid
  // results are cached too, so a corrupt or mismatched license is not re-verified for 30 seconds
  // unless the stored text changes or clearOfflineLicenseCache runs.
  private OfflineLicenseValidation offlineLicenseValidation() {
    SharedPreferences prefs = prefs();
    String raw = prefs.getString(META_OFFLINE_LICENSE_CANONICAL, null);
    long now = System.currentTimeMillis();
    // Reuse the last result while the stored license is unchanged and the cache is fresh.
    OfflineLicenseValidation cached = offlineValidationCache;
    if (cached != null && raw != null && raw.equals(offlineValidationRaw)
      && now - offlineValidationAt < OFFLINE_VALIDATION_CACHE_MS) return cached;
    OfflineLicenseValidation validation;
    if (raw == null || raw.trim().isEmpty()) {
      validation = OfflineLicenseValidation.invalid("Šiame telefone nėra offline licencijos. Nukopijuokite telefono užklausą ir paprašykite administratoriaus licencijos.");
    } else {
      // Covers malformed JSON, exceptions thrown while checking fields (such as a newline in a
      // signed field) and keystore or crypto failures, reporting all of them as a corrupt license.
      try {
        validation = validateOfflineLicense(new JSONObject(raw));
      } catch (Exception error) {
        validation = OfflineLicenseValidation.invalid("Offline licencijos failas šiame telefone sugadintas.");
      }
    }
    offlineValidationRaw = raw;
    offlineValidationCache = validation;
    offlineValidationAt = now;
    return validation;
  }

  // Zeroing the timestamp and nulling the cached result forces the next offlineLicenseValidation
  // call to recompute.
  private void clearOfflineLicenseCache() {
    offlineValidationRaw = null;
    offlineValidationCache = null;
    offlineValidationAt = 0L;
  }

  // Cheap field checks run first and the signature check runs last. Each failure returns an
  // invalid result with its own message. Every value checked here is also covered by the signed
  // text, so changing any of them breaks verification.
  private OfflineLicenseValidation validateOfflineLicense(JSONObject license) throws Exception {
    if (!"ag-misko-gis-offline-license-v1".equals(license.optString("kind"))) {
      return OfflineLicenseValidation.invalid("Tai nėra AG Miško GIS Offline licencija.");
    }
    if (!"1".equals(license.optString("v"))) return OfflineLicenseValidation.invalid("Offline licencijos versija nepalaikoma.");
    if (!getContext().getPackageName().equals(license.optString("application_id"))) {
      return OfflineLicenseValidation.invalid("Offline licencija skirta kitam programos leidimui.");
    }
    // The hash must be exactly 64 lowercase hex characters and equal this phone's keystore key
    // hash. Uppercase input is lowered first, so it still matches.
    String expectedKey = license.optString("device_key_sha256", "").toLowerCase(Locale.ROOT);
    if (!expectedKey.matches("^[a-f0-9]{64}$") || !expectedKey.equals(offlineDeviceKeySha256())) {
      return OfflineLicenseValidation.invalid("Offline licencija pririšta prie kito telefono.");
    }
    // An empty or missing expires_at means the license has no expiry check. A non-empty value must
    // pass isLeaseValid.
    String expiresAt = license.optString("expires_at", "").trim();
    if (!expiresAt.isEmpty() && !isLeaseValid(expiresAt)) {
      return OfflineLicenseValidation.invalid("Offline licencijos galiojimas pasibaigė.");
    }
    String signatureBase64 = license.optString("signature", "");
    if (signatureBase64.isEmpty()) return OfflineLicenseValidation.invalid("Offline licencijoje nėra parašo.");
    byte[] signature;
    try {
      // Android's Base64.decode throws IllegalArgumentException on malformed input, and that case
      // is mapped to its own message here.
      signature = Base64.decode(signatureBase64, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      return OfflineLicenseValidation.invalid("Offline licencijos parašas netinkamas.");
    }
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(offlineIssuerPublicKey());
    verifier.update(offlineLicenseCanonical(license).getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(signature)) return OfflineLicenseValidation.invalid("Offline licencijos parašo patikrinti nepavyko.");
    return OfflineLicenseValidation.valid(license);
  }

  // Returns "" unless the current license is valid and its data_package_sha256 is exactly 64 hex
  // characters after trimming and lowercasing. Callers can therefore compare against a single
  // normalized form.
  private String offlineDataPackageSha256() {
    OfflineLicenseValidation validation = offlineLicenseValidation();
    if (!validation.valid || validation.license == null) return "";
    String value = validation.license.optString("data_package_sha256", "").trim().toLowerCase(Locale.ROOT);
    return value.matches("^[a-f0-9]{64}$") ? value : "";
  }

  // Hashes the X.509 encoding of the device public key and formats each byte as two lowercase hex
  // digits. This gives the same 64-character form that validateOfflineLicense expects in
  // device_key_sha256.
  private String offlineDeviceKeySha256() throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] encoded = offlineDevicePublicKey().getEncoded();
    StringBuilder out = new StringBuilder(64);
    for (byte item : digest.digest(encoded)) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }

  private PublicKey offlineDevicePublicKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android keystore must be loaded before aliases can be looked up. The null argument is
    // how this provider is loaded.
    keyStore.load(null);
    Certificate certificate = keyStore.getCertificate(OFFLINE_DEVICE_ALIAS);
    if (certificate != null) return certificate.getPublicKey();
    // First use: create the device-bound EC key pair in the Android keystore.
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    generator.initialize(new KeyGenParameterSpec.Builder(
      OFFLINE_DEVICE_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
    // Only the public half is returned. The private key stays inside the keystore under the alias,
    // so later calls find the certificate and return the same public key.
    return generator.generateKeyPair().getPublic();
  }

  // Reads the bundled PEM asset on every call, strips the armor lines and all whitespace, and
  // decodes the rest as an X.509 EC public key.
  private PublicKey offlineIssuerPublicKey() throws Exception {
    StringBuilder pem = new StringBuilder();
    try (InputStream input = getContext().getAssets().open("offline-issuer-public.pem");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      pem.append(output.toString(StandardCharsets.UTF_8.name()));
    }
    String base64 = pem.toString()
      .replace("-----BEGIN PUBLIC KEY-----", "")
      .replace("-----END PUBLIC KEY-----", "")
      .replaceAll("\\s", "");
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
  }

  // Builds the signed text: one "field=value" line per license field, in fixed order.
  private String offlineLicenseCanonical(JSONObject license) throws Exception {
    // Field order is part of the signed format. Missing fields become empty values, for example a
    // license holding only v "1" yields "v=1\nlicense_id=\n…data_package_sha256=\n".
    String[] fields = new String[] { "v", "license_id", "label", "issued_at", "expires_at", "application_id", "device_key_sha256", "data_package_sha256" };
    StringBuilder out = new StringBuilder();
    for (String field : fields) {
      String value = license.optString(field, "");
      // Rejecting line breaks keeps each value on its own line, so a value cannot add a field line
      // to the signed text. The exception is reported by the caller as a corrupt license.
      if (value.contains("\n") || value.contains("\r")) throw new IllegalArgumentException("Netinkamas offline licencijos laukas.");
      out.append(field).append('=').append(value).append('\n');
    }
    return out.toString();
  }

  // sqlite_sequence stores the highest AUTOINCREMENT id ever issued for a table, not its current
  // row count. Deleted rows still count toward it. A table with no sequence row gives 0.
  private long estimatedCount(SQLiteDatabase db, String tableName) {
    try (Cursor cursor = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?", new String[] { tableName })) {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
    }
  }

  private long exactCount(SQLiteDatabase db, String tableName) {
    // The table name goes straight into the SQL text because identifiers cannot be bound as
    // parameters.
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null)) {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
    }
  }

  // Prefers the separate habitats database file when it exists and falls back to the main database
  // otherwise. The count skips the two cmf2024 source_id prefixes and requires status
  // 'patvirtintas'.
  private long currentHabitatCount(SQLiteDatabase mainDb) {
    SQLiteDatabase source = mainDb;
    try {
      if (habitatsFile().isFile()) source = SQLiteDatabase.openDatabase(habitatsFile().getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      try (Cursor cursor = source.rawQuery(
        "SELECT COUNT(*) FROM gis_habitats WHERE source_id NOT LIKE 'cmf2024-%' AND source_id NOT LIKE 'cmf2024:%' AND status='patvirtintas'",
        null
      )) {
        return cursor.moveToFirst() ? cursor.getLong(0) : 0;
      }
    } catch (Exception ignored) {
      // Any open or query error is reported as zero habitats instead of failing the caller.
      return 0;
    } finally {
      // Closes only a database opened here. The caller's mainDb is left open.
      if (source != null && source != mainDb) source.close();
    }
  }

  // Reads from gis_meta, unlike meta below, which reads the table named meta. The fallback applies
  // only when no row exists, and a row holding NULL returns null.
  private String mainMeta(SQLiteDatabase db, String key, String fallback) {
    try (Cursor cursor = db.rawQuery("SELECT value FROM gis_meta WHERE key=?", new String[] { key })) {
      return cursor.moveToFirst() ? cursor.getString(0) : fallback;
    }
  }

  private boolean hasTable(SQLiteDatabase db, String tableName) {
    try (Cursor cursor = db.rawQuery(
      "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
      new String[] { tableName }
    )) {
      return cursor.moveToFirst();
    }
  }

  private String meta(SQLiteDatabase db, String key, String fallback) {
    try (Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE key=?", new String[] { key })) {
      return cursor.moveToFirst() ? cursor.getString(0) : fallback;
    }
  }

  private long countCells(SQLiteDatabase db, String layer) {
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM cells WHERE layer=?", new String[] { layer })) {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    }
  }

  // Grid of 0.02-degree cells; key = row * 20000 + column.
  private long cellKey(double lon, double lat) {
    long col = (long) Math.floor((lon + 180.0) / GRID_CELL);
    long row = (long) Math.floor((lat + 90.0) / GRID_CELL);
    return row * 20000L + col;
  }

  private List<Long> cellKeys(double minLon, double minLat, double maxLon, double maxLat) {
    long minCol = (long) Math.floor((minLon + 180.0) / GRID_CELL);
    long maxCol = (long) Math.floor((maxLon + 180.0) / GRID_CELL);
    long minRow = (long) Math.floor((minLat + 90.0) / GRID_CELL);
    long maxRow = (long) Math.floor((maxLat + 90.0) / GRID_CELL);
    // Caps the box at 900 cells. A 30x30 box is allowed, while 31x30 (930) returns an empty list
    // instead of a partial one.
    if ((maxCol - minCol + 1) * (maxRow - minRow + 1) > 900) return new ArrayList<>();
    List<Long> keys = new ArrayList<>();
    for (long row = minRow; row <= maxRow; row++) {
      for (long col = minCol; col <= maxCol; col++) keys.add(row * 20000L + col);
    }
    return keys;
  }

  private JSONArray toJsonArray(List<Long> values) {
    JSONArray out = new JSONArray();
    for (Long value : values) out.put(value);
    return out;
  }

  // A null array gives an empty set. org.json optLong yields 0 for entries it cannot read as
  // numbers, and duplicates collapse.
  private Set<Long> longSet(JSONArray values) {
    Set<Long> out = new HashSet<>();
    if (values == null) return out;
    for (int i = 0; i < values.length(); i++) out.add(values.optLong(i));
    return out;
  }

  // Turns keys into strings for binding as SQL arguments alongside placeholders.
  private List<String> stringArgs(List<Long> values) {
    List<String> out = new ArrayList<>();
    for (Long value : values) out.add(String.valueOf(value));
    return out;
  }

  // Builds a comma-separated list of "?" marks, for example 3 gives "?,?,?" and 0 gives "", for
  // use in an IN (...) clause.
  private String placeholders(int count) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < count; i++) {
      if (i > 0) out.append(',');
      out.append('?');
    }
    return out.toString();
  }

  // Lets a request value be either one item or an array. A single value is wrapped in a
  // one-element array, and null stays null.
  private JSONArray arrayValue(Object value) {
    if (value instanceof JSONArray) return (JSONArray) value;
    if (value == null) return null;
    return new JSONArray().put(value);
  }

  private JSONObject emptyFc() throws Exception {
    return new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray());
  }

  private JSONObject message(String value) {
    try {
      return new JSONObject().put("message", value);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  // Resolves the call with an HTTP-like envelope: a status code, a JSON content type, and the body
  // serialized as a string.
  private void resolveJson(PluginCall call, int status, JSONObject body) {
    JSObject response = new JSObject();
    response.put("status", status);
    response.put("contentType", "application/json");
    response.put("body", body.toString());
    call.resolve(response);
  }

  // Maps SQLite storage types to Java objects. A missing column or a SQL NULL both give null, and
  // any other type is read as a string.
  private Object value(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    if (index < 0 || cursor.isNull(index)) return null;
    switch (cursor.getType(index)) {
      case Cursor.FIELD_TYPE_INTEGER:
        return cursor.getLong(index);
      case Cursor.FIELD_TYPE_FLOAT:
        return cursor.getDouble(index);
      case Cursor.FIELD_TYPE_BLOB:
        return cursor.getBlob(index);
      default:
        return cursor.getString(index);
    }
  }

  private String text(Cursor cursor, String column, String fallback) {
    Object value = value(cursor, column);
    return value == null ? fallback : String.valueOf(value);
  }

  // Non-numeric values, including numeric-looking text and null, give 0.0.
  private double number(Cursor cursor, String column) {
    Object value = value(cursor, column);
    return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
  }

  private void put(JSONObject target, String key, Object value) throws Exception {
    // org.json drops a key when put is given null, so JSONObject.NULL is used to keep the key as a
    // JSON null.
    target.put(key, value == null ? JSONObject.NULL : value);
  }

  // Uncompressed blobs are read directly as UTF-8. Compressed ones are gunzipped in 8 KB chunks
  // first.
  private String decodeBlob(byte[] data, boolean compressed) throws Exception {
    if (!compressed) return new String(data, StandardCharsets.UTF_8);
    try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  // Checks the leading PNG and JPEG signature bytes. Anything else, including short data, is
  // labelled WebP without any check.
  private String imageType(byte[] data) {
    if (data.length > 8 && data[0] == (byte) 0x89 && data[1] == 0x50) return "image/png";
    if (data.length > 3 && data[0] == (byte) 0xff && data[1] == (byte) 0xd8) return "image/jpeg";
    return "image/webp";
  }

  // Only Polygon and MultiPolygon count. Other types, or missing coordinates, return false.
  private boolean pointInGeometry(double lon, double lat, JSONObject geometry) {
    if (geometry == null) return false;
    String type = geometry.optString("type");
    JSONArray coordinates = geometry.optJSONArray("coordinates");
    if (coordinates == null) return false;
    if (type.equals("Polygon")) return pointInPolygon(lon, lat, coordinates);
    if (type.equals("MultiPolygon")) {
      for (int i = 0; i < coordinates.length(); i++) if (pointInPolygon(lon, lat, coordinates.optJSONArray(i))) return true;
    }
    return false;
  }

  // Inside the outer ring and outside every hole.
  private boolean pointInPolygon(double lon, double lat, JSONArray polygon) {
    if (polygon == null || polygon.length() == 0 || !pointInRing(lon, lat, polygon.optJSONArray(0))) return false;
    for (int i = 1; i < polygon.length(); i++) if (pointInRing(lon, lat, polygon.optJSONArray(i))) return false;
    return true;
  }

  // Ray-casting test.
  private boolean pointInRing(double lon, double lat, JSONArray ring) {
    if (ring == null) return false;
    boolean inside = false;
    // Edge j to i runs from the previous vertex, so the first pass pairs the last and first
    // vertices. A closing vertex that repeats the first adds a zero-length edge that never
    // toggles.
    for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
      JSONArray a = ring.optJSONArray(i), b = ring.optJSONArray(j);
      if (a == null || b == null) continue;
      double ax = a.optDouble(0), ay = a.optDouble(1), bx = b.optDouble(0), by = b.optDouble(1);
      // The straddle test makes ay and by differ, so the division is never by zero. Example: for
      // the square 0..2 and the point (1,1), the right edge at x=2 toggles and the left edge at
      // x=0 does not, so the result is inside.
      if ((ay > lat) != (by > lat) && lon < (bx - ax) * (lat - ay) / (by - ay) + ax) inside = !inside;
    }
    return inside;
  }

  private boolean isOfflineEdition() {
    return BuildConfig.OFFLINE_EDITION;
  }
}
