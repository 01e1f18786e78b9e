/*
 * Checks the SM4 code against a known block in both directions with padding off. Also checks that
 * SDKHelper's string helpers round-trip non-ASCII text and give null for text that is not
 * ciphertext.
 */
package com.melrevik.ehelathcardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.melrevik.ehelathcardsdk.SM4.SM4;
import com.melrevik.ehelathcardsdk.SM4.SM4_Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric because the SDKHelper test needs an Android Handler and Looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SM4Test {

    /**
     * Turns each pair of hex digits into one byte; an odd trailing digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void standardExampleBlock() {
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        SM4 sm4 = new SM4();
        SM4_Context enc = new SM4_Context();
        // Padding is off, so the 16-byte block encrypts to exactly 16 bytes that can be compared
        // with the expected block; the key doubles as the plaintext.
        enc.isPadding = false;
        sm4.sm4_setkey_enc(enc, key);
        byte[] cipher = sm4.sm4_crypt_ecb(enc, key);
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), cipher);

        SM4_Context dec = new SM4_Context();
        dec.isPadding = false;
        sm4.sm4_setkey_dec(dec, key);
        assertArrayEquals(key, sm4.sm4_crypt_ecb(dec, cipher));
    }

    @Test
    public void roundTripThroughSDKHelper() {
        SDKHelper sdk = new SDKHelper(new Handler(Looper.getMainLooper()));
        String biz = "{\"name\":\"张三\",\"address\":\"上海市浦东新区\"}";
        String cipher = sdk.encryptData_ECB(biz);
        assertNotEquals(biz, cipher);
        assertEquals(biz, sdk.decryptData_ECB(cipher));
        assertNull(sdk.decryptData_ECB("not cipher text"));
    }
}
