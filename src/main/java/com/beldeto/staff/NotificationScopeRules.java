/*
 * Accepts a payload only if the scope is unexpired and its lab tag, actor, venue, market and
 * non-empty binding all match; a missing key fails.
 */
package com.beldeto.staff;

import java.util.Map;

public final class NotificationScopeRules {
  public static boolean allows(long expires, long now, String actor, String venue, String market,
                               String binding, Map<String, String> data) {
    return expires > now && "waiters-call-v1".equals(data.get("lab")) &&
        actor.equals(data.get("actorId")) && venue.equals(data.get("venueId")) &&
        market.equals(data.get("market")) && !binding.isEmpty() && binding.equals(data.get("binding"));
  }
}
