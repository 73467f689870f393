package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Book keys: a book's code and type ("lemh1_0") encrypted with AES and written in URL-safe Base64.
 * books.cover_image holds them, and the links and the book server carry them.
 */
public class CryptoHelper {
    private static final String KEY_SEED = "com.melleza";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    public byte[] encrypt(String text) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public byte[] decrypt(String key) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(key, FLAGS));
    }
}
