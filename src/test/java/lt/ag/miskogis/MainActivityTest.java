/*
 * Starts the app through WebLayer and checks what the launcher activity wires up: the GisLocalApi
 * plugin on the bridge, the WebView's class and its keyboard-related flags.
 */
package lt.ag.miskogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import lt.ag.miskogis.start.WebLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsTheBridgeWithThePluginAndTheAppsWebView() throws Exception {
    WebLayer app = WebLayer.start();

    assertTrue(app.activity instanceof MainActivity);
    assertNotNull(app.activity.getBridge().getPlugin("GisLocalApi"));
    NoExtractCapacitorWebView webView = (NoExtractCapacitorWebView) app.activity.getBridge().getWebView();
    EditorInfo editor = new EditorInfo();
    webView.onCreateInputConnection(editor);
    // Both IME flags must be set, so a landscape keyboard does not switch to the full-screen
    // extract editor over the page.
    assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN,
      editor.imeOptions & (EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN));
    // Only the adjust bits are compared: the window must resize for the keyboard rather than pan.
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
      app.activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
  }
}
