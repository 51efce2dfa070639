/*
 * Checks the identity, edition, app-info and notification jobs through a freshly started WebLayer,
 * comparing each JSON answer with values computed from the Robolectric device, BuildConfig or a
 * Device setting. Each test starts its own WebLayer in start(), and the first test also destroys
 * it and starts another to show the id outlives the activity.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lt.ag.miskogis.start.Device;
import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityJobsTest {

  private WebLayer app;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
  }

  @Test
  public void deviceIdentityKeepsItsIdAndHashesAndroidIdIntoTheTrialId() throws Exception {
    JSONObject first = app.data("deviceIdentity", null);
    String androidId = Settings.Secure.getString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    // The expected trialId is rebuilt here as SHA-256 over the package name, a newline and the
    // ANDROID_ID in UTF-8, written as lowercase hex. The & 0xff keeps negative bytes from printing
    // as ffffffxx, so the 32-byte digest gives exactly 64 hex characters.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(("lt.ag.miskogis\n" + androidId).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte part : digest) hex.append(String.format("%02x", part & 0xff));
    assertEquals("android-" + hex, first.getString("trialId"));
    // Only the shape of the id is pinned: exactly 73 characters of lowercase hex and hyphens.
    assertTrue(first.getString("id").matches("[0-9a-f-]{73}"));
    assertEquals(first.getString("id"), app.data("deviceIdentity", null).getString("id"));

    // Pausing, stopping and destroying before starting a new WebLayer shows the id is stored
    // beyond the activity, not only held by the first instance.
    app.controller.pause().stop().destroy();
    app = WebLayer.start();
    assertEquals(first.getString("id"), app.data("deviceIdentity", null).getString("id"));
  }

  @Test
  public void deviceIdentityFallsBackToTheIdWithoutAndroidId() throws Exception {
    // With no ANDROID_ID the trialId is expected to be the id behind an android-fallback- prefix,
    // so it stays as stable as the id itself.
    Device.androidId(null);
    JSONObject identity = app.data("deviceIdentity", null);
    assertEquals("android-fallback-" + identity.getString("id"), identity.getString("trialId"));
  }

  @Test
  public void editionAndAppInfoComeFromBuildConfigAndTheInstalledPackage() throws Exception {
    JSONObject edition = app.data("editionInfo", null);
    assertFalse(edition.getBoolean("offline"));
    assertEquals("online", edition.getString("edition"));
    assertEquals(BuildConfig.APPLICATION_ID, edition.getString("applicationId"));

    JSONObject info = app.data("appInfo", null);
    assertEquals(BuildConfig.VERSION_NAME, info.getString("version"));
    assertEquals(BuildConfig.VERSION_CODE, info.getInt("versionCode"));
    assertEquals(BuildConfig.APPLICATION_ID, info.getString("packageName"));
  }

  @Test
  public void notificationStateFollowsTheSetting() throws Exception {
    JSONObject on = app.data("notificationState", null);
    assertTrue(on.getBoolean("enabled"));
    assertTrue(on.getBoolean("runtimePermission"));
    assertEquals(Build.VERSION.SDK_INT, on.getInt("sdk"));

    Device.notifications(false);
    assertFalse(app.data("notificationState", null).getBoolean("enabled"));
  }

  @Test
  public void openNotificationSettingsStartsTheAppsScreenOrRefuses() throws Exception {
    app.data("openNotificationSettings", null);
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals("lt.ag.miskogis", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // With checkActivities(true) Robolectric fails any start of an intent that no activity
    // resolves, so the settings intent cannot start and the job must answer with the refusal text.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("Nepavyko atidaryti pranesimu nustatymu.", app.refusal("openNotificationSettings", null));
  }
}
