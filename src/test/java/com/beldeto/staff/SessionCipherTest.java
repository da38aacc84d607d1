/*
 * Encrypts with a fresh AES key and fixed associated data, checks the round trip, then requires
 * decrypt to throw GeneralSecurityException for a changed last byte, other associated data, and a
 * 28-byte envelope whose first byte is 12.
 */
package com.beldeto.staff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class SessionCipherTest {
  @Test
  public void refusesAChangedEnvelopeAWrongAadAndAShortOne() throws Exception {
    SecretKey key = KeyGenerator.getInstance("AES").generateKey();
    byte[] aad = "com.beldeto.staff|https://staff.example.com".getBytes(StandardCharsets.UTF_8);
    byte[] plain = "{\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8);
    byte[] envelope = SessionCipher.encrypt(key, plain, aad);
    assertArrayEquals(plain, SessionCipher.decrypt(key, envelope, aad));
    byte[] changed = envelope.clone();
    // Flipping one bit of the last byte must make decrypt throw rather than return altered
    // plaintext.
    changed[changed.length - 1] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> SessionCipher.decrypt(key, changed, aad));
    assertThrows(GeneralSecurityException.class, () -> SessionCipher.decrypt(key, envelope, new byte[] {1}));
    byte[] shortOne = new byte[28];
    shortOne[0] = 12;
    assertThrows(GeneralSecurityException.class, () -> SessionCipher.decrypt(key, shortOne, aad));
  }
}
