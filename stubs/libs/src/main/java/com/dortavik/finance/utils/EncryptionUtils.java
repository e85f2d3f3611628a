// Stand-in for the maker's finance library: reversible hex encoding of a text under a secret (AES, key from SHA-256 of the salt).
package com.dortavik.finance.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public final class EncryptionUtils {

  private EncryptionUtils() {
  }

  public static String hexEncode(String content, String salt) throws GeneralSecurityException {
    Cipher cipher = cipher(Cipher.ENCRYPT_MODE, salt);
    return Hex.encodeHexString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
  }

  public static String hexDecodeAsString(String hex, String salt) throws GeneralSecurityException {
    try {
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, salt);
      return new String(cipher.doFinal(Hex.decodeHex(hex)), StandardCharsets.UTF_8);
    } catch (DecoderException e) {
      throw new GeneralSecurityException("Not a hex string", e);
    }
  }

  private static Cipher cipher(int mode, String salt) throws GeneralSecurityException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
    return cipher;
  }
}
