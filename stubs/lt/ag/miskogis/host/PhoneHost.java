/*
 * Host stand-in: gives the Robolectric host what a phone has before the app starts. A WebView
 * package (Capacitor checks its version), an ANDROID_ID, the "AndroidKeyStore" provider and a
 * sensor list with a rotation-vector sensor, as a phone with a compass has.
 */
package lt.ag.miskogis.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class PhoneHost {

  private PhoneHost() {
  }

  public static void install() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c6b2d8e1a4705");
    AndroidKeyStoreProvider.install();
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    // One process hosts many app starts, each with new folders: FileProvider must not keep the old ones.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }
}
