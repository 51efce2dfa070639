package lt.ag.miskogis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

import lt.ag.miskogis.start.Device;
import lt.ag.miskogis.start.WebLayer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class HandOffJobsTest {

  private static final byte[] PDF = "%PDF-1.4\n%ataskaita\n".getBytes(StandardCharsets.US_ASCII);
  private WebLayer app;
  private ShadowApplication phone;

  @Before
  public void start() throws Exception {
    app = WebLayer.start();
    phone = shadowOf(RuntimeEnvironment.getApplication());
  }

  @Test
  public void openNavigationPrefersTheMapsAppAndWritesSixDecimals() throws Exception {
    assertEquals("Nenurodytos tinkamos sklypo koordinat\u0117s.", app.refusal("openNavigation", new JSONObject().put("latitude", 54.7)));
    assertEquals("Nenurodytos tinkamos sklypo koordinat\u0117s.",
      app.refusal("openNavigation", new JSONObject().put("latitude", 54.7).put("longitude", "NaN")));

    Locale.setDefault(Locale.GERMANY);
    JSONObject vilnius = new JSONObject().put("latitude", 54.6872).put("longitude", 25.2797);
    assertEquals("maps-link", app.data("openNavigation", vilnius).getString("opened"));
    assertEquals("https://www.google.com/maps/dir/?api=1&destination=54.687200%2C25.279700&travelmode=driving",
      phone.getNextStartedActivity().getDataString());

    Device.install("com.google.android.apps.maps", "google.navigation");
    assertEquals("google-maps", app.data("openNavigation", vilnius).getString("opened"));
    Intent maps = phone.getNextStartedActivity();
    assertEquals("com.google.android.apps.maps", maps.getPackage());
    assertEquals("google.navigation:q=54.687200%2C25.279700&mode=d", maps.getDataString());
  }

  @Test
  public void openWoodAccountingOpensItsDeepLinkWhenInstalled() throws Exception {
    assertFalse(app.data("openWoodAccounting", null).getBoolean("opened"));
    Device.install("lt.ag.miskoapskaita", "agmiskoapskaita");
    assertTrue(app.data("openWoodAccounting", new JSONObject().put("cadastre", " 4400/0001:12 ")).getBoolean("opened"));
    assertEquals(Uri.parse("agmiskoapskaita://open?cadastre=4400%2F0001%3A12"), phone.getNextStartedActivity().getData());
    app.data("openWoodAccounting", null);
    assertEquals("agmiskoapskaita://open", phone.getNextStartedActivity().getDataString());
  }

  @Test
  public void openPdfWritesTheReportAndOpensAViewerOrAChooser() throws Exception {
    assertEquals("PDF failas negautas.", app.refusal("openPdf", new JSONObject()));
    assertEquals("Gautas failas n\u0117ra PDF dokumentas.", app.refusal("openPdf", pdf("PK\u0003\u0004zip".getBytes(StandardCharsets.ISO_8859_1), "a.pdf")));

    assertEquals("viewer", app.data("openPdf", pdf(PDF, "Sklypo ataskaita/1")).getString("opened"));
    File written = new File(app.activity.getCacheDir(), "reports/Sklypo-ataskaita-1.pdf");
    assertArrayEquals(PDF, Files.readAllBytes(written.toPath()));
    Intent view = phone.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertEquals("content://lt.ag.miskogis.fileprovider/reports/Sklypo-ataskaita-1.pdf", view.getDataString());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    phone.checkActivities(true);
    ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
    shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(chooser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
    assertEquals("chooser", app.data("openPdf", pdf(PDF, "A.PDF")).getString("opened"));
    Intent offered = phone.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, offered.getAction());
    assertEquals(Uri.parse("content://lt.ag.miskogis.fileprovider/reports/A.PDF"), offered.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
  }

  @Test
  public void shareFileWritesTheExportAndOffersItWithItsType() throws Exception {
    assertEquals("Eksporto failas negautas.", app.refusal("shareFile", new JSONObject()));
    assertEquals("Eksporto failas tu\u0161\u010dias.", app.refusal("shareFile", new JSONObject().put("base64", " \n")));

    byte[] data = "id;plotas\n1;2.5\n".getBytes(StandardCharsets.UTF_8);
    JSONObject export = new JSONObject().put("base64", Base64.getEncoder().encodeToString(data))
      .put("filename", "sklypai (2026).csv").put("mimeType", "text/csv");
    assertTrue(app.data("shareFile", export).getBoolean("opened"));
    assertArrayEquals(data, Files.readAllBytes(new File(app.activity.getCacheDir(), "exports/sklypai--2026-.csv").toPath()));
    Intent chooser = phone.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("text/csv", share.getType());
    assertEquals(Uri.parse("content://lt.ag.miskogis.fileprovider/exports/sklypai--2026-.csv"), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
  }

  private static JSONObject pdf(byte[] bytes, String name) throws Exception {
    return new JSONObject().put("base64", Base64.getEncoder().encodeToString(bytes)).put("filename", name);
  }
}
