/*
 * Symmetric encryption helpers using AES in CBC mode with PKCS5 padding and the shared iv: the
 * string methods encrypt to Base64 text and decrypt it back, and the file methods return an
 * initialised Cipher for a stream to wrap. Output decrypts only with the same key bytes and the
 * same iv.
 */
package com.peldalor.export;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    /**
     * Used by every method, so the same key and input always give the same output; being public
     * and mutable, a change here affects all later calls.
     */
    public static byte[] iv = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16 };
    public static String encByKey(String key, String cleartext) throws Exception
    {
        // getBytes uses the platform default charset; the key must give 16, 24 or 32 bytes or
        // cipher.init throws.
        return encByKey(key.getBytes(), cleartext.getBytes());
    }
    public static String encByKey(byte[] key, byte[] value) throws Exception
    {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value);

        // Base64.DEFAULT inserts line breaks, which Base64.decode in decByKey accepts.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * The returned cipher is meant for a CipherOutputStream; the final padded block is written
     * only when that stream is closed.
     */
    public static Cipher encFileByKey(String KEY) throws Exception
    {
        SecretKeySpec Key = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, Key, new IvParameterSpec(iv));
        return cipher;
    }

    public static String decByKey(String key, String encrypted) throws Exception
    {
        return decByKey(key.getBytes(), Base64.decode(encrypted, Base64.DEFAULT));
    }

    public static String decByKey(byte[] key, byte[] encrypted) throws Exception
    {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        byte[] original = cipher.doFinal(encrypted);
        // Bytes are turned back into text with the platform default charset, matching getBytes in
        // the encrypt path.
        return new String(original);
    }

    public static Cipher decFileByKey(String KEY) throws Exception
    {
        SecretKeySpec Key = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, Key, new IvParameterSpec(iv));
        return cipher;
    }
}
