/*
 * Encrypts and decrypts strings with AES-CBC and RSA. Text becomes bytes through String.getBytes,
 * and ciphertext leaves as Base64 with no line breaks. aesDecrypt undoes aesEncrypt when it gets
 * the same key and IV strings. RSA public keys arrive as Base64 text of an X.509 encoding.
 */
package com.netease.htprotect.necrash.nis.log;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    /**
     * Builds a string of the given length, taking each character from the 62-character seed; a
     * length of zero or less gives an empty string.
     */
    private static String randomAlphanumeric(int length) {
        final String seed = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int seedLen = seed.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Math.random() lies in [0,1), so scaling by 61 and rounding gives an index from 0 to
            // 61, always inside the seed.
            int j = (int) Math.round(Math.random() * (seedLen - 1));
            sb.append(seed.charAt(j));
        }
        return sb.toString();
    }

    public static String aesEncrypt(String content, String key, String iv) throws Exception {
        // For AES the key bytes must number 16, 24 or 32, and for CBC the IV bytes must number 16,
        // or init throws.
        SecretKey secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, paramSpec);
        // PKCS5 padding rounds the output up to the next multiple of 16 bytes: 20 bytes of content
        // become 32 bytes before Base64.
        byte[] ret = cipher.doFinal(content.getBytes());
        return new String(Base64.encode(ret, Base64.NO_WRAP));
    }

    public static String aesDecrypt(String ciphertext, String key, String iv) throws Exception {
        SecretKey secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, paramSpec);
        // Input that is not Base64 throws from decode, and a wrong key usually fails the padding
        // check here and throws.
        byte[] ret = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        return new String(ret);
    }

    /**
     * Malformed Base64 or key bytes throw, either from decode or from generatePublic.
     */
    private static PublicKey parsePublicKey(String publicKeyBase64) throws Exception {
        byte[] byteKey = Base64.decode(publicKeyBase64, Base64.NO_WRAP);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(byteKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(publicKeySpec);
    }

    /**
     * Returns Base64 ciphertext, or null after logging the exception message if any step fails.
     */
    private static String rsaEncrypt(String content, String publicKeyBase64) {
        try {
            byte[] byteKey = Base64.decode(publicKeyBase64, Base64.NO_WRAP);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(byteKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(publicKeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 padding uses 11 bytes, so a 2048-bit key takes at most 245 bytes of
            // content; longer input throws and ends in null.
            byte[] ret = cipher.doFinal(content.getBytes());
            return new String(Base64.encode(ret, Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return null;
        }
    }

}
