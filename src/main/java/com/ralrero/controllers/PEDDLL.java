/*
 * Holds only constants, with no state or methods: every member is a public static final value. The
 * action strings share one prefix and differ only in their last segment. The extra keys fall into
 * a base group and a upi group by prefix. The integer and byte values form separate sets for
 * result codes, PIN block formats, key usages and key algorithms.
 */
package com.ralrero.controllers;

final public class PEDDLL {
    public final static String ACTION_CLEAR_KEYS = "com.ralrero.mpos.peddll.base.clearkeys";
    public final static String ACTION_GET_KEY_STATUS = "com.ralrero.mpos.peddll.base.getkeystatus";
    public final static String ACTION_INJECT_KEY = "com.ralrero.mpos.peddll.base.keyinjection";
    public final static String ACTION_GET_PINBLOCK = "com.ralrero.mpos.peddll.base.getpinblock";
    public final static String ACTION_UPI_TMK_INJECT = "com.ralrero.mpos.peddll.upi.tmkinject";

    /**
     * ACTIVITY_RESULT_OK has the same value as Android's Activity.RESULT_OK, -1. The failure codes
     * run without gaps from 1001 to 1011, so none of them collides with it.
     */
    public final static int ACTIVITY_RESULT_OK = -1;
    public final static int ACTIVITY_RESULT_BUSY = 1001;
    public final static int ACTIVITY_RESULT_PARAM_ERR = 1002;
    public final static int ACTIVITY_RESULT_OPERATION_ERR = 1003;
    public final static int ACTIVITY_RESULT_INVALID_OWNER = 1004;
    public final static int ACTIVITY_RESULT_KEY_NOT_INJECTED = 1005;
    public final static int ACTIVITY_RESULT_INVALID_KVC = 1006;
    public final static int ACTIVITY_RESULT_INPUT_CANCELLED = 1007;
    public final static int ACTIVITY_RESULT_INPUT_TIMEOUT = 1008;
    public final static int ACTIVITY_RESULT_SECURITY_ERROR = 1009;
    public final static int ACTIVITY_RESULT_INVALID_KEY_USAGE = 1010;
    public final static int ACTIVITY_RESULT_PIN_BYPASS = 1011;

    /**
     * These keys are compile-time String constants, so other code that reads them gets a copy of
     * the value when it is compiled. Changing a value here changes the key itself, and code
     * compiled against the old value keeps using the old string until it is rebuilt.
     */
    public final static String EXTRA_KEY_INDEX = "com.ralrero.mpos.peddll.base.keyindex";
    public final static String EXTRA_KEY_ALGORITHM = "com.ralrero.mpos.peddll.base.keyalgorithm";
    public final static String EXTRA_KEY_USAGE = "com.ralrero.mpos.peddll.base.keyusage";
    public final static String EXTRA_TMK_INDEX = "com.ralrero.mpos.peddll.base.tmkindex";
    public final static String EXTRA_ENTRYPTED_KEY = "com.ralrero.mpos.peddll.base.encryptedkeydata";
    public final static String EXTRA_KVC = "com.ralrero.mpos.peddll.base.kvc";

    public final static String EXTRA_UPI_RSA_EXPONENT = "com.ralrero.mpos.peddll.upi.exponent";
    public final static String EXTRA_UPI_RSA_MODULUS = "com.ralrero.mpos.peddll.upi.modulus";

    public final static String EXTRA_UPI_TMK_INDEX = "com.ralrero.mpos.peddll.upi.tmkIndex";
    public final static String EXTRA_UPI_ENCRYPTED_KEY = "com.ralrero.mpos.peddll.upi.encryptedkey";
    public final static String EXTRA_UPI_KVC = "com.ralrero.mpos.peddll.upi.kvc";
    public final static String EXTRA_UPI_ENCRYPTED_RANDOM = "com.ralrero.mpos.peddll.upi.encryptedrandom";
    public final static String EXTRA_UPI_RVC = "com.ralrero.mpos.peddll.upi.rvc";

    public final static String EXTRA_ENCRYPTED_PINBLOCK = "com.ralrero.mpos.peddll.encryptedpinblock";
    public final static String EXTRA_PAN = "com.ralrero.mpos.peddll.pan";
    public final static String EXTRA_KSN = "com.ralrero.mpos.peddll.ksn";
    public final static String EXTRA_ISN = "com.ralrero.mpos.peddll.isn";
    public final static String EXTRA_PINBLOCK_FORMAT = "com.ralrero.mpos.peddll.pinblockformat";
    public final static String EXTRA_SRED_SUPPORT = "com.ralrero.mpos.peddll.sredsupport";
    public final static String EXTRA_OFFLINE_ONLY = "com.ralrero.mpos.peddll.offlineonly";

    /**
     * Format values are not consecutive: 0 and 4 leave a gap, and 1001 is the same number as
     * ACTIVITY_RESULT_BUSY. A format value and a result code can therefore only be told apart by
     * the field they come from.
     */
    public final static int VALUE_PINBLOCK_ISO9564_1_FMT0 = 0;
    public final static int VALUE_PINBLOCK_ISO9564_1_FMT4 = 4;
    public final static int VALUE_PINBLOCK_EPS_FMTX917 = 1001;

    /**
     * Usage codes are single bytes from 0x00 to 0x08, with 0x00 named empty. The algorithm codes
     * below also start at 0x00, so a byte on its own does not show which set it belongs to.
     */
    public final static byte VALUE_KEY_USAGE_EMPTY = 0x00;
    public final static byte VALUE_KEY_USAGE_TMK = 0x01;
    public final static byte VALUE_KEY_USAGE_PIN = 0x02;
    public final static byte VALUE_KEY_USAGE_MAC = 0x03;
    public final static byte VALUE_KEY_USAGE_SIGNATURE = 0x04;
    public final static byte VALUE_KEY_USAGE_ENCRYPT = 0x05;
    public final static byte VALUE_KEY_USAGE_DECRYPT = 0x06;
    public final static byte VALUE_KEY_USAGE_SSLSIGNATURE = 0x07;
    public final static byte VALUE_KEY_USAGE_BOTH = 0x08;

    /**
     * Algorithm codes run from 0x00 to 0x09 without gaps. Each is below 0x7F, so it fits a signed
     * byte without a cast.
     */
    public final static byte VALUE_KEY_ALGORITHM_TDEA = 0x00;
    public final static byte VALUE_KEY_ALGORITHM_AES = 0x01;
    public final static byte VALUE_KEY_ALGORITHM_SM4 = 0x02;
    public final static byte VALUE_KEY_ALGORITHM_DUKPT = 0x03;
    public final static byte VALUE_KEY_ALGORITHM_RSAPIRVATE = 0x04;
    public final static byte VALUE_KEY_ALGORITHM_RSAPUBLIC = 0x05;
    public final static byte VALUE_KEY_ALGORITHM_SM2PRIVATE = 0x06;
    public final static byte VALUE_KEY_ALGORITHM_SM2PUBLIC = 0x07;
    public final static byte VALUE_KEY_ALGORITHM_ECPRIVATE = 0x08;
    public final static byte VALUE_KEY_ALGORITHM_ECPUBLIC = 0x09;

}
