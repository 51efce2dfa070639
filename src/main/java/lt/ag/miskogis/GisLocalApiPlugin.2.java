/*
 * Bridges a web layer to native Android features as a Capacitor plugin. File calls decode Base64
 * into the app cache and hand the file to other apps through a FileProvider URI, while navigation
 * calls fire view intents with a web fallback. The compass watch turns rotation-vector sensor
 * events into throttled, smoothed headings sent as "headingUpdate" events. External GNSS support
 * parses NMEA GST, GGA and RMC sentences into shared volatile fix state, then emits
 * "locationUpdate" and "externalGpsStatus" events. Stopping the receiver resets that state and
 * releases the socket under a lock.
 */
package lt.ag.miskogis;
import android.Manifest;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

@CapacitorPlugin(
    name = "GisLocalApi",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }),
        @Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT)
    }
)
public class GisLocalApiPlugin extends Plugin {
    // An RMC position is emitted only if no GGA arrived within this many milliseconds, so RMC
    // serves as a fallback and does not duplicate GGA updates.
    private static final long EXTERNAL_GPS_GGA_RTK_WINDOW_MS = 1500L;
    // A GST accuracy counts as current for 5 seconds; after that, GGA sentences fall back to the
    // HDOP-based estimate alone.
    private static final long EXTERNAL_GPS_GST_FRESH_MS = 5000L;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private SensorEventListener headingListener;
    // NaN marks "no heading yet", so the first sensor sample is taken as is and not smoothed.
    private float lastHeadingDegrees = Float.NaN;
    private long lastHeadingEventAt = 0;

    // Guards the hand-off of externalGpsSocket, so exactly one caller takes the socket and closes
    // it.
    private final Object externalGpsLock = new Object();
    private volatile BluetoothSocket externalGpsSocket;
    private volatile Thread externalGpsThread;
    private volatile boolean externalGpsRunning = false;
    // Accuracy in metres, shared by GST and GGA parsing and read by every emitted location; the
    // stop path does not reset it.
    private volatile float externalGpsAccuracy = 3.0f;
    private volatile int externalGpsFixQuality = 0;
    private volatile int externalGpsSatellites = 0;
    private volatile float externalGpsHdop = Float.NaN;
    private volatile String externalGpsDeviceName = "";
    private volatile long externalGpsGstAt = 0;
    private volatile long externalGpsLastGgaAt = 0;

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
        } catch (android.content.ActivityNotFoundException exception) {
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
        } catch (android.content.ActivityNotFoundException exception) {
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
            } catch (android.content.ActivityNotFoundException noViewerException) {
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
                // Values 1, 2 and 3 are the 90, 180 and 270 degree display rotations; 0 is used
                // when no activity is attached.
                int rotation = getActivity() == null ? 0 : getActivity().getWindowManager().getDefaultDisplay().getRotation();
                // Remap the device axes to match the current screen rotation
                int axisX = SensorManager.AXIS_X;
                int axisY = SensorManager.AXIS_Y;
                if (rotation == 1) {
                    axisX = SensorManager.AXIS_Y;
                    axisY = SensorManager.AXIS_MINUS_X;
                } else if (rotation == 2) {
                    axisX = SensorManager.AXIS_MINUS_X;
                    axisY = SensorManager.AXIS_MINUS_Y;
                } else if (rotation == 3) {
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
}
