package lt.ag.miskogis.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.ag.miskogis.host.PhoneHost;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer's part: starts the app as the launcher does, posts plugin calls through the
 * bridge's "androidBridge" JavaScript interface as the web layer posts them, and keeps every
 * message that the bridge sends back (answers and events) in the order they arrive.
 */
public final class WebLayer {

  private static final Pattern FROM_NATIVE = Pattern.compile("^window\\.Capacitor\\.fromNative\\((.*)\\)$", Pattern.DOTALL);
  private static final long TIMEOUT_MS = 20_000L;
  private static final List<JSONObject> RECEIVED = Collections.synchronizedList(new ArrayList<>());

  public final ActivityController<? extends BridgeActivity> controller;
  public final BridgeActivity activity;
  private final MessageHandler bridge;
  private int nextCallbackId = 1;
  private int printed = 0;
  private ShadowActivity.PermissionsRequest answeredPermissionRequest;
  private final Map<String, String> listenerEvents = new HashMap<>();

  private WebLayer(ActivityController<? extends BridgeActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  static void receive(String script) {
    Matcher matcher = FROM_NATIVE.matcher(script);
    if (!matcher.matches()) return;
    try {
      RECEIVED.add(new JSONObject(matcher.group(1)));
    } catch (Exception error) {
      throw new IllegalStateException("Not JSON from the bridge: " + script, error);
    }
  }

  /** Starts the app's launcher activity on the host, as a tap on its icon does. */
  @SuppressWarnings("unchecked")
  public static WebLayer start() throws Exception {
    RECEIVED.clear();
    Device.reset();
    PhoneHost.install();
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends BridgeActivity> activity =
      (Class<? extends BridgeActivity>) Class.forName(launch.getComponent().getClassName());
    WebLayer layer = new WebLayer(Robolectric.buildActivity(activity, launch).setup());
    layer.idle();
    return layer;
  }

  /** Posts a plugin call and waits for its answer; null when the call awaits the user or keeps no answer. */
  public JSONObject call(String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", "GisLocalApi")
      .put("methodName", method)
      .put("options", options == null ? new JSONObject() : options);
    int before = RECEIVED.size();
    bridge.postMessage(message.toString());
    if (method.equals("addListener")) {
      idle();
      return null;
    }
    // Counted in real time: the phone's clock stands still while the app's threads work.
    for (long waited = 0; waited < TIMEOUT_MS; waited += 5) {
      idle();
      synchronized (RECEIVED) {
        for (JSONObject item : RECEIVED.subList(before, RECEIVED.size())) {
          if (callbackId.equals(item.optString("callbackId"))) return item;
        }
      }
      if (pendingPermissionRequest() != null) return null;
      Thread.sleep(5);
    }
    throw new IllegalStateException(method + " gave no answer in " + TIMEOUT_MS + " ms");
  }

  /** The answer's data; fails with the plugin's message when the call was refused. */
  public JSONObject data(String method, JSONObject options) throws Exception {
    JSONObject answer = call(method, options);
    if (!answer.getBoolean("success")) throw new AssertionError(method + " refused: " + answer.getJSONObject("error"));
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The message of a refused call; fails when the call succeeded. */
  public String refusal(String method, JSONObject options) throws Exception {
    JSONObject answer = call(method, options);
    if (answer.getBoolean("success")) throw new AssertionError(method + " answered: " + answer);
    return answer.getJSONObject("error").getString("message");
  }

  /** Waits until the answer to the call posted as callbackId arrives (one that waited for the user, say). */
  public JSONObject answer(int callbackId) throws Exception {
    for (long waited = 0; waited < TIMEOUT_MS; waited += 5) {
      idle();
      synchronized (RECEIVED) {
        for (JSONObject item : RECEIVED) {
          if (String.valueOf(callbackId).equals(item.optString("callbackId"))) return item;
        }
      }
      Thread.sleep(5);
    }
    throw new IllegalStateException("no answer to call " + callbackId);
  }

  /** Every message that came back since the last call of this method. */
  public List<JSONObject> newMessages() {
    idle();
    synchronized (RECEIVED) {
      List<JSONObject> fresh = new ArrayList<>(RECEIVED.subList(printed, RECEIVED.size()));
      printed = RECEIVED.size();
      return fresh;
    }
  }

  /** The data of every event of this name that came back so far. */
  public List<JSONObject> events(String eventName) throws Exception {
    idle();
    List<JSONObject> found = new ArrayList<>();
    synchronized (RECEIVED) {
      for (JSONObject item : RECEIVED) {
        if (item.optBoolean("save") && item.optJSONObject("data") != null
          && eventName.equals(listenerEvents.get(item.optString("callbackId")))) found.add(item.getJSONObject("data"));
      }
    }
    return found;
  }

  /** Lets events of this name reach the web layer, as the web layer's addListener does. */
  public void listen(String eventName) throws Exception {
    listenerEvents.put(String.valueOf(nextCallbackId), eventName);
    call("addListener", new JSONObject().put("eventName", eventName));
  }

  /** The permission dialog the app is showing, if the user has not answered it yet. */
  public ShadowActivity.PermissionsRequest pendingPermissionRequest() {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    boolean showing = ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest");
    return request == answeredPermissionRequest || !showing ? null : request;
  }

  /** Answers the pending permission dialog from the host's grants, as the system does when the user taps. */
  public void answerPermissionRequest() {
    ShadowActivity.PermissionsRequest request = pendingPermissionRequest();
    if (request == null) return;
    answeredPermissionRequest = request;
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
    // The dialog closes: the activity may ask again, and hears the answer.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    idle();
  }

  /** Runs what is queued on the main thread. */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets time pass, on the clock the app reads and on the main thread's. */
  public void pass(long millis) throws InterruptedException {
    Thread.sleep(millis);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
