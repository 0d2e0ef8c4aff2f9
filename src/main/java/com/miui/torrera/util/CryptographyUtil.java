/*
 * Turns strings into Base64 AES ciphertext and back. Both directions build the same key from
 * SECRET and the same transformation, so what encryptPassword returns is what decryptPassword
 * expects. Errors are caught and printed, and the caller then gets an empty string instead of an
 * exception.
 */
package com.miui.torrera.util;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptographyUtil {
    public final static String SECRET = "REPLACE_ME_KEY16";
    public final static String TRANSFORMATION_AES = "AES";
    /**
     * Builds "AES/ECB/ZeroBytePadding"; if the installed crypto provider does not support this
     * padding name, getInstance throws and both methods return an empty string.
     */
    public final static String TRANSFORMATION_AES_E_PAD = TRANSFORMATION_AES + "/ECB/"+"ZeroBytePadding";
    public final static String CHARSET_NAME = "UTF-8";
    private CryptographyUtil(){}

    public static String encryptPassword(String srcPassword){
        String encryptResult = "";
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(SECRET.getBytes(), TRANSFORMATION_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES_E_PAD);
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec);//加密模式
            // Encrypts the UTF-8 bytes and Base64-encodes them with DEFAULT flags, which wrap
            // lines and end with a newline. FileDownloadUtil matches this output against stored
            // values, so the encoding flags must not change on one side only.
            encryptResult = Base64.encodeToString(cipher.doFinal(srcPassword.getBytes(CHARSET_NAME)), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryptResult;
    }

    public static String decryptPassword(String encryptPassword){
        String decryptResult = "";
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(SECRET.getBytes(), TRANSFORMATION_AES);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION_AES_E_PAD);
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);//解密模式
            // Reverses encryptPassword: decodes Base64 with DEFAULT flags, decrypts, then reads
            // the plaintext bytes back as UTF-8.
            byte string[] = cipher.doFinal(Base64.decode(encryptPassword.getBytes(),Base64.DEFAULT));
            decryptResult = new String(string,CHARSET_NAME);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptResult;
    }
}
