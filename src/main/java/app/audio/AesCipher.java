/*
 * Converts strings to and from Base64 text using AES in ECB mode with zero-byte padding under one
 * fixed key, so values written by encrypt can later be matched or read back by decrypt. Both
 * methods rebuild the key and cipher on every call. On any of the caught failures they return an
 * empty string instead of throwing.
 */
package app.audio;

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

public abstract class AesCipher {
    /**
     * The bytes from getBytes() become the AES key, so their count must be 16, 24 or 32. Otherwise
     * cipher init throws InvalidKeyException and both methods return an empty string.
     */
    private static final String aesKey = "YOUR_16_BYTE_KEY";

    public static String decrypt(String text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            // Zero-byte padding fills the last 16-byte block with zeros on encrypt and removes
            // trailing zeros on decrypt. If the provider lacks this transformation, getInstance
            // throws and the method returns an empty string.
            Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(Base64.decode(text.getBytes(), Base64.DEFAULT)), "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 IOException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String encrypt(String text) {
        SecretKeySpec secretKeySpec;
        Cipher cipher;
        try {
            secretKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Base64.DEFAULT wraps long output and ends it with a newline, which is why
            // AudioCloudUtil.findValueInJson trims the key it is given before looking it up.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
