/*
 * Runs a scripted session against the real app. After Host starts, it prints the Firebase project
 * and which plugins loaded. It then echoes each non-blank input line with "> ", acts on it, and
 * prints and clears everything Host logged since, so each input is followed by the lines it
 * caused.
 */
package com.beldeto.staff;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app on Robolectric through Host, then runs the file named by the system
 * property "input", one JSON object a line: a web-layer call {"pluginId", "methodName",
 * "options"}, {"push": {data}} or {"tap": "tag"}. Prints what the bridge sent to the web layer and
 * the notifications shown or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Host host = new Host();
    System.out.println("started MainActivity; Firebase project "
        + FirebaseApp.getInstance().getOptions().getProjectId());
    for (String plugin : new String[] {"StaffSession", "LabPushDiagnostics", "PushNotifications"}) {
      System.out.println("bridge plugin " + plugin + ": " + (host.bridge.getPlugin(plugin) != null));
    }
    print(host);
    // The input property must be set; Paths.get of null throws NullPointerException.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      JSONObject input = new JSONObject(line);
      // push wins over tap when a line has both; any other line is a call and must hold pluginId
      // and methodName.
      if (input.has("push")) {
        JSONObject push = input.getJSONObject("push");
        Map<String, String> data = new LinkedHashMap<>();
        // optString turns each value into text, so JSON numbers arrive as strings, as FCM data
        // fields do.
        push.keys().forEachRemaining(key -> data.put(key, push.optString(key)));
        host.push(data);
      } else if (input.has("tap")) {
        host.tap(input.getString("tap"));
      } else {
        JSONObject options = input.optJSONObject("options");
        host.call(input.getString("pluginId"), input.getString("methodName"),
            options == null ? new JSONObject() : options);
      }
      print(host);
    }
  }

  private static void print(Host host) {
    host.out.forEach(System.out::println);
    host.out.clear();
  }
}
