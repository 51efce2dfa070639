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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares two permission aliases, "location" and "bluetooth", each mapped to Android permission
 * strings, so plugin methods can request a group by alias.
 */
@CapacitorPlugin(
  name = "GisLocalApi",
  permissions = {
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }),
    @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
  }
)
public class GisLocalApiPlugin extends Plugin {
  private static final String META_LEASE_EXPIRES_AT = "lease_expires_at";
  static final String META_OFFLINE_LICENSE_CANONICAL = "offline_license_v1";
  private static final String OFFLINE_DEVICE_ALIAS = "misko_gis_offline_device_key_v1";
  private static final long OFFLINE_VALIDATION_CACHE_MS = 30_000L;
  // Cache of the last offline check: the raw stored license text, its result and when it was
  // computed. All three are written together in offlineLicenseValidation and cleared together in
  // clearOfflineLicenseCache.
  private volatile String offlineValidationRaw;
  private volatile OfflineLicenseValidation offlineValidationCache;
  private volatile long offlineValidationAt;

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
    long col = (long) Math.floor((lon + 180.0) / 0.02);
    long row = (long) Math.floor((lat + 90.0) / 0.02);
    return row * 20000L + col;
  }

  private List<Long> cellKeys(double minLon, double minLat, double maxLon, double maxLat) {
    long minCol = (long) Math.floor((minLon + 180.0) / 0.02);
    long maxCol = (long) Math.floor((maxLon + 180.0) / 0.02);
    long minRow = (long) Math.floor((minLat + 90.0) / 0.02);
    long maxRow = (long) Math.floor((maxLat + 90.0) / 0.02);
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
    return false;
  }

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
}
