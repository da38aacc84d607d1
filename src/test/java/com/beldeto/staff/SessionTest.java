/*
 * Exercises StaffSession's save, load and clear as web-layer calls through a fresh Host per test,
 * and reads the staff_session_v1 preferences directly to check what was stored.
 */
package com.beldeto.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private static final String ORIGIN = "https://staff.example.com";
  private static final String TOKEN = "abcdefghijklmnopqrstuvwxyz012345_-AB";
  private Host host;

  @Before
  public void start() {
    host = new Host();
  }

  private String session(String method, String origin, String token) throws Exception {
    JSONObject options = new JSONObject().put("origin", origin);
    // With no token only the origin is sent, as load and clear need.
    if (token != null) options.put("token", token).put("expiresAt", 1900000000);
    return host.call("StaffSession", method, options);
  }

  private SharedPreferences stored() {
    return host.app.getSharedPreferences("staff_session_v1", Context.MODE_PRIVATE);
  }

  @Test
  public void saveSealsTheToken() throws Exception {
    assertTrue(session("save", ORIGIN, TOKEN).contains("\"success\":true"));
    // One saved origin makes exactly one preference entry, and its value must not contain the
    // token text.
    assertEquals(1, stored().getAll().size());
    assertFalse(stored().getAll().values().iterator().next().toString().contains(TOKEN));
  }

  @Test
  public void loadReturnsWhatWasSavedForThatOrigin() throws Exception {
    session("save", ORIGIN, TOKEN);
    assertTrue(session("load", ORIGIN, null).contains("\"data\":{\"token\":\"" + TOKEN + "\",\"expiresAt\":1900000000}"));
    // An origin with nothing saved answers with empty data, not an error.
    assertTrue(session("load", "https://other.example.com", null).contains("\"data\":{}"));
  }

  @Test
  public void clearRemovesOnlyThatOrigin() throws Exception {
    session("save", ORIGIN, TOKEN);
    session("save", "https://other.example.com", TOKEN);
    assertTrue(session("clear", ORIGIN, null).contains("\"success\":true"));
    assertTrue(session("load", ORIGIN, null).contains("\"data\":{}"));
    assertTrue(session("load", "https://other.example.com", null).contains(TOKEN));
  }

  @Test
  public void refusedOriginsAndTokensReject() throws Exception {
    // Plain http, a path, a query and user info are each refused for the origin.
    for (String origin : new String[] {"http://staff.example.com", ORIGIN + "/app", ORIGIN + "?a=1", "https://u@staff.example.com"}) {
      assertTrue(origin, session("save", origin, TOKEN).contains("SESSION_SAVE_FAILED"));
    }
    // A 31-character token, a '!' and 257 characters are refused, while the 36-character TOKEN of
    // letters, digits, _ and - is accepted.
    for (String token : new String[] {TOKEN.substring(0, 31), TOKEN + "!", "x".repeat(257)}) {
      assertTrue(token, session("save", ORIGIN, token).contains("SESSION_SAVE_FAILED"));
    }
    // Refused saves leave nothing stored.
    assertTrue(stored().getAll().isEmpty());
  }

  @Test
  public void anEntryThatNoLongerDecryptsIsDropped() throws Exception {
    session("save", ORIGIN, TOKEN);
    String slot = stored().getAll().keySet().iterator().next();
    String sealed = stored().getString(slot, "");
    // Changes the character at index 20, to B if it was A and to A otherwise, so the sealed text
    // differs in one place.
    stored().edit().putString(slot, sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A')
        + sealed.substring(21)).commit();
    assertTrue(session("load", ORIGIN, null).contains("\"data\":{}"));
    // A load that cannot decrypt answers empty and deletes the entry.
    assertTrue(stored().getAll().isEmpty());
  }
}
