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
package lt.ag.miskogis;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coarse and fine location permissions share the single "location" alias, so they are
 * requested and checked together, while BLUETOOTH_CONNECT has its own "bluetooth" alias.
 */
@CapacitorPlugin(
  name = "GisLocalApi",
  permissions = {
    @Permission(
      alias = "location",
      strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      }
    ),
    @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
  }
)
public class GisLocalApiPlugin extends Plugin {
  // Exact, case-sensitive display names that offlineFilesSelected accepts; any picked file whose
  // name is not in this set stops the whole import with an error.
  private static final Set<String> OFFLINE_FILES = new HashSet<>();

  // Paired with locationListener: updates are removed only when both are set.
  private LocationManager locationManager;
  private LocationListener locationListener;
  // Cleared together with headingListener in stopNativeHeadingWatch, unlike locationManager, which
  // is kept after a stop.
  private SensorManager sensorManager;
  private SensorEventListener headingListener;
  // Volatile so that the reset in the worker thread's finally block is seen by later callers; the
  // check-and-set itself happens under synchronized(this) in startPackageDownload.
  private volatile boolean packageDownloadRunning = false;
  // NaN means no heading has been received yet; stopNativeHeadingWatch restores NaN and a zero
  // event time so a later watch never reports a stale value.
  private float lastHeadingDegrees = Float.NaN;
  private long lastHeadingEventAt = 0;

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
        payload.put("version", prefs().getString("gis_package_download_version", ""));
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
    String url = prefs().getString("gis_package_download_url", null);
    String checksum = prefs().getString("gis_package_download_checksum", null);
    if (
      prefs().getLong("gis_package_download_id", -1) < 0 ||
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
      prefs().getString("gis_package_download_version", "nepažymėta"),
      prefs().getLong("gis_package_download_expected_size", 0),
      prefs().getLong("gis_package_download_unpacked_size", 0),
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
          editor.putString("gis_file_version_" + entry, version);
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
          editor.putString("gis_file_version_" + entry, version);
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
          editor.putString("gis_file_version_" + installed.getString(i), version);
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
}
