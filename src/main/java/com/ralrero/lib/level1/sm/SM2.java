/*
 * Builds a prime-field curve from raw big-endian parameters and keeps the raw a, b, Gx and Gy
 * bytes for the user-id hash. signature and verify both compute e through hashE from the signer's
 * public point, the user id and the message. signature derives that point from d, while verify
 * parses it from Qx||Qy. Numbers leave and enter at the curve's byte size.
 */
package com.ralrero.lib.level1.sm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 signatures (GB/T 32918) on the curve given by its parameters, with Bouncy Castle's EC math.
 * Keys and signatures are raw big-endian numbers of the curve's size: d, Qx||Qy and r||s.
 */
public class SM2 {

    /**
     * Public key-pair generator bound to this curve, with its own SecureRandom, for callers to
     * make keys.
     */
    public final ECKeyPairGenerator ecc_key_pair_generator;

    private final ECDomainParameters domain;
    /**
     * a, b, gx and gy are hashed byte for byte as passed, so their length as given becomes part of
     * Z.
     */
    private final byte[] a;
    private final byte[] b;
    private final byte[] gx;
    private final byte[] gy;
    private final int size;

    public SM2(byte[] a, byte[] b, byte[] p, byte[] n, byte[] gx, byte[] gy) {
        BigInteger order = new BigInteger(1, n);
        // The cofactor is fixed at one.
        ECCurve curve = new ECCurve.Fp(new BigInteger(1, p), new BigInteger(1, a),
                new BigInteger(1, b), order, BigInteger.ONE);
        ECPoint g = curve.createPoint(new BigInteger(1, gx), new BigInteger(1, gy));
        this.domain = new ECDomainParameters(curve, g, order);
        this.a = a;
        this.b = b;
        this.gx = gx;
        this.gy = gy;
        // Field bits are rounded up to whole bytes: 256 bits gives 32 and 521 gives 66.
        this.size = (curve.getFieldSize() + 7) / 8;
        this.ecc_key_pair_generator = new ECKeyPairGenerator();
        this.ecc_key_pair_generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
    }

    /**
     * Signs data with the private key d and the user id; k is the nonce, or null for a random one.
     * Returns r||s, or null when the arguments don't fit.
     */
    public byte[] signature(byte[] keyD, byte[] keyK, byte[] data, String userId) {
        if (keyD == null || data == null || userId == null) return null;
        BigInteger n = domain.getN();
        BigInteger d = new BigInteger(1, keyD);
        // The private key must lie in [1, n-1]; zero and values at or above the order give null.
        if (d.signum() <= 0 || d.compareTo(n) >= 0) return null;
        // The public point is derived from d here, so signing needs no separate public key for Z.
        ECPoint q = domain.getG().multiply(d).normalize();
        BigInteger e = hashE(q, data, userId);
        // A missing nonce is drawn uniformly from [1, n-1].
        BigInteger k = keyK == null ? BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), new SecureRandom())
                : new BigInteger(1, keyK);
        if (k.signum() <= 0 || k.compareTo(n) >= 0) return null;
        BigInteger x1 = domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
        BigInteger r = e.add(x1).mod(n);
        // Zero r or r + k = n give null instead of drawing another nonce, so a caller with a
        // random nonce can simply call again.
        if (r.signum() == 0 || r.add(k).equals(n)) return null;
        // s = (1 + d)^-1 · (k − r·d) mod n.
        BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        if (s.signum() == 0) return null;
        byte[] out = new byte[size * 2];
        // asUnsignedByteArray left-pads to size, so a short r still fills its half.
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, r), 0, out, 0, size);
        System.arraycopy(BigIntegers.asUnsignedByteArray(size, s), 0, out, size, size);
        return out;
    }

    /**
     * Verifies the signature r||s of data with the public key Qx||Qy and the user id.
     */
    public boolean verify(byte[] publicKey, byte[] sign, byte[] data, String userId) {
        if (publicKey == null || sign == null || data == null || userId == null) return false;
        if (publicKey.length != size * 2 || sign.length != size * 2) return false;
        BigInteger n = domain.getN();
        ECPoint q;
        try {
            q = domain.getCurve().createPoint(new BigInteger(1, java.util.Arrays.copyOfRange(publicKey, 0, size)),
                    new BigInteger(1, java.util.Arrays.copyOfRange(publicKey, size, size * 2)));
            // An off-curve point is refused before any arithmetic is done with it.
            if (!q.isValid()) return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(sign, 0, size));
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sign, size, size * 2));
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) return false;
        // t = (r + s) mod n; zero means the pair cannot verify.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) return false;
        BigInteger e = hashE(q, data, userId);
        // x1 is taken from s·G + t·Q, and the signature holds when (e + x1) mod n equals r.
        BigInteger x1 = domain.getG().multiply(s).add(q.multiply(t)).normalize().getAffineXCoord().toBigInteger();
        return e.add(x1).mod(n).equals(r);
    }

    /** e = SM3(Z || M), Z = SM3(ENTL || ID || a || b || Gx || Gy || Qx || Qy). */
    private BigInteger hashE(ECPoint q, byte[] data, String userId) {
        byte[] id = userId.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        SM3Digest sm3 = new SM3Digest();
        // ENTL is the id's bit length in two bytes: a 16-character id gives 128, hashed as 00 80.
        int entl = id.length * 8;
        sm3.update((byte) (entl >> 8));
        sm3.update((byte) entl);
        sm3.update(id, 0, id.length);
        // getEncoded writes each coordinate at full field size, keeping leading zero bytes.
        for (byte[] part : new byte[][]{a, b, gx, gy, q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded()}) {
            sm3.update(part, 0, part.length);
        }
        byte[] z = new byte[32];
        // doFinal also resets the digest, which lets the same object hash Z || M next.
        sm3.doFinal(z, 0);
        sm3.update(z, 0, z.length);
        sm3.update(data, 0, data.length);
        byte[] e = new byte[32];
        sm3.doFinal(e, 0);
        return new BigInteger(1, e);
    }
}
