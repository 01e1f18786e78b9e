/*
 * Bundles the cipher mode, round key array and padding flag for SM4 operations.
 */
package com.melrevik.ehelathcardsdk.SM4;

/**
 * sm4加解密的输入参数对象
 */
public class SM4_Context {
    /**
     * 加解密模式
     */
    public int mode = SM4.SM4_ENCRYPT;
    /**
     * 轮密钥
     */
    public long[] sk;
    /**
     * 是否填充
     */
    public boolean isPadding = true;

    public SM4_Context() {
        // SM4 runs 32 rounds, one round key per round.
        this.sk = new long[32];
    }
}
