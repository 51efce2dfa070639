/*
 * Exercises the installAppUpdate plugin call end to end. Before each test the app starts, a local
 * HTTPS server serves files from a temporary folder, the phone is made to trust that server's
 * certificate, and installs are allowed. Tests post the call through WebLayer and check the
 * answer, the progress events, the started activities or the package installer session. apk builds
 * real packages and sha256 gives their digests, so each test sets package name, versionCode, size
 * and checksum independently.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lt.ag.miskogis.start.Device;
import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

  /**
   * A class rule, so the folder and the key pair in it outlive single tests and keytool runs once
   * per class.
   */
  @ClassRule
  public static final TemporaryFolder FILES = new TemporaryFolder();
  private static final String FAILED = "Programos naujinimo nepavyko paruo\u0161ti: ";
  private WebLayer app;
  private HttpsServer server;
  private ShadowApplication phone;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
    phone = shadowOf(RuntimeEnvironment.getApplication());
    File keys = new File(FILES.getRoot(), "server.p12");
    File certificate = new File(FILES.getRoot(), "server.pem");
    if (!keys.exists()) {
      run("keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit");
      run("keytool", "-exportcert", "-rfc", "-alias", "server", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", certificate.getPath());
    }
    // Only the server loads the private key; the phone gets just the exported PEM certificate
    // through Device.trust.
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(keys)) {
      store.load(input, "changeit".toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(store, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(managers.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which url reads back from the server address.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      // The request path without its leading slash names a file in the folder: /x.apk serves x.apk
      // from the folder root.
      byte[] body = Files.readAllBytes(new File(FILES.getRoot(), exchange.getRequestURI().getPath().substring(1)).toPath());
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    Device.trust(certificate.getPath());
    Device.installGrant(true);
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void refusesAnAddressOrChecksumItCannotTrust() throws Exception {
    assertEquals("Programos naujinys turi b\u016bti pateiktas saugiu HTTPS adresu.",
      app.refusal("installAppUpdate", update("http://127.0.0.1/a.apk", "a".repeat(64))));
    assertEquals("Naujinio SHA-256 kontrolin\u0117 suma netinkama.", app.refusal("installAppUpdate", update(url("a.apk"), "abc")));
  }

  @Test
  public void opensTheInstallGrantScreenWhenTheGrantIsMissing() throws Exception {
    Device.installGrant(false);
    // The address and checksum are well-formed, so only the missing install grant can cause this
    // refusal.
    String refusal = app.refusal("installAppUpdate", update(url("a.apk"), "a".repeat(64)));
    assertTrue(refusal.startsWith("Vien\u0105 kart\u0105 leiskite"));
    Intent settings = phone.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:lt.ag.miskogis", settings.getDataString());
  }

  @Test
  public void aGoodUpdateIsHandedToThePackageInstaller() throws Exception {
    app.listen("appUpdateProgress");
    File apk = apk("lt.ag.miskogis", 130, 70 * 1024);
    // The checksum is upper-cased, so the app must accept it regardless of case.
    JSONObject answer = app.data("installAppUpdate", update(url(apk.getName()), sha256(apk).toUpperCase()));
    assertTrue(answer.getBoolean("queued"));
    // These events can be read only because listen registered appUpdateProgress first.
    List<JSONObject> progress = app.events("appUpdateProgress");
    assertEquals("downloading", progress.get(0).getString("phase"));
    assertEquals("installing", progress.get(progress.size() - 1).getString("phase"));
    assertEquals(100, progress.get(progress.size() - 1).getInt("percent"));

    Context context = RuntimeEnvironment.getApplication();
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    // Takes the first installer session and reads its shadow's statusReceiver field, which must be
    // the IntentSender of the app's AppUpdateReceiver PendingIntent.
    PackageInstaller.Session session = installer.openSession(installer.getAllSessions().get(0).getSessionId());
    assertEquals(AppUpdateReceiver.pendingIntent(context).getIntentSender(),
      ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(session), "statusReceiver"));
  }

  @Test
  public void refusesAFileThatIsNotANewerBuildOfThisApp() throws Exception {
    File good = apk("lt.ag.miskogis", 130, 70 * 1024);
    // Each refusal isolates one check: a wrong digest for a good file, then a correct digest for a
    // file without padding, then a correct digest for a build with versionCode 129.
    assertEquals(FAILED + "Programos naujinio SHA-256 nesutampa.", app.refusal("installAppUpdate", update(url(good.getName()), "0".repeat(64))));
    File small = apk("lt.ag.miskogis", 131, 0);
    assertEquals(FAILED + "Naujinio failas per ma\u017eas arba negautas.", app.refusal("installAppUpdate", update(url(small.getName()), sha256(small))));
    File same = apk("lt.ag.miskogis", 129, 70 * 1024);
    assertEquals(FAILED + "\u0160i programos versija jau \u012fdiegta arba naujinys yra senesnis.",
      app.refusal("installAppUpdate", update(url(same.getName()), sha256(same))));
    // The same good file is still queued after three refusals, so no refusal leaves anything
    // behind that blocks a later attempt.
    assertTrue(app.data("installAppUpdate", update(url(good.getName()), sha256(good))).getBoolean("queued"));
  }

  @Test
  public void refusesAnotherApp() throws Exception {
    File other = apk("lt.ag.kita", 130, 70 * 1024);
    assertEquals(FAILED + "Naujinio paketas n\u0117ra AG Mi\u0161ko GIS programa.", app.refusal("installAppUpdate", update(url(other.getName()), sha256(other))));
  }

  @Test
  public void installerAnswersStartTheConfirmationScreenOnly() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending-user-action status that carries a confirmation intent is the only answer expected
    // to start an activity.
    send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    Intent started = phone.getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // A success status, a pending status without an intent and a broadcast with another action
    // must all start nothing, even though the last one carries a confirmation intent.
    send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(Intent.EXTRA_INTENT, confirm));
    send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
    context.sendBroadcast(new Intent("kitas.veiksmas").setClass(context, AppUpdateReceiver.class)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    app.idle();
    assertNull(phone.getNextStartedActivity());
  }

  /** The installer's answer, sent through the PendingIntent that the app hands to the installer. */
  private void send(Intent fillIn) throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Sending with a fill-in intent adds the extras to the intent the app registered, as the
    // installer's reply does.
    AppUpdateReceiver.pendingIntent(context).send(context, 0, fillIn);
    app.idle();
  }

  private static JSONObject update(String url, String checksum) throws Exception {
    return new JSONObject().put("download_url", url).put("checksum_sha256", checksum);
  }

  private String url(String name) {
    return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /** An APK made with Debian's aapt: this package name and versionCode, padded with an asset of random bytes. */
  private static File apk(String packageName, int versionCode, int padding) throws Exception {
    File dir = FILES.newFolder();
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
      + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + "\"><application/></manifest>")
      .getBytes(StandardCharsets.UTF_8));
    File assets = new File(dir, "assets");
    assets.mkdirs();
    byte[] noise = new byte[padding];
    // Seeding with versionCode gives equal padding for equal versions, so a rebuilt file keeps the
    // same digest.
    new Random(versionCode).nextBytes(noise);
    Files.write(new File(assets, "padding.bin").toPath(), noise);
    // Package, version and padding together name the file, so each build gets its own file and the
    // server serves it by that name.
    File apk = new File(FILES.getRoot(), packageName + "-" + versionCode + "-" + padding + ".apk");
    // -0 bin stores .bin files without compression, so the random padding counts fully toward the
    // file size.
    run("aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(), "-A", assets.getPath(),
      "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
    return apk;
  }

  private static String sha256(File file) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Masking with 0xff turns a signed byte into 0 to 255: byte -1 becomes 255 and prints as ff,
    // giving 64 lowercase hex digits.
    for (byte part : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", part & 0xff));
    return hex.toString();
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Output merged with stderr is read to the end before waitFor, so a full pipe cannot stall the
    // process; a nonzero exit reports the command with its output.
    if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + output);
  }
}
