/*
 * Gives static access to the TLV routines of TlvBase by forwarding each call to one shared Tlv
 * object. The object is created on the first call and reused after that. Tlv overrides nothing, so
 * it keeps the base limit of two tag bytes.
 */
package com.ralrero.lib.level1;

import java.util.Map;

public class Tlv extends TlvBase {

    static private final String logTag = Tlv.class.getSimpleName();

    //Shared instance, created on first use by getInstance().
    static private Tlv instance;

    /**
     * Creates the object on the first call only, so every later call reaches the same object.
     */
    static private Tlv getInstance() {

        if (instance == null) {
            instance = new Tlv();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only place that creates an object.
     */
    private Tlv() {}



    static public boolean isCTag(int tag) {
        return getInstance()._isCTag(tag);
    }

    /**
     * Adds the tag bytes, the length-field bytes and the value length. For example, 5F 2D 02 65 6E
     * gives 2 + 1 + 2 = 5, because the low five bits 0x1F of 5F mean a two-byte tag.
     */
    static public int sizeOf(byte[] aTlv, int tOSet) {
        return getInstance()._sizeOf(aTlv, tOSet);
    }

    static public int sizeOf(byte[] aTlv) {
        return getInstance()._sizeOf(aTlv);
    }

    static public int tagSize(byte[] aTlv, int tOSet) {
        return getInstance()._tagSize(aTlv, tOSet);
    }

    static public int tagSize(byte[] aTlv) {
        return getInstance()._tagSize(aTlv);
    }

    /**
     * If the first length byte has bit 0x80 set and more bytes follow, the size is 1 plus its low
     * seven bits, so 81 C8 gives 2. Otherwise the size is 1.
     */
    static public int lenSize(byte[] aTl, int tOSet) {
        return getInstance()._lenSize(aTl, tOSet);
    }

    static public int lenSize(byte[] aTl) {
        return getInstance()._lenSize(aTl);
    }

    /**
     * Returns -1 for a null array or an offset that is negative or past the end.
     */
    static public int tag(byte[] aT, int tOSet) {
        return getInstance()._tag(aT, tOSet);
    }

    static public int tag(byte[] aT) {
        return getInstance()._tag(aT);
    }

    /**
     * With false, the length is returned as declared and only a negative value becomes 0. With
     * true, it is clamped to the bytes left after the header.
     */
    static protected int len(byte[] aTl, int tOSet, boolean aTlvT0Tl) {
        return getInstance()._len(aTl, tOSet, aTlvT0Tl);
    }

    static public int len(byte[] aTl, boolean aTlvT0Tl) {
        return getInstance()._len(aTl, aTlvT0Tl);
    }

    static public int len(byte[] aTl, int tOSet) {
        return getInstance()._len(aTl, tOSet);
    }

    static public int len(byte[] aTl) {
        return getInstance()._len(aTl);
    }

    static public byte[] var(byte[] aTlv, int tOSet) {
        return getInstance()._var(aTlv, tOSet);
    }

    static public byte[] var(byte[] aTlv) {
        return getInstance()._var(aTlv);
    }

    static public int varOSet(byte[] aTlv, int tOSet) {
        return getInstance()._varOSet(aTlv, tOSet);
    }

    static public int varOSet(byte[] aTlv) {
        return getInstance()._varOSet(aTlv);
    }

    static public int nextOSet(byte[] aTlv, int tOSet) {
        return getInstance()._nextOSet(aTlv, tOSet);
    }

    static public int nextOSet(byte[] aTlv) {
        return getInstance()._nextOSet(aTlv);
    }



    /**
     * A tlvLen of 0 means the rest of the array. OR-ing BIT_UFT into it makes a TAG_FINISH tag end
     * the search with -1. With isL1 false, the search goes into every value that is not empty.
     */
    static protected int seekTag(int dwExpT, byte[] aTlv, int tOSet, int tlvLen, boolean isL1) {
        return getInstance()._seekTag(dwExpT, aTlv, tOSet, tlvLen, isL1);
    }

    static public int seekTagLv1(int tExp, byte[] aTlv, int tOSet, int tlvLen) {
        return getInstance()._seekTagLv1(tExp, aTlv, tOSet, tlvLen);
    }

    static public int seekTag(int tExp, byte[] aTlv, int tOSet, int maxTlvSize) {
        return getInstance()._seekTag(tExp, aTlv, tOSet, maxTlvSize);
    }




    /**
     * If no level-1 TLV has the same tag, the new one is appended. If one has the same nonzero
     * length, it is overwritten in place. Otherwise a new array is built from the head, the new
     * TLV and the tail.
     */
    static public byte[] update(byte[] aTlvIn, byte[] aUt, int uOSet) {
        return getInstance()._update(aTlvIn, aUt, uOSet);
    }



    /**
     * A map passed in is reused, and its TAG_EXTRACT_ERR entry is removed first. A repeated tag
     * overwrites the earlier value. A bad size stores the remaining bytes under TAG_EXTRACT_ERR
     * and stops.
     */
    static protected Map<Integer, byte[]> extract(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTv_, boolean isL1) {
        return getInstance()._extract(aTlv, tOSet, tlvLen, mTv_, isL1);
    }

    static public boolean isExtractErr(Map<Integer, byte[]> mTv) {
        return getInstance()._isExtractErr(mTv);
    }

    static public Map<Integer, byte[]> extractLv1(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTv_) {
        return getInstance()._extractLv1(aTlv, tOSet, tlvLen, mTv_);
    }

    static public Map<Integer, byte[]> extractLv1(byte[] aTlv, int tOSet, int tlvLen) {
        return getInstance()._extractLv1(aTlv, tOSet, tlvLen);
    }

    static public Map<Integer, byte[]> extract(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTv_) {
        return getInstance()._extract(aTlv, tOSet, tlvLen, mTv_);
    }

    static public Map<Integer, byte[]> extract(byte[] aTlv, int tOSet, int tlvLen) {
        return getInstance()._extract(aTlv, tOSet, tlvLen);
    }

    /**
     * A negative len takes the rest of aV from vOSet. A value shorter than len is zero-filled. The
     * length is one byte below 128, and otherwise it is preceded by 0x81 (below 256) or 0x82.
     */
    static public byte[] pack(byte[] aTlvIn, int tag, int len, byte[] aV, int vOSet) {
        return getInstance()._pack(aTlvIn, tag, len, aV, vOSet);
    }

    static public byte[] pack(byte[] aTlvIn, int tag, byte[] aV) {
        return getInstance()._pack(aTlvIn, tag, aV);
    }

    static public int lenTl(byte[] aTlvTl, int tOSet) {
        return getInstance()._lenTl(aTlvTl, tOSet);
    }

    static public int lenTl(byte[] aTlvTl) {
        return getInstance()._lenTl(aTlvTl);
    }

    /**
     * Appends only the tag and length, and a negative len becomes 0.
     */
    static public byte[] packTl(byte[] aTlvIn, int tag, int len) {
        return getInstance()._packTl(aTlvIn, tag, len);
    }

}
