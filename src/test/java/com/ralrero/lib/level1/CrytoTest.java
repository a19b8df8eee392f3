/*
 * Checks Cryto's digests, DES and DESede, AES, raw RSA, SM2 and SM4 against fixed vectors, round
 * trips and null returns for bad input. A provider is inserted before any test runs and removed
 * after all of them, so the JCE-backed calls can find algorithms the platform lacks. The tests
 * share no state beyond two static helpers. hex decodes through ConvTest and h prints uppercase
 * hex through Ab, so results are compared as hex text.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.Security;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Digests, DES/3DES, AES, RSA, SM2, SM3 and SM4 (Cryto). */
public class CrytoTest {
    static byte[] hex(String s) { return ConvTest.hex(s); }
    static String h(byte[] b) { return Ab.toHStr(b); }
    static final byte[] ABC = "abc".getBytes();

    // Stand-in for the host's providers: raw RSA and two-key DESede, which the JDK lacks.
    @BeforeClass public static void provider() { Security.insertProviderAt(new BouncyCastleProvider(), 1); }
    /**
     * Removing the provider after the class keeps it from staying registered for other test
     * classes in the same JVM.
     */
    @AfterClass public static void noProvider() { Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME); }

    /**
     * Expected hex lengths give the output sizes: 20, 32 and 16 bytes for the first three, 64
     * bytes for ALGO_SHA521 and 32 bytes for SM3.
     */
    @Test public void digests() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", h(Cryto.sha1(ABC)));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", h(Cryto.sha256(ABC)));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", h(Cryto.msgDigest(ABC, Cryto.ALGO_MD5)));
        assertEquals("DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
                + "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F",
                h(Cryto.msgDigest(ABC, Cryto.ALGO_SHA521)));
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", h(Cryto.sm3(ABC)));
        // sm3 and msgDigest with ALGO_SM3 must give identical bytes, so the two paths cannot drift
        // apart.
        assertArrayEquals(Cryto.sm3(ABC), Cryto.msgDigest(ABC, Cryto.ALGO_SM3));
        // Null input and an unknown algorithm name both return null instead of throwing.
        assertNull(Cryto.sm3(null));
        assertNull(Cryto.msgDigest(ABC, "NO-SUCH"));
    }

    @Test public void desAndTripleDes() {
        byte[] k1 = hex("0123456789ABCDEF"), k2 = hex("FEDCBA9876543210"), x = "Now is t".getBytes();
        // Offset 0 with length -1 means the whole array; x is exactly one 8-byte block, so one
        // block comes out.
        byte[] c = Cryto.desEnc(k1, x, 0, -1);
        assertEquals("3FA40E8A984D4815", h(c));                           // FIPS 81
        assertArrayEquals(x, Cryto.desDec(k1, c, 0, -1));
        // two- and three-key DESede are E(k1) D(k2) E(k3)
        byte[] ede2 = Cryto.desEnc(k1, Cryto.desDec(k2, c, 0, -1), 0, -1);
        assertArrayEquals(ede2, Cryto.desEnc(Ab.cat(k1, k2), x, 0, -1));
        assertArrayEquals(x, Cryto.desDec(Ab.cat(k1, k2), ede2, 0, -1));
        assertArrayEquals(ede2, Cryto.desEnc(Ab.cat(k1, k2, k1), x, 0, -1));
    }

    @Test public void blockRangesAndPadding() {
        byte[] k = hex("0123456789ABCDEF"), x = "Now is t".getBytes();
        // a partial block is zero-padded; offset and length pick the part to cipher
        assertArrayEquals(Cryto.desEnc(k, hex("4E6F770000000000"), 0, 8), Cryto.desEnc(k, x, 0, 3));
        // Length 99 from offset 2 is clamped to the 6 bytes that remain, which are then padded to
        // one block.
        assertArrayEquals(Cryto.desEnc(k, Ab.sub(x, 2, 6), 0, -1), Cryto.desEnc(k, x, 2, 99));
        // Offset 8 equals x.length, so no byte is left and the call falls back to offset 0.
        assertArrayEquals(Cryto.desEnc(k, x, 0, -1), Cryto.desEnc(k, x, 8, -1));   // bad offset: 0
        // A 4-byte key has no DES length, so the result is null.
        assertNull(Cryto.desEnc(hex("01020304"), x, 0, -1));
        assertNull(Cryto.desDec(k, null, 0, -1));
        assertNull(Cryto.aesEnc(null, x, 0, -1));
        // An all-zero 32-byte key is accepted, and the 8-byte input is padded to a single 16-byte
        // AES block.
        assertEquals(16, Cryto.aesEnc(new byte[32], x, 0, -1).length);
    }

    /**
     * The same plaintext under a 32-byte key and then under its first 16 bytes shows that the key
     * length alone selects the AES variant.
     */
    @Test public void aes256And128() {
        byte[] k = hex("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F");
        byte[] x = hex("00112233445566778899AABBCCDDEEFF");
        byte[] c = Cryto.aesEnc(k, x, 0, -1);
        assertEquals("8EA2B7CA516745BFEAFC49904B496089", h(c));            // FIPS-197 C.3
        assertArrayEquals(x, Cryto.aesDec(k, c, 0, -1));
        k = Ab.sub(k, 0, 16);                                               // AES-128
        c = Cryto.aesEnc(k, x, 0, -1);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", h(c));            // FIPS-197 C.1
        assertArrayEquals(x, Cryto.aesDec(k, c, 0, -1));
    }

    @Test public void rsaKeyGenAndRawRsa() {
        DPairKeyRsa kp = Cryto.rsaKeyGen(1024, true);
        // A 1024-bit modulus as a signed BigInteger can need 129 bytes because of a leading zero,
        // but mPKey holds only the 128 magnitude bytes.
        assertEquals(128, kp.mPKey.length);                                 // sign byte dropped
        assertEquals("03", h(kp.mExpo));
        assertTrue(kp.isPriKeyReady() && kp.isPubKeyReady());
        BigInteger n = new BigInteger(1, kp.mPKey), m = BigInteger.valueOf(0x1234567);
        // There is no padding: m = 0x1234567 is below 2^25, so m^3 is below 2^75, far smaller than
        // n. The ciphertext is therefore m^3 itself, and the private operation must return m
        // exactly.
        byte[] c = Cryto.rsaPublic(m.toByteArray(), kp);
        assertEquals(m.pow(3).mod(n), new BigInteger(1, c));
        assertEquals(m, new BigInteger(1, Cryto.rsaPrivate(c, kp)));
        // The overload with an explicit modulus returns null when that modulus is null.
        assertNull(Cryto.rsaPublic(m.toByteArray(), null, kp.mExpo));
    }

    @Test public void sm2SignatureVector() {
        // GM/T 0003 example curve, key, nonce, id and message
        DCurveSm2 curve = new DCurveSm2(
                hex("787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498"),
                hex("63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A"),
                hex("8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3"),
                hex("8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7"),
                hex("421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D"),
                hex("0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2"));
        byte[] d = hex("128B2FA8BD433C6C068C8D803DFF79792A519A55171B1B650C23661D15897263");
        byte[] k = hex("6CB28D99385C175C94F94E934817663FC176D925DD72B727260DBAAE1FB2F96F");
        byte[] pub = hex("0AE4C7798AA0F119471BEE11825BE46202BB79E2A5844495E97C04FF4DF2548A"
                + "7C0240F88F1CD4E16352A73C17B7F16F07353E53A176D684A9FE0C6BB798E857");
        byte[] msg = "message digest".getBytes();
        // With the nonce k fixed, the signature is deterministic: r||s, 32 bytes each, 64 in
        // total.
        byte[] sig = Cryto.sm2Signature(curve, d, k, msg, "ALICE123@YAHOO.COM");
        assertEquals("40F1EC59F793D9F49E09DCEF49130D4194F79FB1EED2CAA55BACDB49C4E755D1"
                + "6FC6DAC32C5D5CF10C77DFB20F7C2EB667A457872FB09EC56327A67EC7DEEBE7", h(sig));
        assertTrue(Cryto.sm2Verify(curve, pub, sig, msg, "ALICE123@YAHOO.COM"));
        // The same signature fails under a different id string, so verification depends on the id
        // as well as the message.
        assertFalse(Cryto.sm2Verify(curve, pub, sig, msg, "1234567812345678"));
    }

    @Test public void sm2KeyGenSignVerify() {
        // The default curve gives 32-byte components, so D, Qx and Qy fill 96 bytes.
        byte[] key = Cryto.sm2KeyGen(new DCurveSm2());                      // D || Qx || Qy
        assertEquals(96, key.length);
        byte[] pub = Ab.sub(key, 32, 64), msg = "pay 10.00".getBytes();
        // A signature made by the three-argument overload is checked with the matching
        // three-argument sm2Verify using the 64-byte Qx||Qy.
        byte[] sig = Cryto.sm2Signature(Ab.sub(key, 0, 32), null, msg);
        assertEquals(64, sig.length);
        assertTrue(Cryto.sm2Verify(pub, sig, msg));
        assertFalse(Cryto.sm2Verify(pub, sig, "pay 99.00".getBytes()));
        // A 63-byte signature is rejected by returning false, not by throwing.
        assertFalse(Cryto.sm2Verify(pub, Ab.sub(sig, 0, 63), msg));
        assertNull(Cryto.sm2Signature(new byte[32], null, msg));            // d = 0 is no key
    }

    @Test public void sm4() {
        byte[] k = hex("0123456789ABCDEFFEDCBA9876543210");
        // The key doubles as the 16-byte plaintext; true encrypts and false decrypts.
        byte[] c = Cryto.sm4(k, k, true);
        assertEquals("681EDF34D206965E86B3E94F536E4246", h(c));            // GB/T 32907
        assertArrayEquals(k, Cryto.sm4(c, k, false));
        assertNull(Cryto.sm4(null, k, true));
        assertNull(Cryto.sm4(k, null, true));
    }
}
