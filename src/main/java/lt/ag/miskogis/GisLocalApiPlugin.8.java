/*
 * Downloads large GIS data packages over HTTP and checks free storage before downloading and
 * before extracting. Resumable range requests and retries carry the package download, and
 * low-level connection error text is turned into one shorter message. An app update APK is
 * downloaded separately, and its SHA-256 hash is checked before it is moved into place. Both
 * downloads send a bearer token from the stored preferences when one is set, and report progress
 * through time-throttled emit calls. Partial package bytes stay on disk so a later attempt can
 * append to them, while the update always starts over in a temporary file.
 */
package lt.ag.miskogis;
import android.Manifest;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Callers request permissions by alias: location covers both the coarse and fine permissions, and
 * bluetooth covers the connect permission.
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
  // A 512 MiB margin is added on top of every space estimate, in both the download check and the
  // install check.
  private static final long SPACE_OVERHEAD_BYTES = 512L * 1024L * 1024L;
  // Holds bare file names that ensureInstallSpace counts when it sums ZIP entry sizes; entries
  // whose names are not in the set add nothing.
  private static final Set<String> OFFLINE_FILES = new HashSet<>();

  // Returns the final file length; an expectedSize of zero or less means the size is unknown, so
  // completeness cannot be checked and at most one full transfer is made.
  private long downloadToFile(String url, File target, long expectedSize, long expectedUncompressedSize) throws Exception {
    long existing = target.isFile() ? target.length() : 0L;
    if (expectedSize > 0 && existing == expectedSize) {
      return existing;
    }
    long totalEstimate = expectedSize;
    IOException lastError = null;
    // Makes at most 8 attempts; with a known size, attempts continue until the file length reaches
    // it, which also covers a stream that ends early without any exception.
    for (int attempt = 1; attempt <= 8 && (expectedSize <= 0 || existing < expectedSize); attempt++) {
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
        if (attempt < 8) {
          emitDownloadProgress(
            "retrying",
            existing,
            totalEstimate,
            null,
            "Ryšys nutrūko. Automatiškai tęsiama (" + attempt + "/8)…"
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
    File partial = new File(directory, "ag-misko-gis-update.apk.download");
    File target = new File(directory, "ag-misko-gis-update.apk");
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

}
