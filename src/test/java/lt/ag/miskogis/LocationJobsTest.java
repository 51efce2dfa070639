/*
 * Drives the location and heading watch jobs through WebLayer while Device sets permissions,
 * providers, last-known fixes and rotation readings, then inspects the events sent back and the
 * listeners left on Robolectric's LocationManager and SensorManager shadows. Both providers are
 * enabled in start(), and a location watch needs Device.grant first; app.pass is called between
 * readings where a later update is expected to get through.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;

import java.util.List;

import lt.ag.miskogis.start.Device;
import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

  private WebLayer app;
  private ShadowLocationManager locations;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
    // The shadow lets tests count the listeners each provider holds.
    locations = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
    Device.provider("gps", true);
    Device.provider("network", true);
  }

  @Test
  public void ensureLocationPermissionReportsTheGrantOrAsksTheUser() throws Exception {
    // Without a grant the job leaves a permission request pending instead of answering at once;
    // the answer arrives only after Device denies or grants.
    app.call("ensureLocationPermission", null);
    assertNotNull(app.pendingPermissionRequest());
    Device.deny(app, "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
    assertFalse(app.answer(1).getJSONObject("data").getBoolean("granted"));

    app.call("ensureLocationPermission", null);
    Device.grant(app, "ACCESS_COARSE_LOCATION");
    JSONObject approximate = app.answer(2).getJSONObject("data");
    assertTrue(approximate.getBoolean("granted"));
    // Coarse alone counts as granted but not precise.
    assertFalse(approximate.getBoolean("precise"));

    Device.grant(app, "ACCESS_FINE_LOCATION");
    // Once fine location is held the job answers directly, with state granted and no request left
    // to resolve.
    JSONObject precise = app.data("ensureLocationPermission", null);
    assertTrue(precise.getBoolean("granted"));
    assertTrue(precise.getBoolean("precise"));
    assertEquals("granted", precise.getString("state"));
  }

  @Test
  public void startLocationWatchRefusesWithoutPermissionOrProviders() throws Exception {
    assertEquals("Vietos leidimas nesuteiktas.", app.refusal("startLocationWatch", null));
    Device.grant(app, "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
    Device.provider("gps", false);
    Device.provider("network", false);
    assertEquals("Telefone i\u0161jungtas vietos nustatymas. \u012ejunkite GPS ir bandykite dar kart\u0105.",
      app.refusal("startLocationWatch", null));
  }

  @Test
  public void startLocationWatchListensAndSendsFixesUntilStopped() throws Exception {
    Device.grant(app, "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
    // Two last-known fixes: gps with accuracy 4 and network with accuracy 30; the test expects the
    // watch to report the network one although its accuracy figure is larger.
    Device.location("gps", 54.68, 25.28, 4f, 180_000L, true);
    Device.location("network", 54.70, 25.30, 30f, 600_000L, true);
    app.listen("locationUpdate");

    JSONObject watch = app.data("startLocationWatch", null);
    assertTrue(watch.getBoolean("watching"));
    assertTrue(watch.getBoolean("gps"));
    assertTrue(watch.getBoolean("network"));
    assertEquals("network", watch.getJSONObject("location").getString("provider"));
    // A second start must not register again: each provider keeps exactly one listener.
    app.data("startLocationWatch", null);
    assertEquals(1, locations.getLocationUpdateListeners("gps").size());
    assertEquals(1, locations.getLocationUpdateListeners("network").size());

    Device.location("gps", 54.6872, 25.2797, 3.5f, 0, false);
    List<JSONObject> fixes = app.events("locationUpdate");
    JSONObject fix = fixes.get(fixes.size() - 1);
    assertEquals(54.6872, fix.getDouble("latitude"), 1e-9);
    assertEquals(25.2797, fix.getDouble("longitude"), 1e-9);
    assertEquals(3.5, fix.getDouble("accuracy"), 1e-6);
    assertEquals("gps", fix.getString("provider"));
    assertTrue(fix.has("timestamp"));
    // Time is advanced by 1100 ms before the next gps fix, and exactly one more event is expected
    // for it.
    app.pass(1100);
    Device.location("gps", 54.6880, 25.2810, 3f, 0, false);
    assertEquals(fixes.size() + 1, app.events("locationUpdate").size());

    assertFalse(app.data("stopLocationWatch", null).getBoolean("watching"));
    int before = app.events("locationUpdate").size();
    // After stopping, a new fix adds no event and every location listener is gone.
    Device.location("gps", 54.0, 25.0, 3f, 0, false);
    assertEquals(before, app.events("locationUpdate").size());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void coarsePermissionWatchesTheNetworkOnly() throws Exception {
    Device.grant(app, "ACCESS_COARSE_LOCATION");
    JSONObject watch = app.data("startLocationWatch", null);
    assertFalse(watch.getBoolean("gps"));
    assertTrue(watch.getBoolean("network"));
    // No last-known fix was set here, so the answer has no location key, and no gps listener is
    // registered without fine permission.
    assertFalse(watch.has("location"));
    assertTrue(locations.getLocationUpdateListeners("gps").isEmpty());
  }

  @Test
  public void headingWatchSendsThrottledHeadingsSmoothedAcrossNorth() throws Exception {
    app.listen("headingUpdate");
    // Checks that the first key of the start answer is watching.
    assertEquals("watching", "watching", app.data("startHeadingWatch", null).keys().next());
    // Readings of 350 then 10 with no time between: only the first is sent at once; after 100 ms a
    // second reading of 10 yields the second event.
    Device.rotation(app, azimuth(350));
    Device.rotation(app, azimuth(10));
    app.pass(100);
    Device.rotation(app, azimuth(10));

    List<JSONObject> headings = app.events("headingUpdate");
    assertEquals(2, headings.size());
    assertEquals(350.0, headings.get(0).getDouble("heading"), 0.01);
    // 355.6 lies on the short 20-degree arc from 350 through north to 10, whereas a plain average
    // of 350 and 10 would give 180.
    assertEquals(355.6, headings.get(1).getDouble("heading"), 0.01);

    assertFalse(app.data("stopHeadingWatch", null).getBoolean("watching"));
    Device.rotation(app, azimuth(90));
    assertEquals(2, app.events("headingUpdate").size());
  }

  @Test
  public void headingWatchNeedsACompass() throws Exception {
    Device.noCompass();
    assertEquals("\u0160iame telefone n\u0117ra kompaso krypties jutiklio.", app.refusal("startHeadingWatch", null));
  }

  @Test
  public void destroyingTheActivityStopsEveryWatch() throws Exception {
    Device.grant(app, "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
    app.data("startLocationWatch", null);
    app.data("startHeadingWatch", null);
    SensorManager sensors = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
    assertFalse(shadowOf(sensors).getListeners().isEmpty());

    // Tearing down the activity alone, with no stop calls, must release both location and sensor
    // listeners.
    app.controller.pause().stop().destroy();
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }

  /** A rotation vector for a phone lying flat, its top pointing this many degrees east of north. */
  private static float[] azimuth(double degrees) {
    // A flat phone turning clockwise seen from above rotates negatively about the z axis, hence
    // the minus; the array holds the unit quaternion as z = sin(θ/2), w = cos(θ/2), so 90 degrees
    // gives z ≈ -0.707, w ≈ 0.707.
    double half = Math.toRadians(-degrees) / 2;
    return new float[] { 0f, 0f, (float) Math.sin(half), (float) Math.cos(half) };
  }
}
