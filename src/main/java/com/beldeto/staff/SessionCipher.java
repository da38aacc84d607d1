/*
 * Seals and opens bytes with AES-GCM under a caller's key and associated data, packing a one-byte
 * IV length, the IV, then ciphertext with its tag.
 */
package com.beldeto.staff;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionCipher {
  static byte[] encrypt(SecretKey key, byte[] plain, byte[] aad) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(aad);
    byte[] iv = cipher.getIV();
    byte[] sealed = cipher.doFinal(plain);
    return ByteBuffer.allocate(1 + iv.length + sealed.length)
        .put((byte) iv.length).put(iv).put(sealed).array();
  }

  static byte[] decrypt(SecretKey key, byte[] envelope, byte[] aad) throws GeneralSecurityException {
    // 29 is 1 length byte plus a 12-byte IV plus the 16-byte tag, an empty plaintext; only 12-byte
    // IVs are accepted.
    if (envelope.length < 29 || envelope[0] != 12) {
      throw new GeneralSecurityException("Invalid session envelope");
    }
    ByteBuffer buffer = ByteBuffer.wrap(envelope);
    int ivLength = buffer.get();
    byte[] iv = new byte[ivLength];
    byte[] sealed = new byte[buffer.remaining() - ivLength];
    buffer.get(iv);
    buffer.get(sealed);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad);
    // A wrong key, altered envelope or different aad makes doFinal throw instead of returning
    // data.
    return cipher.doFinal(sealed);
  }
}
