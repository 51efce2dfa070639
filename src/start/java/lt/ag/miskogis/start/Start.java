/*
 * Plays a script of JSON lines against the app on the Robolectric host and prints what comes back.
 * main stores the script path in a system property and runs this class through JUnit, because the
 * test method run takes no arguments. run starts the app through WebLayer. Each step then either
 * posts a plugin call or goes to device, which turns it into a Device input, and after every step
 * the bridge messages that are new since the last print are printed.
 */
package lt.ag.miskogis.start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app on the Robolectric host and plays a script against it, one JSON
 * object a line. {"call": METHOD, "options": {...}} posts a plugin call as the web layer does;
 * the other lines are device inputs (see README). Every message the bridge sends back to the web
 * layer is printed, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    // Exit code 2 marks a wrong command line, apart from 1 for a failed run and 0 for a passing
    // one.
    if (args.length != 1) {
      System.err.println("usage: Start SCRIPT");
      System.exit(2);
    }
    System.setProperty("start.script", args[0]);
    Result result = new JUnitCore().run(Start.class);
    // JUnitCore gathers failures without printing them, so their traces go to stderr here.
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    WebLayer layer = WebLayer.start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      JSONObject step = new JSONObject(line);
      // addListener goes through listen so that the event name is recorded against its callback
      // id; other calls go straight to call, which sends missing options as an empty object.
      if (step.has("call")) {
        if (step.getString("call").equals("addListener")) layer.listen(step.getJSONObject("options").getString("eventName"));
        else layer.call(step.getString("call"), step.optJSONObject("options"));
      } else {
        device(layer, step);
      }
      for (Object message : layer.newMessages()) System.out.println(message);
    }
    // Teardown runs pause, stop and destroy in that order, and any messages it causes are printed
    // as a last batch.
    layer.controller.pause().stop().destroy();
    for (Object message : layer.newMessages()) System.out.println(message);
  }

  private static void device(WebLayer layer, JSONObject step) throws Exception {
    // The step name is the first key the object yields; provider and receiverSends steps carry a
    // second field (enabled, address) beside it.
    String key = step.keys().next();
    switch (key) {
      case "grant" -> Device.grant(layer, strings(step.getJSONArray(key)));
      case "deny" -> Device.deny(layer, strings(step.getJSONArray(key)));
      case "provider" -> Device.provider(step.getString(key), step.getBoolean("enabled"));
      case "location" -> {
        JSONObject fix = step.getJSONObject(key);
        // Unset fields default to accuracy 5, age 0 ms and a delivered fix, so a step with only
        // provider, latitude and longitude delivers a fresh fix with accuracy 5.
        Device.location(fix.getString("provider"), fix.getDouble("latitude"), fix.getDouble("longitude"),
          (float) fix.optDouble("accuracy", 5), fix.optLong("ageMs", 0), fix.optBoolean("lastKnown", false));
      }
      case "rotation" -> {
        JSONArray values = step.getJSONArray(key);
        // Each JSON number becomes one float, so a three- or four-element array gives x, y, z and
        // an optional w.
        float[] sample = new float[values.length()];
        for (int i = 0; i < sample.length; i++) sample[i] = (float) values.getDouble(i);
        Device.rotation(layer, sample);
      }
      // The value is in milliseconds: pass sleeps that long and then advances the main looper by
      // the same amount.
      case "wait" -> layer.pass(step.getLong(key));
      case "bluetooth" -> Device.bluetooth(step.getBoolean(key));
      case "pair" -> Device.pair(step.getJSONObject(key).getString("name"), step.getJSONObject(key).getString("address"));
      case "receiverSends" -> Device.receiverSends(layer, step.getString("address"), strings(step.getJSONArray(key)));
      case "receiverCloses" -> Device.receiverCloses(layer, step.getString(key));
      case "trust" -> Device.trust(step.getString(key));
      case "installGrant" -> Device.installGrant(step.getBoolean(key));
      case "notifications" -> Device.notifications(step.getBoolean(key));
      // A JSON null clears ANDROID_ID.
      case "androidId" -> Device.androidId(step.isNull(key) ? null : step.getString(key));
      case "install" -> Device.install(step.getJSONObject(key).getString("package"), step.getJSONObject(key).getString("scheme"));
      default -> throw new IllegalArgumentException("unknown script line: " + step);
    }
  }

  private static String[] strings(JSONArray values) throws Exception {
    String[] out = new String[values.length()];
    for (int i = 0; i < out.length; i++) out[i] = values.getString(i);
    return out;
  }
}
