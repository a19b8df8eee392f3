/*
 * Holds shared numeric constants for the key controller: cipher mode flags that
 * KeyDllController.cipher tests bit by bit, and key-block algorithm and usage codes. The code uses
 * the usage and algorithm codes as the single bytes passed to keyInject and as the two bytes
 * keyStatus returns. There is no behaviour here, only values.
 */
package com.ralrero.controllers;

public class KKeyDllController
{
    private static final String TAG = KKeyDllController.class.getSimpleName();

    // =========================================================
    // TKEY_CIPHER_MODE
    // =========================================================
    public static class CipherModeConstant {
        public static final short K_Encrypt = 0x0000;
        public static final short K_Decrypt = 0x0010;
        public static final short K_CbcMode = 0x0020;
        public static final short K_CbcModeMask = 0x002F;
    }

    // =========================================================
    // KEY BLOCK ALGORITHM / USAGE VALUES
    // =========================================================
    public static class TKeyBlockConstant {
        public static final byte K_ALGORITHM_TDEA = 0x00;
        public static final byte K_ALGORITHM_AES = 0x01;
        public static final byte K_ALGORITHM_SM4 = 0x02;
        public static final byte K_ALGORITHM_DUKPT = 0x03;
        public static final byte K_ALGORITHM_RSAPRIVATE = 0x04;
        public static final byte K_ALGORITHM_RSAPUBLIC = 0x05;
        public static final byte K_ALGORITHM_SM2PRIVATE = 0x06;
        public static final byte K_ALGORITHM_SM2PUBLIC = 0x07;
        public static final byte K_ALGORITHM_ECPRIVATE = 0x08;
        public static final byte K_ALGORITHM_ECPUBLIC = 0x09;
        public static final byte K_ALGORITHM_END = 0x0A;

        /**
         * Usage codes form a separate space from the algorithm codes, so the same byte value (for
         * example 0x01) means AES as an algorithm but TMK as a usage.
         */
        public static final byte K_USAGE_EMPTY = 0x00;
        public static final byte K_USAGE_TMK = 0x01;
        public static final byte K_USAGE_PIN = 0x02;
        public static final byte K_USAGE_MAC = 0x03;
        public static final byte K_USAGE_SIGNATURE = 0x04;
        public static final byte K_USAGE_ENCRYPT = 0x05;
        public static final byte K_USAGE_DECRYPT = 0x06;
        public static final byte K_USAGE_SSLSIGNATURE = 0x07;
        public static final byte K_USAGE_BOTH = 0x08;
    }
}
