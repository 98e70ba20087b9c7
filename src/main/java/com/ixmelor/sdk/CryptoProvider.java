/*
 * Keeps one process-wide AES key. The first getInstance reads it from the app's private key file,
 * or, when that file is missing, generates a 256-bit key and writes it there. encrypt and decrypt
 * then use that key, with a fresh random IV for each message.
 */
package com.ixmelor.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the keys and certificates that KeyManager keeps at rest, with AES-GCM under a key the
 * app keeps in its private files. An encrypted entry is the 12-byte IV followed by the ciphertext.
 */
public final class CryptoProvider {
    private static final String KEY_FILE_NAME = "com.ixmelor.ssl.storage.key";
    /**
     * Set once under getInstance's lock and then shared, so every caller in the process uses the
     * same key.
     */
    private static CryptoProvider instance = null;
    private final SecretKey key;

    private CryptoProvider(SecretKey key) {
        this.key = key;
    }

    /**
     * The key is created on first use and read back from the app's files afterwards.
     */
    public static synchronized CryptoProvider getInstance(Context context) throws Exception {
        if (instance == null) {
            byte[] keyBytes;
            try (FileInputStream in = context.openFileInput(KEY_FILE_NAME)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = in.read()) != -1) {
                    out.write(read);
                }
                keyBytes = out.toByteArray();
            } catch (FileNotFoundException e) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                keyBytes = generator.generateKey().getEncoded();
                try (FileOutputStream out = context.openFileOutput(KEY_FILE_NAME, Context.MODE_PRIVATE)) {
                    out.write(keyBytes);
                }
            }
            instance = new CryptoProvider(new SecretKeySpec(keyBytes, "AES"));
        }
        return instance;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        // GCM needs a distinct IV for each message under one key, so every call draws a new one.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal appends the 128-bit tag, so 100 bytes of input give 12 + 100 + 16 = 128 bytes of
        // output.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        // The input must hold at least the IV and the 16-byte tag; doFinal checks the tag and
        // throws when the data or the key does not match.
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
