// Stand-in for the vendor's SM3 (com.isc.sdk), which can't be had here: it hands on to BouncyCastle's SM3Digest.
package com.isc.sdk.util;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

public class SM3 {

    /** @return the SM3 hash of data as 64 lowercase hex digits */
    public static String digest(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        return Hex.toHexString(hash);
    }
}
