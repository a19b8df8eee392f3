/*
 * Runs SM4 with a fresh engine each call, one 16-byte block at a time, writing each block to the
 * same offset in out.
 */
package com.ralrero.lib.level1.sm;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (SMS4, GB/T 32907) block cipher in ECB mode, handed on to Bouncy Castle.
 */
public class SMS4 {
    public static final int ENCRYPT = 0;
    public static final int DECRYPT = 1;

    /**
     * Ciphers inLen bytes of in, whole 16-byte blocks, into out with the 16-byte key; mode 0
     * encrypts, 1 decrypts. Returns the number of bytes done, or -1 on bad arguments.
     */
    public int sms4(byte[] in, int inLen, byte[] key, byte[] out, int mode) {
        if (in == null || key == null || out == null || key.length != 16 || inLen < 0
                || inLen > in.length || out.length < inLen) {
            return -1;
        }
        SM4Engine engine = new SM4Engine();
        // Any mode other than 0 decrypts.
        engine.init(mode == ENCRYPT, new KeyParameter(key));
        int done = 0;
        // A trailing partial block is left untouched: inLen 40 does 32 bytes and returns 32.
        for (; done + 16 <= inLen; done += 16) {
            engine.processBlock(in, done, out, done);
        }
        return done;
    }
}
