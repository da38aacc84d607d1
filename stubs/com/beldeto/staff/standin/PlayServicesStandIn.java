/*
 * Answers the app's token requests inside the test process, replying through the request's
 * Messenger.
 */
package com.beldeto.staff.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for Google Play services' token service on the device, which Robolectric lacks. It
 * installs a package com.google.android.gms that holds the c2dm SEND permission and answers the
 * com.google.iid.TOKEN_REQUEST broadcast as play-services-cloud-messaging's Rpc expects: a Message
 * to the request's google.messenger whose obj is a REGISTRATION intent with registration_id
 * "|ID|&lt;id&gt;|&lt;token&gt;", the token made from the request's sender, app id and package.
 */
public final class PlayServicesStandIn extends BroadcastReceiver {
  static final String PACKAGE = "com.google.android.gms";
  static final String SEND = "com.google.android.c2dm.permission.SEND";
  static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";

  public static void install(Application app) {
    PackageInfo gms = new PackageInfo();
    gms.packageName = PACKAGE;
    // Below 12000000 the library sends its request as a broadcast and reads a Messenger reply.
    gms.setLongVersionCode(11_900_000);
    gms.requestedPermissions = new String[] {SEND};
    gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    packages.installPackage(gms);
    ComponentName component = new ComponentName(PACKAGE, PlayServicesStandIn.class.getName());
    packages.addReceiverIfNotPresent(component);
    packages.addIntentFilterForReceiver(component, new IntentFilter(TOKEN_REQUEST));
    app.registerReceiver(new PlayServicesStandIn(), new IntentFilter(TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
  }

  @Override
  public void onReceive(Context context, Intent request) {
    Messenger reply = request.getParcelableExtra("google.messenger");
    String kid = request.getStringExtra("kid");
    String sender = request.getStringExtra("sender");
    String appId = request.getStringExtra("appid");
    if (reply == null || kid == null) return;
    Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
    // The token is made locally from a SHA-256 of sender, app id and package, so equal inputs
    // always give it again, unlike Play services, which gets tokens from FCM's servers.
    answer.putExtra("registration_id", kid + appId + ":APA91b"
        + digest(sender + "|" + appId + "|" + context.getPackageName()));
    Message message = Message.obtain();
    message.obj = answer;
    try {
      reply.send(message);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String digest(String request) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
