/*
 * Exposes Firebase push setup to the web layer: status snapshots, a token request, and storing or
 * clearing the account scope that AccountMessagingService checks. Firebase calls first pass
 * verifiedApp, and any exception becomes a fixed rejection code. requestRegistration keeps its
 * token tasks in fields, so later getStatus calls report their phase and a filtered error code.
 * The account-context methods hold AccountScope.LOCK so message handling never sees a half-written
 * scope.
 */
package com.beldeto.staff;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "LabPushDiagnostics")
public class LabPushDiagnosticsPlugin extends Plugin {
  /**
   * Tasks of the latest attempt; null until requestRegistration first runs, which phase reports as
   * not_started.
   */
  private Task<String> messagingTask;
  private Task<InstallationTokenResult> installationsTask;
  private long startedAt;

  /**
   * Throws unless the package matches and the caller's non-empty expectedProjectId equals the
   * Firebase project id.
   */
  private FirebaseApp verifiedApp(PluginCall call) {
    if (!"com.beldeto.staff".equals(getContext().getPackageName())) {
      throw new IllegalStateException();
    }
    FirebaseApp app = FirebaseApp.getInstance();
    String expected = call.getString("expectedProjectId", "");
    if (expected.isEmpty() || !expected.equals(app.getOptions().getProjectId())) {
      throw new IllegalStateException();
    }
    return app;
  }

  private String phase(Task<?> task) {
    if (task == null) return "not_started";
    if (!task.isComplete()) return "pending";
    if (task.isSuccessful()) return "ready";
    return task.isCanceled() ? "cancelled" : "failed";
  }

  /**
   * Returns none unless the task failed; otherwise walks at most six causes and returns the first
   * listed code in a message or one of four network exception names.
   */
  private String safeError(Task<?> task) {
    if (task == null || !task.isComplete() || task.isSuccessful()) return "none";
    String[] allowed = {"FIS_AUTH_ERROR", "AUTHENTICATION_FAILED", "SERVICE_NOT_AVAILABLE",
        "MISSING_INSTANCEID_SERVICE", "TOO_MANY_REGISTRATIONS", "API_KEY_INVALID",
        "PERMISSION_DENIED", "INVALID_SENDER", "BAD_CONFIG", "TIMEOUT"};
    Throwable error = task.getException();
    for (int depth = 0; error != null && depth < 6; depth++, error = error.getCause()) {
      String message = error.getMessage();
      if (message != null) {
        for (String code : allowed) if (message.contains(code)) return code;
      }
      String name = error.getClass().getSimpleName();
      if (name.equals("UnknownHostException") || name.equals("SSLHandshakeException") ||
          name.equals("SocketTimeoutException") || name.equals("ConnectException")) return name;
    }
    return "UNKNOWN_NATIVE_ERROR";
  }

  private JSObject snapshot(FirebaseApp app) {
    JSObject result = new JSObject();
    // Fixed true because snapshot runs only after verifiedApp succeeded.
    result.put("available", true);
    result.put("project_matches", true);
    result.put("api_key_configured", app.getOptions().getApiKey() != null && !app.getOptions().getApiKey().isEmpty());
    result.put("sender_id_configured", app.getOptions().getGcmSenderId() != null && !app.getOptions().getGcmSenderId().isEmpty());
    result.put("installations_state", phase(installationsTask));
    result.put("registration_state", phase(messagingTask));
    result.put("installations_error", safeError(installationsTask));
    result.put("registration_error", safeError(messagingTask));
    result.put("elapsed_seconds", startedAt == 0 ? 0 : (System.currentTimeMillis() - startedAt) / 1000);
    result.put("native_clock_epoch_ms", System.currentTimeMillis());
    return result;
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    try {
      call.resolve(snapshot(verifiedApp(call)));
    } catch (Exception error) {
      call.reject("FIREBASE_NATIVE_CONFIG_MISMATCH", "FIREBASE_NATIVE_CONFIG_MISMATCH");
    }
  }

  @PluginMethod
  public void requestRegistration(PluginCall call) {
    try {
      verifiedApp(call);
      // New tasks start only when none is in flight, so repeated calls attach to the pending
      // fetch.
      if (messagingTask == null || messagingTask.isComplete()) {
        startedAt = System.currentTimeMillis();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Fetched only for status reporting; the call waits on the messaging task alone.
        installationsTask = FirebaseInstallations.getInstance().getToken(false);
        messagingTask = FirebaseMessaging.getInstance().getToken();
      }
      messagingTask.addOnCompleteListener(task -> {
        // A successful but empty token is rejected too, and safeError then yields the code none.
        if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
          String error = safeError(task);
          call.reject(error, error);
          return;
        }
        JSObject result = new JSObject();
        result.put("token", task.getResult());
        call.resolve(result);
      });
    } catch (Exception error) {
      call.reject("FIREBASE_NATIVE_CONFIG_OR_START_FAILED", "FIREBASE_NATIVE_CONFIG_OR_START_FAILED");
    }
  }

  @PluginMethod
  public void setAccountContext(PluginCall call) {
    synchronized (AccountScope.LOCK) {
      int actor = call.getInt("actorId", 0);
      int venue = call.getInt("venueId", 0);
      String market = call.getString("market", "");
      String binding = call.getString("binding", "");
      // Arrives as a JavaScript number in seconds and is truncated to long.
      long expires = call.getDouble("expiresAt", 0D).longValue();
      // Actor 3, venue 8, market eg, a 32-character binding and an expiry an hour ahead pass;
      // market uk or a 19-character binding is rejected.
      if (actor < 1 || venue < 1 || (!market.equals("sa") && !market.equals("eg") && !market.equals("us")) ||
          !binding.matches("[A-Za-z0-9_-]{20,80}") || expires <= System.currentTimeMillis() / 1000) {
        call.reject("INVALID_ACCOUNT_CONTEXT");
        return;
      }
      SharedPreferences current = AccountScope.prefs(getContext());
      // Ids are stored as strings to compare with message data; an expiry change alone does not
      // count as changed.
      boolean changed = !String.valueOf(actor).equals(current.getString("actor", "")) ||
          !String.valueOf(venue).equals(current.getString("venue", "")) ||
          !market.equals(current.getString("market", "")) ||
          !binding.equals(current.getString("binding", ""));
      SharedPreferences.Editor editor = AccountScope.prefs(getContext()).edit();
      if (editor.putString("actor", String.valueOf(actor)).putString("venue", String.valueOf(venue))
          .putString("market", market).putString("binding", binding)
          .putLong("expires", expires).commit()) {
        // After an account switch every shown notification of the app is cancelled, once the
        // commit has succeeded.
        if (changed) ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        call.resolve();
      } else {
        call.reject("ACCOUNT_CONTEXT_SAVE_FAILED");
      }
    }
  }

  @PluginMethod
  public void clearAccountContext(PluginCall call) {
    synchronized (AccountScope.LOCK) {
      // clear also drops all closed_ and seen_ records, and notifications are cancelled even if
      // the commit fails.
      boolean saved = AccountScope.prefs(getContext()).edit().clear().commit();
      ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
      if (saved) call.resolve();
      else call.reject("ACCOUNT_CONTEXT_CLEAR_FAILED");
    }
  }
}
