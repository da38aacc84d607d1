/*
 * Stores one session token and its expiry per web origin, encrypted with an app-wide AES key from
 * the Android keystore and kept in private shared preferences. Each call first turns the caller's
 * origin into a scope string, which names the preference slot through its SHA-256 hash and is also
 * passed as the third argument to both encryption and decryption. Save writes the slot, load reads
 * and checks it, and clear removes it. All three run under one static lock and report failures
 * only as fixed error codes.
 */
package com.beldeto.staff;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

@CapacitorPlugin(name = "StaffSession")
public class StaffSessionPlugin extends Plugin {
    private static final String KEY_ALIAS = "waiters_call_session_aes_v1";
    /**
     * Static, so calls on every instance of this plugin are serialized, not just calls on one
     * instance.
     */
    private static final Object LOCK = new Object();

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("staff_session_v1", Context.MODE_PRIVATE);
    }

    private String scope(PluginCall call) throws Exception {
        String origin = call.getString("origin", "");
        URI uri = new URI(origin);
        boolean production = "https".equals(uri.getScheme()) && uri.getHost() != null;
        boolean localDebug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && origin.equals("http://127.0.0.1:5128");
        if ((!production && !localDebug) || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new IllegalArgumentException();
        }
        // The package name prefix keeps scopes distinct per app.
        return getContext().getPackageName() + "|" + origin;
    }

    /**
     * Hashing gives a fixed 44-character Base64 preference key, whatever the origin's length or
     * characters.
     */
    private String slot(String scope) throws Exception {
        byte[] value = MessageDigest.getInstance("SHA-256")
            .digest(scope.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is reused when present and generated only once, so earlier entries stay
        // decryptable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    @PluginMethod
    public void save(PluginCall call) {
        synchronized (LOCK) {
            try {
                String scope = scope(call);
                String token = call.getString("token", "");
                double expiresAt = call.getDouble("expiresAt", 0.0d);
                // The token must be 32 to 256 URL-safe Base64 characters. expiresAt must be
                // positive and finite, so a missing value, which defaults to 0, is rejected.
                if (!token.matches("[A-Za-z0-9_-]{32,256}") || !Double.isFinite(expiresAt)
                        || expiresAt <= 0) {
                    throw new IllegalArgumentException();
                }
                JSONObject object = new JSONObject();
                object.put("token", token);
                object.put("expiresAt", expiresAt);
                byte[] encrypted = SessionCipher.encrypt(
                    key(),
                    object.toString().getBytes(StandardCharsets.UTF_8),
                    scope.getBytes(StandardCharsets.UTF_8)
                );
                // commit writes synchronously and returns false on failure, so the call is never
                // resolved before the data is stored.
                boolean ok = prefs().edit()
                    .putString(slot(scope), Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit();
                if (!ok) {
                    throw new IllegalStateException();
                }
                call.resolve();
            } catch (Exception e) {
                // Any failure, including a rejected origin, collapses into one code, so callers
                // cannot tell the causes apart.
                call.reject("SESSION_SAVE_FAILED");
            }
        }
    }

    @PluginMethod
    public void load(PluginCall call) {
        synchronized (LOCK) {
            try {
                String scope = scope(call);
                String slot = slot(scope);
                // A null result means nothing is stored for this origin, and the call then
                // resolves with an empty object.
                String encoded = prefs().getString(slot, null);
                JSObject result = new JSObject();
                if (encoded != null) {
                    try {
                        byte[] plain = SessionCipher.decrypt(
                            key(),
                            Base64.decode(encoded, Base64.NO_WRAP),
                            scope.getBytes(StandardCharsets.UTF_8)
                        );
                        JSONObject object = new JSONObject(
                            new String(plain, StandardCharsets.UTF_8)
                        );
                        String token = object.getString("token");
                        double expiresAt = object.getDouble("expiresAt");
                        // The same checks as in save, so tampered or stale plaintext is treated
                        // like a decryption failure.
                        if (!token.matches("[A-Za-z0-9_-]{32,256}") || !Double.isFinite(expiresAt)
                                || expiresAt <= 0) {
                            throw new IllegalArgumentException();
                        }
                        result.put("token", token);
                        result.put("expiresAt", expiresAt);
                    } catch (Exception corrupted) {
                        // Unreadable or invalid entries are dropped and an empty result is returned.
                        if (!prefs().edit().remove(slot).commit()) {
                            // If the bad entry cannot be removed, the whole load is rejected
                            // instead of returning empty.
                            throw new IllegalStateException();
                        }
                    }
                }
                call.resolve(result);
            } catch (Exception e) {
                call.reject("SESSION_LOAD_FAILED");
            }
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        synchronized (LOCK) {
            try {
                // The origin rule also applies here, so an invalid origin cannot clear any slot.
                String slot = slot(scope(call));
                if (!prefs().edit().remove(slot).commit()) {
                    throw new IllegalStateException();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("SESSION_CLEAR_FAILED");
            }
        }
    }
}
