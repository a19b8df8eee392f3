/*
 * Exercises KeyDllController's key store: injecting keys with and without a check value, reading
 * key status, ciphering, retail MAC, deletion, and loading a key wrapped under a master key. Every
 * controller call blocks, so work runs it on another thread and waits up to 20 seconds. Expected
 * results are computed independently with javax.crypto. A second package with its own UID shows
 * that keys are bound to the calling app. setUp releases the shared controller instance and idles
 * the main looper until the connect callback sets the flag.
 */
package com.ralrero.controllers;

import static com.ralrero.controllers.KKeyDllController.CipherModeConstant.K_CbcMode;
import static com.ralrero.controllers.KKeyDllController.CipherModeConstant.K_Decrypt;
import static com.ralrero.controllers.KKeyDllController.CipherModeConstant.K_Encrypt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ralrero.lib.level1.HStr;
import com.ralrero.scfmanager.SysCmdClassHsm;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J14: the key store through KeyDllController, against the SP stand-in; calls run on a worker. */
@RunWith(RobolectricTestRunner.class)
public class KeyDllControllerTest {
    /**
     * A double-length (16-byte) TDEA key. The 16-byte data is two DES blocks or one AES block.
     */
    private static final byte[] TDEA = HStr.toAb("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] DATA = HStr.toAb("00112233445566778899AABBCCDDEEFF");
    private static final byte[] IV = HStr.toAb("0102030405060708");
    /**
     * The algorithm and usage bytes sent with each key. Status returns the same pair.
     */
    private static final byte TDEA_ALG = 0, AES_ALG = 1, DUKPT_ALG = 3;
    private static final byte TMK = 1, PIN = 2, ENCRYPT = 5;

    /**
     * Set by the connect callback and polled by setUp.
     */
    private volatile boolean connected;
    private KeyDllController kc;
    private Context app;
    private Context other;

    private final KeyDllController.KeyDllDelegate delegate = new KeyDllController.KeyDllDelegate() {
        public void onError(ControllerError.Error error, String addInfo) { }
        public void onControllerConnected() { connected = true; }
        public void onControllerDisconnected() { }
        public void onDeviceInfoReceived(Hashtable<String, String> deviceInfoTable) { }
        public void onMessageReceived(ControllerMessage.MessageText messageText) { }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A second app, with its own UID in the package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // A UID distinct from the test app's, so ownership checks see a different caller.
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        // getApplicationContext returns this wrapper, so the controller sees the other package
        // name even when it asks for the application context.
        other = new ContextWrapper(app) {
            public Context getApplicationContext() { return this; }
            public String getPackageName() { return "com.example.other"; }
        };
        // The instance is shared with ConfigurationController: start from a new one.
        if (SPDeviceController.mSPDeviceController != null) {
            SPDeviceController.mSPDeviceController.releaseControllerInstance();
        }
        kc = KeyDllController.getControllerInstance(app, delegate);
        kc.connectController();
        long end = System.currentTimeMillis() + 20000;
        while (!connected) {
            assertTrue("not connected", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
    }

    /** The controller blocks its caller, so each call runs on a worker thread. */
    private static <T> T work(Supplier<T> call) throws Exception {
        // supplyAsync runs the call on another thread. get rethrows any failure and gives up after
        // 20 s.
        return CompletableFuture.supplyAsync(call).get(20, TimeUnit.SECONDS);
    }

    private int inject(Context c, int slot, byte alg, byte usage, byte[] key, byte[] kvc) throws Exception {
        // The first short is 9 in every call here, and the slot follows it.
        return work(() -> kc.keyInject(c, (short) 9, (short) slot, key, alg, usage, kvc));
    }

    private KeyDllController.KeyStatusResult status(Context c, int slot) throws Exception {
        return work(() -> kc.keyStatus(c, (short) slot));
    }

    private KeyDllController.CipherResult cipher(Context c, int slot, short mode, byte[] data) throws Exception {
        // Each call gets its own copy of the IV, so the shared constant is never passed to the
        // controller.
        return work(() -> kc.cipher(c, (short) slot, mode, data, IV.clone()));
    }

    private static byte[] jdk(String transformation, byte[] key, int mode, byte[] iv, byte[] data) throws Exception {
        String alg = transformation.substring(0, transformation.indexOf('/'));
        // A 16-byte key becomes 24 bytes by copying its first 8 bytes to the end, giving the K1 K2
        // K1 form that the JDK's DESede key needs.
        if (alg.equals("DESede")) key = Arrays.copyOf(key, 24);
        if (alg.equals("DESede")) System.arraycopy(key, 0, key, 16, 8);
        Cipher c = Cipher.getInstance(transformation);
        if (iv == null) c.init(mode, new SecretKeySpec(key, alg));
        else c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    private static byte[] kvc(String transformation, byte[] key, int zeros) throws Exception {
        // The check value is the first 4 bytes of the key enciphering zeros in ECB: 8 zero bytes
        // for DES, 16 for AES.
        return Arrays.copyOf(jdk(transformation, key, Cipher.ENCRYPT_MODE, null, new byte[zeros]), 4);
    }

    @Test
    public void tdeaKeyInjectStatusCipherInEachModeAndRetailMac() throws Exception {
        // A wrong KVC gives 1006; the key injected again over it with its right KVC is taken.
        assertEquals(1006, inject(app, 1, TDEA_ALG, ENCRYPT, TDEA, new byte[4]));
        assertEquals(-1, inject(app, 1, TDEA_ALG, ENCRYPT, TDEA, kvc("DESede/ECB/NoPadding", TDEA, 8)));

        KeyDllController.KeyStatusResult st = status(app, 1);
        assertEquals(-1, (int) st.resultCode);
        // Status returns the algorithm and usage bytes given at injection.
        assertArrayEquals(new byte[]{TDEA_ALG, ENCRYPT}, st.responseBytes);

        // ECB encrypt, ECB decrypt, CBC encrypt and CBC decrypt. A mode without the CBC bit is
        // treated as ECB, as the check below assumes.
        short[] modes = {K_Encrypt, K_Decrypt, K_CbcMode, K_CbcMode | K_Decrypt};
        for (short mode : modes) {
            KeyDllController.CipherResult r = cipher(app, 1, mode, DATA.clone());
            boolean cbc = (mode & K_CbcMode) != 0;
            byte[] want = jdk(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding", TDEA,
                    (mode & K_Decrypt) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, cbc ? IV : null, DATA);
            assertEquals(-1, (int) r.resultCode);
            assertArrayEquals("mode " + mode, want, r.responseBytes);
        }

        // Retail MAC (ISO 9797-1 algorithm 3) of the data zero-padded to 8 (a single byte too):
        // single DES CBC with the left key, then decipher with the right key and encipher with
        // the left.
        byte[] left = Arrays.copyOf(TDEA, 8);
        byte[] right = Arrays.copyOfRange(TDEA, 8, 16);
        for (byte[] text : new byte[][]{"Pay 12.50 EUR".getBytes(), {0x42}}) {
            KeyDllController.RetailMacResult mac = work(() -> kc.calcRetailMac(app, (short) 1, text));
            byte[] cbc = jdk("DES/CBC/NoPadding", left, Cipher.ENCRYPT_MODE, new byte[8],
                    Arrays.copyOf(text, (text.length + 7) / 8 * 8));
            // Only the last CBC block goes into the final decipher and encipher steps.
            byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
            last = jdk("DES/ECB/NoPadding", right, Cipher.DECRYPT_MODE, null, last);
            last = jdk("DES/ECB/NoPadding", left, Cipher.ENCRYPT_MODE, null, last);
            assertEquals(-1, (int) mac.resultCode);
            assertArrayEquals(last, mac.responseBytes);
        }
    }

    @Test
    public void anotherAppsKeyIsRefused() throws Exception {
        // Injected with a null check value, which is accepted.
        assertEquals(-1, inject(app, 2, TDEA_ALG, ENCRYPT, TDEA, null));

        // For the other app, status gives 1004, cipher and MAC give 1003, delete returns false,
        // and injecting over the slot gives 1005. The owner still sees its key.
        assertEquals(1004, (int) status(other, 2).resultCode);
        assertEquals(1003, (int) cipher(other, 2, K_Encrypt, DATA).resultCode);
        assertEquals(1003, (int) work(() -> kc.calcRetailMac(other, (short) 2, DATA)).resultCode);
        assertFalse(work(() -> kc.keyDelete(other, (short) 2)));
        assertEquals(1005, inject(other, 2, TDEA_ALG, ENCRYPT, TDEA, null));
        assertEquals(-1, (int) status(app, 2).resultCode);
    }

    @Test
    public void keyDeleteAndKeyDeleteAllTakeOnlyTheCallersKeys() throws Exception {
        assertEquals(-1, inject(app, 3, TDEA_ALG, ENCRYPT, TDEA, null));
        assertEquals(-1, inject(app, 4, TDEA_ALG, ENCRYPT, TDEA, null));
        assertEquals(-1, inject(other, 5, TDEA_ALG, ENCRYPT, TDEA, null));

        // After the delete, that slot's status reports 1005, while slot 4 is unaffected.
        assertTrue(work(() -> kc.keyDelete(app, (short) 3)));
        assertEquals(1005, (int) status(app, 3).resultCode);
        assertEquals(-1, (int) status(app, 4).resultCode);

        // keyDeleteAll removes slot 4 but leaves the other app's key in slot 5.
        assertTrue(work(() -> kc.keyDeleteAll(app)));
        assertEquals(1005, (int) status(app, 4).resultCode);
        assertEquals(-1, (int) status(other, 5).resultCode);
    }

    @Test
    public void aesKey() throws Exception {
        // A 16-byte AES-128 key. Its check value is taken over 16 zero bytes.
        byte[] key = HStr.toAb("2B7E151628AED2A6ABF7158809CF4F3C");
        assertEquals(-1, inject(app, 6, AES_ALG, ENCRYPT, key, kvc("AES/ECB/NoPadding", key, 16)));
        assertArrayEquals(new byte[]{AES_ALG, ENCRYPT}, status(app, 6).responseBytes);

        KeyDllController.CipherResult r = cipher(app, 6, K_Encrypt, DATA);
        assertEquals(-1, (int) r.resultCode);
        assertArrayEquals(jdk("AES/ECB/NoPadding", key, Cipher.ENCRYPT_MODE, null, DATA), r.responseBytes);

        byte[] iv = HStr.toAb("000102030405060708090A0B0C0D0E0F");
        // CBC with a 16-byte IV, the AES block size. It is cloned because the lambda passes it
        // straight to the controller.
        r = work(() -> kc.cipher(app, (short) 6, K_CbcMode, DATA, iv.clone()));
        assertEquals(-1, (int) r.resultCode);
        assertArrayEquals(jdk("AES/CBC/NoPadding", key, Cipher.ENCRYPT_MODE, iv, DATA), r.responseBytes);
    }

    @Test
    public void dukptKeyWorksWithTheTransactionKeyOfItsKsn() throws Exception {
        // ANSI X9.24-1 test values: the initial key for KSN FFFF9876543210E00000, and the PIN key
        // of the first transaction.
        byte[] ipek = HStr.toAb("6AC292FAA1315B4D858AB3A3D7D5933A");
        // The counter in the KSN's low bits is 1. The result must equal encryption under pinKey,
        // so the controller has to use the key for this KSN and not the initial key.
        byte[] ksn = HStr.toAb("FFFF9876543210E00001");
        byte[] pinKey = HStr.toAb("042666B49184CF5C68DE9628D0397B36");
        // The check value is computed on the initial key, not on the derived key.
        byte[] kvc = kvc("DESede/ECB/NoPadding", ipek, 8);
        assertEquals(-1, (int) work(() -> kc.keyInject(app, ksn, (short) 9, (short) 7, ipek, DUKPT_ALG, PIN, kvc)));
        assertArrayEquals(new byte[]{DUKPT_ALG, PIN}, status(app, 7).responseBytes);

        // One 8-byte block, the size that TDEA ECB takes without padding.
        byte[] pinBlock = HStr.toAb("041274EDCBA9876F");
        KeyDllController.CipherResult r = cipher(app, 7, K_Encrypt, pinBlock);
        assertEquals(-1, (int) r.resultCode);
        assertArrayEquals(jdk("DESede/ECB/NoPadding", pinKey, Cipher.ENCRYPT_MODE, null, pinBlock), r.responseBytes);
    }

    @Test
    public void keyLoadTakesABlockEncipheredUnderTheCallersTmk() throws Exception {
        byte[] tmk = HStr.toAb("1C1C1C1C1C1C1C1C2D2D2D2D2D2D2D2D");
        // The TMK usage byte marks slot 8 as the key that wraps the block below.
        assertEquals(-1, inject(app, 8, TDEA_ALG, TMK, tmk, null));
        byte[] work = HStr.toAb("89ABCDEF0123456776543210FEDCBA98");
        // The work key enciphered under the TMK in ECB, as the key block carries it.
        byte[] wrapped = jdk("DESede/ECB/NoPadding", tmk, Cipher.ENCRYPT_MODE, null, work);
        // Slot 10 receives the key, as the status check below shows. Slot 8 is the TMK's slot.
        byte[] block = new SysCmdClassHsm.TKeyBlock(new SysCmdClassHsm.TDeaKb(wrapped), wrapped.length,
                (short) 10, (short) 8, TDEA_ALG, ENCRYPT, (short) 0).toBytes();

        // The other app may not use this app's TMK and gets 1003, as it does for cipher.
        assertEquals(1003, (int) work(() -> kc.keyLoad(other, (short) block.length, block)));
        assertEquals(-1, (int) work(() -> kc.keyLoad(app, (short) block.length, block)));
        assertArrayEquals(new byte[]{TDEA_ALG, ENCRYPT}, status(app, 10).responseBytes);
        KeyDllController.CipherResult r = cipher(app, 10, K_Encrypt, DATA);
        // The loaded key ciphers exactly as the unwrapped work key does, so the block was
        // deciphered under the TMK.
        assertArrayEquals(jdk("DESede/ECB/NoPadding", work, Cipher.ENCRYPT_MODE, null, DATA), r.responseBytes);
    }
}
