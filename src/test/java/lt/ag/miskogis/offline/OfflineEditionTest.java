/*
 * Checks the offline build's edition, its licence request and the refusals for a pasted licence,
 * then that online-licence and data jobs are refused while no offline licence is installed.
 * Licences are built as JSON here; each bad variant is a copy of one base licence with a single
 * field changed, so each message maps to one check.
 */
package lt.ag.miskogis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;

import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the offline build only (mvn -Poffline test). */
@RunWith(RobolectricTestRunner.class)
public class OfflineEditionTest {

  /**
   * Expected reason and refusal text whenever no offline licence is installed.
   */
  private static final String NO_LICENSE = "\u0160iame telefone n\u0117ra offline licencijos. Nukopijuokite telefono u\u017eklaus\u0105 ir papra\u0161ykite administratoriaus licencijos.";
  private WebLayer app;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
  }

  @Test
  public void editionInfoSaysOffline() throws Exception {
    JSONObject edition = app.data("editionInfo", null);
    assertTrue(edition.getBoolean("offline"));
    assertEquals("offline", edition.getString("edition"));
  }

  @Test
  public void offlineLicenseRequestCarriesThisPhonesKeyHash() throws Exception {
    JSONObject answer = app.data("offlineLicenseRequest", null);
    // The request is itself a JSON string inside the answer, carrying kind, version, application
    // id, generation time and the device key hash.
    JSONObject request = new JSONObject(answer.getString("request"));
    assertEquals("ag-misko-gis-offline-request-v1", request.getString("kind"));
    assertEquals("1", request.getString("v"));
    assertEquals("lt.ag.miskogis", request.getString("application_id"));
    // Only has to parse as an ISO-8601 instant; parse throws otherwise.
    Instant.parse(request.getString("generated_at"));
    // 64 lowercase hex characters is the length of a SHA-256 digest; a second call must return the
    // same hash.
    assertTrue(answer.getString("deviceKeySha256").matches("[0-9a-f]{64}"));
    assertEquals(answer.getString("deviceKeySha256"), request.getString("device_key_sha256"));
    assertEquals(answer.getString("deviceKeySha256"), app.data("offlineLicenseRequest", null).getString("deviceKeySha256"));
  }

  @Test
  public void installOfflineLicenseRefusesEachFailedCheckAndStoresNothing() throws Exception {
    String deviceKey = app.data("offlineLicenseRequest", null).getString("deviceKeySha256");
    // Blank text and broken JSON get their own messages before any field is checked.
    assertEquals("\u012eklijuokite administratoriaus atsi\u0173st\u0105 offline licencijos JSON.", install("  "));
    assertTrue(install("{nelicencija").startsWith("Offline licencijos \u012fdiegti nepavyko: "));

    // Base licence for this phone, valid for one more day, with no signature.
    JSONObject license = new JSONObject().put("kind", "ag-misko-gis-offline-license-v1").put("v", "1")
      .put("license_id", "L-1").put("label", "Bandymas").put("application_id", "lt.ag.miskogis")
      .put("device_key_sha256", deviceKey).put("expires_at", Instant.now().plusSeconds(86_400).toString());
    assertEquals("Tai n\u0117ra AG Mi\u0161ko GIS Offline licencija.", install(copy(license).put("kind", "kita")));
    assertEquals("Offline licencijos versija nepalaikoma.", install(copy(license).put("v", "2")));
    assertEquals("Offline licencija skirta kitam programos leidimui.", install(copy(license).put("application_id", "lt.kita")));
    assertEquals("Offline licencija pririšta prie kito telefono.", install(copy(license).put("device_key_sha256", "0".repeat(64))));
    assertEquals("Offline licencijos galiojimas pasibaig\u0117.", install(copy(license).put("expires_at", "2020-01-01T00:00:00Z")));
    // The unchanged copy fails only for the missing signature, which shows the base licence passes
    // every earlier check.
    assertEquals("Offline licencijoje n\u0117ra para\u0161o.", install(copy(license)));
    // A well-formed ECDSA signature from a fresh key, so only verification against the issuer's
    // key can fail.
    assertEquals("Offline licencijos para\u0161o patikrinti nepavyko.", install(copy(license).put("signature", signedByAnotherKey(license))));

    // No failed install may leave a licence behind: the state still reports offline, invalid and
    // the no-licence reason.
    JSONObject state = app.data("licenseState", null);
    assertTrue(state.getBoolean("offline"));
    assertFalse(state.getBoolean("valid"));
    assertEquals(NO_LICENSE, state.getString("reason"));
  }

  @Test
  public void onlineJobsAndDataJobsRefuseInThisEdition() throws Exception {
    // saveLicense gets the offline-edition message even with a past lease, so this answer comes
    // before any lease check.
    assertEquals("Offline leidime \u012fkelkite administratoriaus pasira\u0161yt\u0105 offline licencij\u0105.",
      app.refusal("saveLicense", new JSONObject().put("token", "t").put("leaseExpiresAt", "2020-01-01T00:00:00Z")));
    app.data("clearLicense", null);
    assertEquals(NO_LICENSE, app.refusal("importOfflinePackage", null));
    assertEquals(NO_LICENSE, app.refusal("importOfflineFiles", null));
    // Called with no arguments, yet the refusal is the licence message, so the licence check runs
    // before any argument check.
    assertEquals(NO_LICENSE, app.refusal("downloadOfflinePackage", null));
    assertEquals(NO_LICENSE, app.refusal("resumeOfflinePackage", null));
    JSONObject response = app.data("request", new JSONObject().put("path", "/api/gis/status"));
    assertEquals(403, response.getInt("status"));
    assertEquals(NO_LICENSE, new JSONObject(response.getString("body")).getString("message"));
  }

  private String install(Object license) throws Exception {
    return app.refusal("installOfflineLicense", new JSONObject().put("license", license.toString()));
  }

  /**
   * Round-tripping through text gives an independent copy, so edits never reach the base licence.
   */
  private static JSONObject copy(JSONObject license) throws Exception {
    return new JSONObject(license.toString());
  }

  /** A signature over the licence's signed text by a key that is not the issuer's. */
  private static String signedByAnotherKey(JSONObject license) throws Exception {
    // The signed text is one field=value line per name in this fixed order, with absent fields
    // left empty: v=1, then license_id=L-1, then issued_at= with nothing after it.
    StringBuilder text = new StringBuilder();
    for (String field : new String[] { "v", "license_id", "label", "issued_at", "expires_at", "application_id", "device_key_sha256", "data_package_sha256" }) {
      text.append(field).append('=').append(license.optString(field, "")).append('\n');
    }
    // A new P-256 key pair on every call, never the issuer's.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(generator.generateKeyPair().getPrivate());
    signer.update(text.toString().getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signer.sign());
  }
}
