package com.ralrero.lib.level1.sm;

/**
 * SM3 hash (GB/T 32905), handed on to Bouncy Castle: reset, update, doFinal giving 32 bytes.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
