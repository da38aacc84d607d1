/*
 * Turns Firebase data messages into staff notifications, dropping any that fail the stored account
 * scope, name another project, or carry malformed request or event ids. A rejection cancel records
 * a closed timestamp for the request and removes its shown notifications. New and reminder
 * messages are shown unless that request closed within the last day or the event was already seen.
 * Both branches use the shared preferences under AccountScope.LOCK, which the account-context
 * plugin methods also hold.
 */
package com.beldeto.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    PushNotificationsPlugin.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Checked again under the lock, because setAccountContext or clearAccountContext can change
    // the scope in between.
    if (!AccountScope.matches(this, data)) return;
    if (!FirebaseApp.getInstance().getOptions().getProjectId().equals(data.get("projectId"))) return;
    String kind = data.get("kind");
    String requestId = data.get("requestId");
    String eventId = data.get("eventId");
    // requestId must be 1 to 9 digits with no leading zero, so at most 999999999, and eventId
    // exactly 24 lowercase hex characters.
    if (requestId == null || !requestId.matches("[1-9][0-9]{0,8}") ||
        eventId == null || !eventId.matches("[a-f0-9]{24}")) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // All notifications of one request share this tag, so a later cancel finds them whatever their
    // ids.
    String requestTag = "wc-request-" + requestId;
    // binding is non-null here, because the scope check required it to equal a non-empty stored
    // value.
    String closedKey = "closed_" + data.get("binding") + "_" + requestId;
    synchronized (AccountScope.LOCK) {
      if (!AccountScope.matches(this, data)) return;
      // Only a rejection cancel is acted on; a cancel with any other purpose fails the check below
      // and is dropped.
      if ("cancel".equals(kind) && "request_rejected".equals(data.get("purpose"))) {
        SharedPreferences.Editor cleanup = AccountScope.prefs(this).edit();
        long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        for (Map.Entry<String, ?> entry : AccountScope.prefs(this).getAll().entrySet()) {
          if (entry.getKey().startsWith("closed_") && entry.getValue() instanceof Long && (Long) entry.getValue() < cutoff) {
            cleanup.remove(entry.getKey());
          }
        }
        List<Map.Entry<String, ?>> closed = new ArrayList<>();
        for (Map.Entry<String, ?> entry : AccountScope.prefs(this).getAll().entrySet()) {
          if (entry.getKey().startsWith("closed_") && entry.getValue() instanceof Long) closed.add(entry);
        }
        closed.sort((a, b) -> Long.compare((Long) a.getValue(), (Long) b.getValue()));
        // Keeps the newest 2047 stored records: with 2050 stored, i runs 0 to 2 and the three
        // oldest go, so at most 2048 remain after the new write.
        for (int i = 0; i < closed.size() - 2047; i++) cleanup.remove(closed.get(i).getKey());
        // commit writes synchronously, so the next delivery entering the lock already sees this
        // request as closed.
        cleanup.putLong(closedKey, System.currentTimeMillis()).commit();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
          if (requestTag.equals(active.getTag())) manager.cancel(requestTag, active.getId());
        }
        PushNotificationsPlugin.sendRemoteMessage(message);
        return;
      }
      // Only new and reminder messages continue, and not for a request closed less than a day ago.
      if (!("new".equals(kind) || "reminder".equals(kind)) ||
          AccountScope.prefs(this).getLong(closedKey, 0L) > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) return;
    }
    String channelId = "new".equals(kind) ? "wc_new_request_v1" : "wc_reminder_v1";
    String soundName = "new".equals(kind) ? "wc_new_request_bell_v2" : "wc_reminder_bell_v2";
    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
    // The channel is created once; its sound and importance then stay as first set, since Android
    // lets an app change neither afterwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
      NotificationChannel channel = new NotificationChannel(
          channelId,
          "new".equals(kind) ? "طلب جديد" : "تذكير بالطلب",
          NotificationManager.IMPORTANCE_HIGH
      );
      channel.setSound(sound, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
      channel.enableVibration(true);
      manager.createNotificationChannel(channel);
    }

    Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    for (Map.Entry<String, String> entry : data.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
    intent.putExtra("google.message_id", message.getMessageId() == null ? eventId : message.getMessageId());
    // Seven hex digits give at most 0xFFFFFFF, so the id always fits a positive int; an eventId
    // starting 000001f gives 31.
    int notificationId = Integer.parseInt(eventId.substring(0, 7), 16);
    // Using the id as request code keeps each event's pending intent separate; a repeat id
    // replaces the extras.
    PendingIntent pending = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String purpose = data.get("purpose");
    String title = "preparation_ready".equals(purpose) ? "طلب جاهز للتقديم" :
        "preparation_new".equals(purpose) ? "طلب جديد للتحضير" :
        "new".equals(kind) ? "طلب جديد" : "تذكير بطلب";
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_stat_waiters)
        .setContentTitle(title)
        .setContentText("طلب #" + requestId + " · طاولة " + data.get("table"))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSound(sound)
        .setAutoCancel(true)
        .setContentIntent(pending)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    // Rechecks scope, seen and closed records, since the notification was built outside the lock
    // and a cancel or account change may have landed meanwhile.
    synchronized (AccountScope.LOCK) {
      String seenKey = "seen_" + data.get("binding") + "_" + eventId;
      if (!AccountScope.matches(this, data) || AccountScope.prefs(this).contains(seenKey) ||
          AccountScope.prefs(this).getLong(closedKey, 0L) > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) return;
      // Posting and then recording the event under the lock makes a duplicate delivery waiting on
      // the lock find the seen_ key and stop.
      manager.notify(requestTag, notificationId, notification.build());
      SharedPreferences.Editor editor = AccountScope.prefs(this).edit();
      long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
      for (Map.Entry<String, ?> entry : AccountScope.prefs(this).getAll().entrySet()) {
        if (entry.getKey().startsWith("seen_") && entry.getValue() instanceof Long && (Long) entry.getValue() < cutoff) {
          editor.remove(entry.getKey());
        }
      }
      List<Map.Entry<String, ?>> seen = new ArrayList<>();
      for (Map.Entry<String, ?> entry : AccountScope.prefs(this).getAll().entrySet()) {
        if (entry.getKey().startsWith("seen_") && entry.getValue() instanceof Long) seen.add(entry);
      }
      seen.sort((a, b) -> Long.compare((Long) a.getValue(), (Long) b.getValue()));
      for (int i = 0; i < seen.size() - 2047; i++) editor.remove(seen.get(i).getKey());
      editor.putLong(seenKey, System.currentTimeMillis()).commit();
      // Only messages that were shown or closed reach the web layer.
      PushNotificationsPlugin.sendRemoteMessage(message);
    }
  }
}
