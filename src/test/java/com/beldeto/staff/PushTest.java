/*
 * Runs the push path end to end through Host: web-layer calls to LabPushDiagnostics and
 * PushNotifications, FCM messages via push, and taps, then asserts on what Host logged. Each test
 * gets a fresh Host, so no context, token or notification carries over. lines filters and also
 * clears the log, so each assertion sees only what happened since the previous lines call.
 */
package com.beldeto.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String BINDING = "bind_0123456789abcdefXYZ";
  /**
   * Opening of a forwarded pushNotificationReceived event as the bridge sends it, ending in 0:,
   * the prefix of every message id Host.push makes.
   */
  private static final String FORWARDED = "\"methodName\":\"addListener\",\"success\":true,\"data\":{\"id\":\"0:";
  private Host host;

  @Before
  public void start() throws Exception {
    host = new Host();
  }

  private String diagnostics(String method, JSONObject options) throws Exception {
    return host.call("LabPushDiagnostics", method, options);
  }

  private String setContext(String binding, int expiresAt) throws Exception {
    return diagnostics("setAccountContext", new JSONObject().put("actorId", 7).put("venueId", 3)
        .put("market", "sa").put("binding", binding).put("expiresAt", expiresAt));
  }

  /**
   * Base data that fits setContext's scope; changes are key, value pairs laid over it, e.g.
   * message("kind", "reminder") alters only kind.
   */
  private static Map<String, String> message(String... changes) {
    Map<String, String> data = new HashMap<>(Map.of("lab", "waiters-call-v1", "projectId", "staff-local",
        "actorId", "7", "venueId", "3", "market", "sa", "binding", BINDING, "kind", "new",
        "requestId", "12", "eventId", "a1b2c3d4e5f6a1b2c3d4e5f6", "table", "5"));
    for (int i = 0; i < changes.length; i += 2) data.put(changes[i], changes[i + 1]);
    return data;
  }

  /** Listens for forwarded messages, sets the account context and shows request 12. */
  private void showRequest12() throws Exception {
    // Added before the push so the forwarded event has a saved listener call to answer through.
    host.call("PushNotifications", "addListener", new JSONObject().put("eventName", "pushNotificationReceived"));
    setContext(BINDING, 2000000000);
    host.push(message());
  }

  /**
   * An empty prefix takes every line; tests use it to drop earlier output or to assert that
   * nothing happened.
   */
  private List<String> lines(String prefix) {
    List<String> found = host.out.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    host.out.clear();
    return found;
  }

  @Test
  public void appStartsWithThePluginsAndFirebase() {
    for (String plugin : new String[] {"StaffSession", "LabPushDiagnostics", "PushNotifications"}) {
      assertNotNull(plugin, host.bridge.getPlugin(plugin));
    }
    assertEquals("staff-local", FirebaseApp.getInstance().getOptions().getProjectId());
  }

  @Test
  public void getStatusChecksTheProjectId() throws Exception {
    assertTrue(diagnostics("getStatus", new JSONObject().put("expectedProjectId", "staff-local"))
        .contains("\"registration_state\":\"not_started\""));
    // An empty expected id is treated as a mismatch, not as no check.
    for (String wrong : new String[] {"other-project", ""}) {
      assertTrue(diagnostics("getStatus", new JSONObject().put("expectedProjectId", wrong))
          .contains("FIREBASE_NATIVE_CONFIG_MISMATCH"));
    }
  }

  @Test
  public void registrationResolvesTheTokenThatReachesTheWebLayer() throws Exception {
    host.call("PushNotifications", "addListener", new JSONObject().put("eventName", "registration"));
    String answer = diagnostics("requestRegistration", new JSONObject().put("expectedProjectId", "staff-local"));
    // The answer is JavaScript wrapping JSON in parentheses; the text after the first ( and before
    // the final character is parsed.
    String token = new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.length() - 1))
        .getJSONObject("data").getString("token");
    // :APA91b is the marker PlayServicesStandIn puts in each token it issues.
    assertTrue(token, token.contains(":APA91b"));
    String event = "\"data\":{\"value\":\"" + token + "\"}";
    // The registration event can come after the call's answer, so settle waits for it explicitly.
    host.settle(() -> host.out.stream().anyMatch(line -> line.contains(event)));
    assertTrue(host.out.stream().anyMatch(line -> line.contains(event)));
    assertTrue(diagnostics("getStatus", new JSONObject().put("expectedProjectId", "staff-local"))
        .contains("\"registration_state\":\"ready\""));
  }

  @Test
  public void registrationWithAnotherProjectIdRejects() throws Exception {
    assertTrue(diagnostics("requestRegistration", new JSONObject().put("expectedProjectId", "other"))
        .contains("FIREBASE_NATIVE_CONFIG_OR_START_FAILED"));
  }

  @Test
  public void accountContextChangesClearNotificationsButExpiryDoesNot() throws Exception {
    assertTrue(setContext(BINDING, 2000000000).contains("\"success\":true"));
    host.push(message());
    assertEquals(1, lines("notification shown").size());
    // A new expiry with the same binding keeps the notification; a new binding removes it and
    // replaces the stored binding.
    setContext(BINDING, 2000000001);
    assertEquals(0, lines("notification removed").size());
    setContext(BINDING + "2", 2000000001);
    assertEquals(1, lines("notification removed").size());
    assertEquals(BINDING + "2", host.app.getSharedPreferences("notification_account_scope",
        Context.MODE_PRIVATE).getString("binding", ""));
    // Refused: empty, too short, and a trailing space, which is not trimmed away.
    for (String bad : new String[] {"", "short", BINDING + " "}) {
      assertTrue(setContext(bad, 2000000000).contains("INVALID_ACCOUNT_CONTEXT"));
    }
    assertTrue(setContext(BINDING, 1000000000).contains("INVALID_ACCOUNT_CONTEXT"));
  }

  @Test
  public void clearAccountContextDropsScopeAndNotifications() throws Exception {
    showRequest12();
    lines("");
    assertTrue(diagnostics("clearAccountContext", new JSONObject()).contains("\"success\":true"));
    assertEquals(1, lines("notification removed").size());
    host.push(message("eventId", "b1b2c3d4e5f6a1b2c3d4e5f6"));
    // After clearing, a new event that otherwise matches shows and forwards nothing.
    assertEquals(List.of(), lines(""));
  }

  @Test
  public void newAndReminderShowOneNotificationAndReachTheWebLayer() throws Exception {
    showRequest12();
    host.push(message("kind", "reminder", "requestId", "13", "eventId", "c1b2c3d4e5f6a1b2c3d4e5f6"));
    // Both messages are forwarded and each shows its own notification, the reminder on its own
    // channel and sound.
    assertEquals(2, host.out.stream().filter(line -> line.contains(FORWARDED)).count());
    List<String> shown = lines("notification shown");
    assertEquals(2, shown.size());
    assertTrue(shown.get(0), shown.get(0).startsWith("notification shown wc-request-12 channel=wc_new_request_v1 "
        + "sound=android.resource://com.beldeto.staff/raw/wc_new_request_bell_v2 "
        + "icon=com.beldeto.staff:drawable/ic_stat_waiters title=طلب جديد text=طلب #12 · طاولة 5"));
    assertTrue(shown.get(1), shown.get(1).contains("channel=wc_reminder_v1 sound=android.resource://"
        + "com.beldeto.staff/raw/wc_reminder_bell_v2"));
  }

  @Test
  public void messagesOutOfRuleShowNothing() throws Exception {
    showRequest12();
    lines("");
    // Each change breaks one rule: another actor or project, a requestId with a leading zero, an
    // uppercase letter in eventId, the eventId already shown, and an unknown kind.
    String[][] dropped = {
      {"actorId", "8"}, {"projectId", "other"}, {"requestId", "012"}, {"eventId", "A1b2c3d4e5f6a1b2c3d4e5f6"},
      {"eventId", "a1b2c3d4e5f6a1b2c3d4e5f6"}, {"kind", "update"}};
    for (String[] change : dropped) {
      // The other changes also move requestId to 14, so no drop can come from request 12 being
      // shown already.
      host.push(message(change[0], change[1], "requestId", change[0].equals("requestId") ? change[1] : "14"));
      assertEquals(String.join("=", change), List.of(), lines(""));
    }
  }

  @Test
  public void rejectionClosesTheRequest() throws Exception {
    showRequest12();
    lines("");
    // The cancel is forwarded first and only then removes request 12's notification.
    host.push(message("kind", "cancel", "purpose", "request_rejected", "eventId", "d1b2c3d4e5f6a1b2c3d4e5f6"));
    List<String> after = lines("");
    assertTrue(after.get(0), after.get(0).contains(FORWARDED) && after.get(0).contains("request_rejected"));
    assertEquals("notification removed wc-request-12", after.get(1));
    // A later reminder for request 12 shows nothing: the rejection closed the request rather than
    // only hiding it.
    host.push(message("kind", "reminder", "eventId", "e1b2c3d4e5f6a1b2c3d4e5f6"));
    assertEquals(0, lines("notification shown").size());
  }

  @Test
  public void tapBringsTheMessageToTheWebLayer() throws Exception {
    // This listener is added before showRequest12, so the tap event is the first line after
    // lines("") emptied the log.
    host.call("PushNotifications", "addListener", new JSONObject().put("eventName", "pushNotificationActionPerformed"));
    showRequest12();
    lines("");
    host.tap("wc-request-12");
    assertTrue(host.out.get(0), host.out.get(0).contains("\"actionId\":\"tap\",\"notification\":{\"id\":\"0:"));
    assertTrue(host.out.get(0).contains("\"requestId\":\"12\""));
  }
}
