/*
 * Holds the six SM2 curve values that Cryto passes to the SM2 constructor in the order a, b, p, n,
 * Gx, Gy. The no-argument constructor keeps the built-in values decoded by HStr.toAb; the other
 * stores the given arrays by reference.
 */
package com.ralrero.lib.level1;

public class DCurveSm2 {
    public byte[]           mA  =HStr.toAb(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC");
    public byte[]           mB  =HStr.toAb(
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93");
    public byte[]           mP  =HStr.toAb(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF");
    public byte[]           mN  =HStr.toAb(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123");
    public byte[]           mGx =HStr.toAb(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7");
    public byte[]           mGy =HStr.toAb(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0");

    public DCurveSm2() {
    }

    /**
     * No length or null checks are made here; the arrays are used as given when an SM2 is built.
     */
    public DCurveSm2(byte[] byA, byte[] byB, byte[] byP, byte[] byN, byte[] byGx, byte[] byGy) {
        mA                      = byA;
        mB                      = byB;
        mP                      = byP;
        mN                      = byN;
        mGx                     = byGx;
        mGy                     = byGy;
    }
}
