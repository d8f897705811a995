/*
 * Builds an RSA public key from Base64 X.509 text, encrypts the given bytes in one doFinal call
 * and returns the result as single-line Base64.
 */
package com.syvovik.retrofitlibrary.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the server's public key (Base64 X.509), PKCS#1 padding, answer in Base64.
 */
public class RsaUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // One doFinal holds at most one RSA block: with PKCS#1 padding the input may be the key
        // size in bytes minus 11, which is 245 bytes for a 2048-bit key.
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
