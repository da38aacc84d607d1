/*
 * Calls NotificationScopeRules.allows with 100 as its second argument and actor 7, venue 3 and
 * market sa expected. The base data passes with expiry 101 but not 100, and changing any of its
 * five fields, or nulling one, makes it refuse.
 */
package com.beldeto.staff;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NotificationScopeRulesTest {
  private static final Map<String, String> DATA = Map.of("lab", "waiters-call-v1", "actorId", "7",
      "venueId", "3", "market", "sa", "binding", "bind_0123456789abcdefXYZ");

  private static boolean allows(long expires, String binding, String key, String value) {
    Map<String, String> data = new HashMap<>(DATA);
    if (key != null) data.put(key, value);
    return NotificationScopeRules.allows(expires, 100, "7", "3", "sa", binding, data);
  }

  @Test
  public void everyFieldMustMatchBeforeExpiry() {
    assertTrue(allows(101, DATA.get("binding"), null, null));
    assertFalse(allows(100, DATA.get("binding"), null, null));
    for (String key : DATA.keySet()) {
      assertFalse(key, allows(101, DATA.get("binding"), key, "other"));
      assertFalse(key, allows(101, DATA.get("binding"), key, null));
    }
    // Empty expected and sent bindings still refuse, so equal empty values do not match.
    assertFalse(allows(101, "", "binding", ""));
  }
}
