/*
 * Host stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
 * throws there. On a phone the WebView provider hands out a controller; this shadow hands out a
 * plain one that takes the service worker client and keeps no settings, so Capacitor's bridge
 * starts with the app's settings as they are.
 */
package lt.ag.miskogis.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
