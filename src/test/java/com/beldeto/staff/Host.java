/*
 * Drives the app under Robolectric through one shared log, out: every call, push and tap ends in
 * settle, which drains Capacitor's plugin thread and the main looper in turns and appends each new
 * evaluated JavaScript string and each notification change to out. The constructor's order
 * matters: Firebase state is cleared and the key store and Play services are installed before the
 * init provider and MainActivity start. Callers read and clear out; Host never does.
 */
package com.beldeto.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.beldeto.staff.standin.AndroidKeyStoreStandIn;
import com.beldeto.staff.standin.PlayServicesStandIn;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host's part of Android for the start and the tests, and no more: installs the
 * stand-ins, starts the app as Android does (FirebaseInitProvider, then MainActivity), posts
 * web-layer calls to Capacitor's androidBridge interface, delivers FCM messages as Play services
 * does and notification taps as the system does, and records the JavaScript the bridge sends to
 * the web layer and the notifications shown or removed.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  final List<String> out = new ArrayList<>();
  final ActivityController<MainActivity> activity;
  final Bridge bridge;
  private final MessageHandler web;
  /**
   * Active notifications as of the last settle round, keyed by tag and id, so that only changes
   * get logged.
   */
  private Map<String, StatusBarNotification> shown = new LinkedHashMap<>();
  private String lastJs;
  private int callbackId;
  // Unique in the process, as Play services' message ids are: the messaging service drops repeats.
  private static int messageId;

  Host() {
    // A fresh process: no Firebase instances or connections left from an earlier run in this JVM.
    FirebaseApp.clearInstancesForTest();
    FirebaseInstanceId.clearInstancesForTest();
    FcmBroadcastProcessor.reset();
    // Android creates a service when the app binds it, as firebase-messaging does to hand on
    // messages and new tokens.
    System.setProperty("robolectric.bindRealServices", "true");
    AndroidKeyStoreStandIn.install();
    PlayServicesStandIn.install(app);
    // Runs before the activity, as Android creates content providers first, so the default
    // FirebaseApp exists when MainActivity is created.
    Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = activity.get().getBridge();
    // Messages posted here reach the bridge as the web layer's would, without running JavaScript
    // in the WebView.
    web = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    settle(() -> true);
  }

  /** Posts a call as the web layer does; returns the bridge's answer, or null for a kept call. */
  String call(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    String marker = "\"callbackId\":\"" + id + "\"";
    web.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
    // Stops once the bridge has saved the call for later answers or a line with this id was
    // logged, and nothing more happens.
    settle(() -> bridge.getSavedCall(id) != null || out.stream().anyMatch(line -> line.contains(marker)));
    // The last line with the id wins; a saved call with no answer yet gives null.
    return out.stream().filter(line -> line.contains(marker)).reduce((first, last) -> last).orElse(null);
  }

  /** Delivers an FCM data message to the app's receiver as Play services does. */
  void push(Map<String, String> data) {
    // The sender id comes from the default FirebaseApp and the message id from the static counter,
    // so the same data sent twice is not dropped as a repeat.
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
        .putExtra("from", FirebaseApp.getInstance().getOptions().getGcmSenderId())
        .putExtra("google.message_id", "0:" + ++messageId + "%" + app.getPackageName());
    data.forEach(intent::putExtra);
    app.sendBroadcast(intent);
    settle(() -> true);
    // The receiver finishes its broadcast once the messaging service has handled the message.
    for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
      if (receiver.broadcastReceiver instanceof FirebaseInstanceIdReceiver) {
        settle(shadowOf(shadowOf(receiver.broadcastReceiver).getOriginalPendingResult()).getFuture()::isDone);
      }
    }
  }

  /** Sends the content intent of the shown notification with this tag, as a tap does. */
  void tap(String tag) throws Exception {
    // Only the first active notification with the tag is tapped; with none, a line is logged so a
    // scripted run goes on.
    for (StatusBarNotification active : notifications.getActiveNotifications()) {
      if (tag.equals(active.getTag())) {
        active.getNotification().contentIntent.send();
        // Sending the PendingIntent does not remove an auto-cancel notification here, so it is
        // cancelled as the system would on a tap.
        if ((active.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
          notifications.cancel(active.getTag(), active.getId());
        }
        activity.newIntent(shadowOf(app).getNextStartedActivity());
        settle(() -> true);
        return;
      }
    }
    out.add("no notification " + tag);
  }

  /**
   * Runs the main looper and waits on the plugin thread until done holds and nothing more has
   * happened for a while.
   */
  void settle(BooleanSupplier done) {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // At most 6000 rounds of 10 ms or more, about a minute, after which it returns without
    // failing; 50 quiet rounds in a row end it sooner.
    for (int round = 0, quiet = 0; round < 6000 && quiet < 50; round++) {
      boolean busy = false;
      CountDownLatch pluginThread = new CountDownLatch(1);
      // The countdown runs on the plugin thread after work already queued there, so waiting on it
      // lets that work finish; the sleep gives other threads time.
      bridge.execute(pluginThread::countDown);
      try {
        pluginThread.await();
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      // Only the last evaluated JavaScript is visible, so it is read after every single task to
      // catch each string.
      while (!main.isIdle()) {
        main.runOneTask();
        busy = true;
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (js != null && js != lastJs) {
          lastJs = js;
          out.add(js);
        }
      }
      busy |= recordNotifications();
      // Any task, notification change or false done resets quiet; for example, done turning true
      // with nothing else happening still needs 50 further rounds.
      quiet = busy || !done.getAsBoolean() ? 0 : quiet + 1;
    }
  }

  private boolean recordNotifications() {
    Map<String, StatusBarNotification> now = new LinkedHashMap<>();
    for (StatusBarNotification active : notifications.getActiveNotifications()) {
      now.put(active.getTag() + "#" + active.getId(), active);
    }
    boolean changed = false;
    // Removals are logged before additions, so swapping one notification for another logs removed,
    // then shown.
    for (String key : shown.keySet()) {
      if (!now.containsKey(key)) {
        out.add("notification removed " + shown.get(key).getTag());
        changed = true;
      }
    }
    for (Map.Entry<String, StatusBarNotification> entry : now.entrySet()) {
      if (!shown.containsKey(entry.getKey())) {
        Notification shownNow = entry.getValue().getNotification();
        // Requires the channel to exist and the small icon to be a resource icon, or building this
        // line throws.
        out.add("notification shown " + entry.getValue().getTag()
            + " channel=" + shownNow.getChannelId()
            + " sound=" + notifications.getNotificationChannel(shownNow.getChannelId()).getSound()
            + " icon=" + app.getResources().getResourceName(shownNow.getSmallIcon().getResId())
            + " title=" + shownNow.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " text=" + shownNow.extras.getCharSequence(Notification.EXTRA_TEXT));
        changed = true;
      }
    }
    shown = now;
    return changed;
  }
}
