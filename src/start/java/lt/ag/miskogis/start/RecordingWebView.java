package lt.ag.miskogis.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web layer's ear: hands every script that the bridge runs in the web view to WebLayer. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    WebLayer.receive(script);
  }
}
