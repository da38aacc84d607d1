/*
 * Keeps the account scope and the service's closed_ and seen_ timestamps in one private
 * preferences file, plus the lock their readers and writers share.
 */
package com.beldeto.staff;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

final class AccountScope {
  static final Object LOCK = new Object();

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("notification_account_scope", Context.MODE_PRIVATE);
  }

  static boolean matches(Context context, Map<String, String> data) {
    SharedPreferences scope = prefs(context);
    return NotificationScopeRules.allows(
        scope.getLong("expires", 0),
        System.currentTimeMillis() / 1000,
        scope.getString("actor", ""),
        scope.getString("venue", ""),
        scope.getString("market", ""),
        scope.getString("binding", ""),
        data
    );
  }
}
