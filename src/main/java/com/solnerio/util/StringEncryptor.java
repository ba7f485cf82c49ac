/*
 * Encrypts a string in two layers. A fresh 128-bit AES key encrypts the UTF-8 text, and the
 * embedded RSA public key encrypts that AES key. Both ciphertexts come back Base64 encoded without
 * line breaks in an EncryptedData. The receiver needs the matching RSA private key to recover the
 * AES key and then the text. A new AES key is made on every call, so encrypting the same text
 * twice gives different results.
 */
package com.solnerio.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class StringEncryptor {
  private static final int AES_KEY_SIZE = 128;  // bits
  private static String LOG_RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC1Irhjjp3HyZdMa47I2q1jl3PxraBkIIUHb9DbqTov1DQGZsVGjF9jTYiXHQipgx+WFlWxSs1+1ZvJfm6YER2c/WLbRriB7ZiOYCreibLjx+4xEnxw+cIXzS5gqxR7L4nJS0kZcHAwj7bkpWkGH0E9m9XjPtnltxGlIZxat0TDUQIDAQAB";
  private static String LOG_RSA_PRIVATE_KEY = "NOT INCLUDED HERE";

  /**
   * Holds the Base64 RSA-encrypted AES key and the Base64 AES-encrypted message from one call.
   */
  public static class EncryptedData {
    public String encryptedKey;
    public String encryptedMessage;
    public EncryptedData(String key, String message) {
      encryptedKey = key;
      encryptedMessage = message;
    }
  }

  /**
   * Any exception is printed and swallowed, and fields not yet set stay empty. A failure after the
   * message step therefore returns a message without its key.
   */
  public static EncryptedData encryptRSABase64(String plainText) {
    String base64Message = "";
    String base64Key = "";
    try{
      SecretKey aesKey = makeAesKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
      byte[] encryptedMessage = cipher.doFinal(plainText.getBytes("UTF-8"));
      base64Message = Base64.encodeToString(encryptedMessage, Base64.NO_WRAP);

      byte[] keyBytes = aesKey.getEncoded();
      Cipher cipher1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher1.init(Cipher.ENCRYPT_MODE, getRSAPublicKey());
      byte[] encryptedKey = cipher1.doFinal(keyBytes);
      base64Key = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new EncryptedData(base64Key, base64Message);
  }

  /**
   * Returns null if AES is unavailable, which makes cipher.init throw inside the catch of
   * encryptRSABase64.
   */
  private static SecretKeySpec makeAesKey() {
    SecretKeySpec secretKeySpec = null;
    try {
      KeyGenerator keyGen = KeyGenerator.getInstance("AES");
      keyGen.init(AES_KEY_SIZE);
      SecretKey secretKey = keyGen.generateKey();
      byte[] encodedKey = secretKey.getEncoded();
      secretKeySpec = new SecretKeySpec(encodedKey, "AES");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return secretKeySpec;
  }

  private static PublicKey getRSAPublicKey() {
    PublicKey publicKey = null;
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      // The key string is the Base64 form of an X.509 SubjectPublicKeyInfo encoding. Null is
      // returned if it cannot be parsed.
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decode(LOG_RSA_PUBLIC_KEY, Base64.DEFAULT));
      publicKey = keyFactory.generatePublic(publicKeySpec);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    }
    return publicKey;
  }
}
