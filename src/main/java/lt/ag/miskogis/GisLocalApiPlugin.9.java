package lt.ag.miskogis;
import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import org.json.JSONObject;

@CapacitorPlugin(
  name = "GisLocalApi",
  permissions = {
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }),
    @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
  }
)
public class GisLocalApiPlugin extends Plugin {
  private static final Set<String> OFFLINE_FILES = new HashSet<>();
  private volatile boolean mainPrepared = false;
  private volatile boolean renderPrepared = false;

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
    if (Build.VERSION.SDK_INT >= 31) {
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
    state.put("version", file.isFile() ? prefs().getString("gis_file_version_" + name, fallbackVersion) : JSONObject.NULL);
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
}
