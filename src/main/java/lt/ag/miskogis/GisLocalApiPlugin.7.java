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
package lt.ag.miskogis;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "GisLocalApi",
        permissions = {
                @Permission(alias = "location", strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}),
                @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT})
        }
)
public class GisLocalApiPlugin extends Plugin {
    // Each lock serialises the one-time journal-mode switch for its own database, so preparing the
    // main file never waits on the render file.
    private final Object mainPrepareLock = new Object();
    private final Object renderPrepareLock = new Object();
    // Volatile so the unlocked fast-path check in prepareReadOnlyDatabase sees a value set under
    // the lock by another thread; copyOfflineFile resets it to false when it installs a new file.
    private volatile boolean mainPrepared = false;
    private volatile boolean renderPrepared = false;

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
            .put("grid_cell_deg", 0.02)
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
    private android.content.SharedPreferences prefs() {
        return getContext().getSharedPreferences("ag_misko_gis_secure_state", Context.MODE_PRIVATE);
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
                android.database.Cursor ignored = writable.rawQuery("PRAGMA journal_mode=DELETE", null)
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
        try (android.database.Cursor cursor = getContext().getContentResolver().query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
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
        android.content.SharedPreferences preferences = prefs();
        long downloadId = preferences.getLong("gis_package_download_id", -1);
        boolean sameChecksum = checksum.equalsIgnoreCase(preferences.getString("gis_package_download_checksum", ""));
        boolean sameUrl = url.equals(preferences.getString("gis_package_download_url", ""));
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
                .putLong("gis_package_download_id", downloadId)
                .putString("gis_package_download_url", url)
                .putString("gis_package_download_checksum", checksum)
                .putString("gis_package_download_version", version)
                .putLong("gis_package_download_expected_size", expectedBytes)
                .putLong("gis_package_download_unpacked_size", unpackedBytes)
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
            // Only a running download is timed out: 180000 ms is 3 minutes, about 240 polls at 750
            // ms, with no growth in bytes. Pending and paused states are never timed out here.
            if (status.equals("running") && now - lastProgressAt > 180000L) {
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
        long downloadId = prefs().getLong("gis_package_download_id", -1);
        if (downloadId < 0) return null;
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return null;
        try (android.database.Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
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
        android.content.SharedPreferences preferences = prefs();
        long downloadId = preferences.getLong("gis_package_download_id", -1);
        if (removeFromSystem && downloadId >= 0) {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) manager.remove(downloadId);
        }
        preferences
            .edit()
            .remove("gis_package_download_id")
            .remove("gis_package_download_url")
            .remove("gis_package_download_checksum")
            .remove("gis_package_download_version")
            .remove("gis_package_download_expected_size")
            .remove("gis_package_download_unpacked_size")
            .apply();
    }

    // Turns DownloadManager's COLUMN_REASON into a message. 401, 403 and 404 are HTTP statuses;
    // 1006, 1008, 1002 and 1004 are the manager's ERROR_INSUFFICIENT_SPACE, ERROR_CANNOT_RESUME,
    // ERROR_UNHANDLED_HTTP_CODE and ERROR_HTTP_DATA_ERROR; 2 and 3 match the paused network and
    // Wi-Fi reasons. Any other value from 400 to 599, e.g. 503, gets a generic HTTP message, and
    // everything else reports the raw code.
    private String downloadFailureMessage(int reason) {
        return switch (reason) {
            case 401, 403 -> "GIS paketo prieiga nebegalioja. Iš naujo atidarykite naujinimų langą ir bandykite dar kartą.";
            case 404 -> "Sena GIS paketo nuoroda serveryje neberasta. Iš naujo patikrinkite naujinimus ir tęskite siuntimą.";
            case 1006 -> "Telefone nepakanka laisvos vietos GIS paketui.";
            case 1008 -> "Android negalėjo pratęsti ankstesnio siuntimo. Paleiskite jį dar kartą.";
            case 1002, 1004 -> "GIS paketo serveris laikinai neatsakė.";
            case 2, 3 -> "Laukiama interneto arba Wi-Fi ryšio.";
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

}
