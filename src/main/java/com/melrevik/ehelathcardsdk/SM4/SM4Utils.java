/*
 * Wraps SM4 for strings. Each call builds a fresh SM4_Context keyed with SECRET_KEY, so calls
 * share no state. Encryption turns UTF-8 bytes into single-line Base64 (NO_WRAP), and decryption
 * reverses this.
 */
package com.melrevik.ehelathcardsdk.SM4;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 用与平台服务器共享的密钥做SM4 ECB加解密：明文UTF-8，密文Base64
 */
public class SM4Utils {
    // 与平台服务器共享的16字节密钥
    private static final byte[] SECRET_KEY = "EHealthCardSM4Ky".getBytes(StandardCharsets.UTF_8);

    public String encryptData_ECB(String plainText) {
        SM4_Context ctx = new SM4_Context();
        SM4 sm4 = new SM4();
        sm4.sm4_setkey_enc(ctx, SECRET_KEY);
        byte[] encrypted = sm4.sm4_crypt_ecb(ctx, plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * @return 明文；密文无法解密时返回null
     */
    public String decryptData_ECB(String cipherText) {
        try {
            SM4_Context ctx = new SM4_Context();
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_dec(ctx, SECRET_KEY);
            // Base64.decode throws IllegalArgumentException on malformed input, as sm4_crypt_ecb
            // does on a bad length or bad padding, so the one catch covers both and yields null.
            byte[] decrypted = sm4.sm4_crypt_ecb(ctx, Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
