/*
 * Exercises the licence jobs of the online build against SharedPreferences-backed state, and
 * checks that data and offline-package jobs are refused while no valid licence exists. Refusals
 * arrive either as a refusal message or, for request, as a 403 response whose JSON body holds the
 * same message.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;

import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseJobsTest {

  private static final String ACTIVATE = "Pirmiausia aktyvuokite program\u0105 galiojan\u010diu raktu.";
  private static final String OFFLINE_ONLY = "\u0160i funkcija skirta tik AG Mi\u0161ko GIS Offline programai.";
  private WebLayer app;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
  }

  @Test
  public void licenseStateWithNothingStored() throws Exception {
    // Defaults with empty storage: no token or lease, type standard, four offline grace days, and
    // valid false.
    JSONObject state = app.data("licenseState", null);
    assertTrue(state.isNull("token"));
    assertTrue(state.isNull("leaseExpiresAt"));
    assertEquals("standard", state.getString("licenseType"));
    assertEquals(4, state.getInt("offlineGraceDays"));
    assertFalse(state.getBoolean("valid"));
  }

  @Test
  public void saveLicenseRefusesAnActivationThatDoesNotHold() throws Exception {
    // One day ahead (86 400 seconds), so the first call fails only for the missing token; the
    // others fail in turn for a missing, past or unparseable lease.
    String future = Instant.now().plusSeconds(86_400).toString();
    String refused = "Negaliojantis aktyvacijos atsakymas.";
    assertEquals(refused, app.refusal("saveLicense", new JSONObject().put("leaseExpiresAt", future)));
    assertEquals(refused, app.refusal("saveLicense", new JSONObject().put("token", "t")));
    assertEquals(refused, app.refusal("saveLicense", new JSONObject().put("token", "t").put("leaseExpiresAt", "2020-01-01T00:00:00Z")));
    assertEquals(refused, app.refusal("saveLicense", new JSONObject().put("token", "t").put("leaseExpiresAt", "rytoj")));
    // None of the refused activations may leave anything behind that makes the state valid.
    assertFalse(app.data("licenseState", null).getBoolean("valid"));
  }

  @Test
  public void clearLicenseAndInvalidateLeaseRemoveWhatTheyName() throws Exception {
    // State is seeded straight into the preferences file the jobs read, with commit() so the write
    // is finished before the jobs run.
    SharedPreferences prefs = app.activity.getSharedPreferences("ag_misko_gis_secure_state", Context.MODE_PRIVATE);
    prefs.edit().putString("activation_token", "earlier-token").putString("lease_expires_at", "2021-03-01T00:00:00Z")
      .putString("license_type", "pro").commit();

    // Invalidating the lease drops only the lease time; the token survives until clearLicense,
    // which also resets the type from pro to standard.
    app.data("invalidateLicenseLease", null);
    JSONObject state = app.data("licenseState", null);
    assertEquals("earlier-token", state.getString("token"));
    assertTrue(state.isNull("leaseExpiresAt"));

    app.data("clearLicense", null);
    state = app.data("licenseState", null);
    assertTrue(state.isNull("token"));
    assertEquals("standard", state.getString("licenseType"));
  }

  @Test
  public void dataJobsRefuseBehindTheLicenceCheck() throws Exception {
    // A blocked request still comes back as data, carrying status 403 and the message in its body,
    // rather than as a refusal.
    JSONObject response = app.data("request", new JSONObject().put("path", "/api/gis/status"));
    assertEquals(403, response.getInt("status"));
    assertEquals(ACTIVATE, new JSONObject(response.getString("body")).getString("message"));
    assertEquals(403, app.data("request", new JSONObject().put("path", "/api/cadastre/search")).getInt("status"));

    // A well-formed download request with a 64-character hex checksum, so the refusal can only
    // come from the licence check.
    JSONObject download = new JSONObject().put("url", "https://127.0.0.1/p.zip").put("checksumSha256", "a".repeat(64));
    assertEquals(ACTIVATE, app.refusal("downloadOfflinePackage", download));
    assertEquals(ACTIVATE, app.refusal("resumeOfflinePackage", null));
    assertEquals(ACTIVATE, app.refusal("importOfflineFiles", null));
    // Full ZIP import is refused as belonging to the offline edition rather than for the missing
    // licence, while pendingOfflinePackage still answers normally.
    assertEquals("Pilno ZIP paketo importas skirtas AG Mi\u0161ko GIS Offline programai.", app.refusal("importOfflinePackage", null));
    assertEquals(OFFLINE_ONLY, app.refusal("offlineLicenseRequest", null));
    assertEquals(OFFLINE_ONLY, app.refusal("installOfflineLicense", new JSONObject().put("license", "{}")));
    assertFalse(app.data("pendingOfflinePackage", null).getBoolean("pending"));
  }
}
