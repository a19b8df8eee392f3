package com.ralrero.lib.level1;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic BER Tag Length Value class
 *
 * Value: may be constructed TLVs
 *
*/
public class TlvBase {
    static private final String logTag = TlvBase.class.getSimpleName();

    /**
     * Map key under which _extract stores the bytes it could not parse. A real tag with this value
     * would share the key.
     */
    public static final int TAG_EXTRACT_ERR = 65534;
    public static final int TAG_FINISH = 0;


    /**
     * Both _seekTag and _extract clear this bit before using the length, so a span length must
     * stay below it.
     */
    public static final int BIT_UFT = 0x10000000; //internal usage: flag in a length argument, stop at a TAG_FINISH tag


    /**
     * Default maximum tag byte size is 2.
     * @return - 2
     */
    public int getMaximumTagSize() {
        // With 2, _tagSize never returns 3 or 4, even if the second tag byte has bit 0x80 set.
        return 2;
    }



    /**
     * To check if tag is constructed
     *
     * @param tag - tag number in integer, for example, 0x5F2D is "Language Preference".
     * @return - true if it is constructed, false otherwise.
     */
    protected boolean _isCTag(int tag) {
        // Bit 0x20 of the first tag byte is the BER constructed flag, e.g. set in 0x70, clear in
        // 0x5A.
        return ((Int.toAb(tag)[0] & 0x20) != 0);
    }


    /*===================================================================*/
    /**
     * To get the size of the whole TLV
     *
     * @param aTlv - TLV
     * @param tOSet - offset of the TLV in the byte array aTlv
     * @return - the whole TLV size.
     */
    protected int _sizeOf(byte[] aTlv, int tOSet) {
        // Example: 5A 02 11 22 gives 1 + 1 + 2 = 4. Null or out-of-range input gives 0, which
        // _seekTag and _extract treat as a format error.
        return (_tagSize(aTlv, tOSet) + _lenSize(aTlv, tOSet) + _len(aTlv, tOSet));
    }

    /**
     * To get the size of the whole TLV
     *
     * @param aTlv - TLV
     * @return - the whole TLV size.
     */
    protected int _sizeOf(byte[] aTlv) {
        return _sizeOf(aTlv, 0);
    }


    /**
     * To get tag byte-size of the TLV.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of the TLV in the byte array aTlv
     * @return - tag byte-size.
     */
    protected int _tagSize(byte[] aTlv, int tOSet) {
        if (aTlv == null) {
            return 0;
        }
        if (tOSet < 0) {
            return 0;
        }
        if (aTlv.length <= tOSet) {
            return 0;
        }

        // Low five bits all set mean the tag continues in the next byte, e.g. 9F 02. With no byte
        // after it, the tag is one byte.
        if ((aTlv.length > tOSet + 1) && ((aTlv[tOSet] & 0x1F) == 0x1F)) {
            if (getMaximumTagSize() == 2) {
                return 2;
            }

            // Each further byte with bit 0x80 set adds one more, up to 4 bytes.
            if ((aTlv.length > tOSet + 2) && (aTlv[tOSet + 1] & 0x80) != 0) {
                if ((aTlv.length > tOSet + 3) && (aTlv[tOSet + 2] & 0x80) != 0) {
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * To get tag byte-size of the TLV.
     *
     * @param aTlv - TLV
     * @return - tag byte-size.
     */
    protected int _tagSize(byte[] aTlv) {
        return _tagSize(aTlv, 0);
    }


    /**
     * To get length of bytes size of the TLV.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of the TLV in the byte array aTlv
     * @return - return length of bytes size
     */
    protected int _lenSize(byte[] aTlv, int tOSet) {
        if (aTlv == null) {
            return 0;
        }
        if (tOSet < 0) {
            return 0;
        }

        tOSet += _tagSize(aTlv, tOSet);
        if (aTlv.length <= tOSet) {
            return 0;
        }

        // Long form: low 7 bits count the length bytes that follow, and byteSize includes this
        // first byte, so 81 C8 gives 2. A long-form byte at the array end is read as short form.
        if ((aTlv.length > tOSet + 1) && ((aTlv[tOSet] & 0x80) != 0)) {
            int byteSize = 1 + (aTlv[tOSet] & 0x7F);

            // Length bytes run past the array: clamp to what is left so later reads stay inside
            // aTlv.
            if (aTlv.length < tOSet + byteSize) {
                return aTlv.length - tOSet;
            }
            return byteSize;
        }
        return 1;
    }

    /**
     * To get length of bytes size of the TLV.
     *
     * @param aTlv - TLV
     * @return - return length of bytes size
     */
    protected int _lenSize(byte[] aTlv) {
        return _lenSize(aTlv, 0);
    }


    /**
     * To get tag of the TLV.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of the TLV in the byte array aTlv
     * @return - return tag, or -1 on invalid input
     */
    protected int _tag(byte[] aTlv, int tOSet) {
        if (aTlv == null) {
            return -1;
        }
        if (tOSet < 0) {
            return -1;
        }
        if (aTlv.length <= tOSet) {
            return -1;
        }

        return Ab.toInt(aTlv, tOSet, _tagSize(aTlv, tOSet));
    }

    /**
     * To get tag of the TLV.
     *
     * @param aTlv - TLV
     * @return - return tag
     */
    protected int _tag(byte[] aTlv) {
        return _tag(aTlv, 0);
    }



    /*
     * To get the length of the TLV.
     *
     * @param aTlv - TLV or Tl
     * @param tOSet - offset of the TLV in the byte array aTlv
     * @param isTlv - state to tell if it is TLV format or not, true - Tlv, false - Tl (Tag-Length only)
     * @return - return len
     */
    protected int _len(byte[] aTl, int tOSet, boolean isTlv) {
        if (aTl == null) {
            return 0;
        }
        if (tOSet < 0) {
            return 0;
        }
        if (aTl.length <= tOSet) {
            return 0;
        }

        int lOSet = tOSet + _tagSize(aTl, tOSet);
        int tlvLenHasSize = _lenSize(aTl, tOSet);

        if (tlvLenHasSize <= 0) {
            return 0;
        }
        int tlvLen;
        if (tlvLenHasSize <= 1) {
            tlvLen = (0x000000FF & aTl[lOSet]);
        }
        else {
            tlvLen = Ab.toInt(aTl, lOSet + 1, tlvLenHasSize - 1);
        }
        // Full TLV: clamp to the bytes after the value offset, so _var and _sizeOf never reach
        // past the array. Example: 5A 08 with only 3 value bytes gives 3.
        if (isTlv) {
            lOSet = _varOSet(aTl, tOSet);
            if ((tlvLen < 0) || (aTl.length - lOSet < tlvLen)) {
                DBug.dbOut(logTag, "len: NotEnough (%d < %d + %d)", aTl.length, lOSet, tlvLen);
                DBug.dbOut(logTag, "aTlvList=%s", Ab.toHStr(aTl));
                tlvLen = aTl.length - lOSet; //not enough data, clamp to what is there
            }
        }
        else if (tlvLen < 0) {
            tlvLen = 0; //length does not fit in an int
        }
        return (tlvLen);
    }


    /**
     * To get the length of the TLV.
     *
     * @param aTl - TLV or Tl
     * @param isTlv - state to tell if it is TLV format or not, if false then aTl is a Tl (Tag-Length only)
     * @return - return len
     */
    protected int _len(byte[] aTl, boolean isTlv) { return  _len(aTl, 0, isTlv); }

    /**
     * To get the length of the TLV.
     *
     * @param aTl - TLV
     * @param tOSet - offset of the TLV in the byte array aTl
     * @return - return len
     */
    protected int _len(byte[] aTl, int tOSet) {
        return _len(aTl, tOSet, true);
    }

    /**
     * To get the length of the TLV.
     *
     * @param aTl - TLV
     * @return - return len
     */
    protected int _len(byte[] aTl) {
        return _len(aTl, 0, true);
    }


    /**
     * To get value of the aTlv.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @return - a byte[] of the value
     */
    protected byte[] _var(byte[] aTlv, int tOSet) {
        int tlvLen = _len(aTlv, tOSet);
        return (Ab.sub(aTlv, _varOSet(aTlv, tOSet), tlvLen));
    }

    /**
     * To get value of the aTlv.
     *
     * @param aTlv - TLV
     * @return - a byte[] of the value
     */
    protected byte[] _var(byte[] aTlv) {
        return _var(aTlv, 0);
    }



    /**
     * To get the offset of the value V in the TLV.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @return - offset of the value V in the TLV.
     */
    protected int _varOSet(byte[] aTlv, int tOSet) {
        int vByteSize = _tagSize(aTlv, tOSet);
        vByteSize += _lenSize(aTlv, tOSet);
        return (tOSet + vByteSize);
    }

    /**
     * To get the offset of the value V in the TLV.
     *
     * @param aTlv - TLV
     * @return - offset of the value V in the TLV.
     */
    protected int _varOSet(byte[] aTlv) {
        return _varOSet(aTlv, 0);
    }



    /**
     * To get the offset of the next tag of the TLV.
     *
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @return - offset of next tag.
     */
    protected int _nextOSet(byte[] aTlv, int tOSet) {
        // On invalid input _sizeOf is 0 and this returns tOSet unchanged; a loop stepping with it
        // must check for progress.
        return tOSet + _sizeOf(aTlv, tOSet);
    }

    /**
     * To get the offset of the next tag of the TLV.
     *
     * @param aTlv - TLV
     * @return - offset of next tag.
     */
    protected int _nextOSet(byte[] aTlv) {
        return _nextOSet(aTlv, 0);
    }

    /*===================================================================*/




    /**
     * To get the offset of the tag in the TLV.
     *
     * @param expectTag - expected tag
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of the TLV (0 for the rest of aTlv); with BIT_UFT set, a TAG_FINISH tag ends the search
     * @param isL1 - true if only level-1 is searched.
     * @return - offset of tag if tag is found, or -1 if tag is not found.
     */
    protected int _seekTag(int expectTag, byte[] aTlv, int tOSet, int tlvLen, boolean isL1) {
        if (aTlv == null) {
            return -1;
        }
        boolean isCheckCTag = true;
        // Only with BIT_UFT set does a TAG_FINISH tag stop the search.
        if ((tlvLen & BIT_UFT) == 0)
        {
            isCheckCTag=false;
        }
        else
        {
            tlvLen &=   ~BIT_UFT;
        }


        // 0 means up to the end of aTlv, so BIT_UFT alone searches the whole array from tOSet.
        if (tlvLen == 0) {
            tlvLen = aTlv.length - tOSet;
        }
        if (aTlv.length < tOSet + tlvLen) {
            return -1;
        }

        int remain = tlvLen;
        int tlvSize;
        int tmp_tag;
        while (remain > 0) {
            tlvSize = _sizeOf(aTlv, tOSet);
            // A 0 size would stop progress and an oversize element would overrun the span; both
            // end the search.
            if ((tlvSize == 0) || (tlvSize > remain)) {
                DBug.dbOut(logTag, "seekTagOSet: FmtErr("+tlvSize+","+remain+")");
                return -1;
            }
            tmp_tag = _tag(aTlv, tOSet);
            // Checked before the match, so seeking TAG_FINISH with BIT_UFT set always gives -1.
            if (isCheckCTag && (tmp_tag == TAG_FINISH)) {
                return -1;
            }
            tlvLen = _len(aTlv, tOSet);
            int vOSet = _varOSet(aTlv, tOSet);
            if (tmp_tag == expectTag) {
                return tOSet;
            }

            // Descends into every non-empty value, whatever its constructed bit, and without
            // BIT_UFT, so TAG_FINISH does not end nested searches.
            if (!isL1 && (tlvLen != 0))
            {
                int xTlvOSet = _seekTag(expectTag, aTlv, vOSet, tlvLen, false);
                // A nested match lies at or after vOSet, which is at least 1 here, so > 0 means
                // found.
                if (xTlvOSet > 0) {
                    return xTlvOSet;
                }
            }
            remain -= tlvSize;
            tOSet += tlvSize;
        }
        return -1;
    }

    /**
     * To get the level-1 offset of the tag in the TLV.
     *
     * @param tExp - expected tag
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of the TLV
     * @return - offset of tag if tag is found, or -1 if tag is not found.
     */
    protected int _seekTagLv1(int tExp, byte[] aTlv, int tOSet, int tlvLen) {
        return _seekTag(tExp, aTlv, tOSet, tlvLen, true);
    }

    /**
     * To get the offset of the tag in the TLV.
     *
     * @param tExp - expected tag
     * @param aTlv - TLV
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of the TLV
     * @return - offset of tag if tag is found, or -1 if tag is not found.
     */
    protected int _seekTag(int tExp, byte[] aTlv, int tOSet, int tlvLen) {
        return _seekTag(tExp, aTlv, tOSet, tlvLen, false);
    }




    /**
     * To update TLV to Raw-TLVs by TLV in aUt.
     *
     * @param aTlvIn - raw TLV that used to be updated
     * @param aUt - Raw-TLVs
     * @param uOSet - offset of Raw-TLV data in byte array aUt
     * @return - the updated TLV
     */
    protected byte[] _update(byte[] aTlvIn, byte[] aUt, int uOSet) {

        int ut_tag = _tag(aUt, uOSet);
        int ut_len = _len(aUt, uOSet);
        int sz;
        byte[] ut_v = _var(aUt, uOSet);
        byte[] aUt_Padded;

        sz = _sizeOf(aUt, uOSet);
        aUt_Padded = new byte[sz];
        Ab.copy(aUt, uOSet, aUt_Padded, 0, sz);

        // Treated as length 0 so the in-place branch is not taken.
        if (ut_v == null) {
            ut_len = 0;
        }

        // Level 1 only, across the whole of aTlvIn, stopping at a TAG_FINISH tag.
        int tlvOSetMatched = _seekTagLv1(ut_tag, aTlvIn, 0, TlvBase.BIT_UFT);
        byte[] aHead, aTail;
        if (tlvOSetMatched == -1) {
            return Ab.cat(aTlvIn, aUt_Padded);
        } else if ((ut_len == _len(aTlvIn, tlvOSetMatched)) && (ut_len != 0)) {
            // same length: overwrite in place
            Ab.copy(aUt_Padded, 0, aTlvIn, tlvOSetMatched, sz);
            // Only this branch writes into aTlvIn; the caller's array is changed and returned.
            return aTlvIn;
        }
        // Different or zero length: rebuild from the part before the match, the new element, and
        // the part after the old element.
        aHead = Ab.sub(aTlvIn, 0, tlvOSetMatched);
        aTail = Ab.sub(aTlvIn, (tlvOSetMatched + _sizeOf(aTlvIn, tlvOSetMatched)), -1);
        return Ab.cat(Ab.cat(aHead, aUt_Padded), aTail);
    }





    /**
     * To extract the TLV to a Map extract entries.
     *
     * @param aTlv - TLV that needs to extract
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of TLV
     * @param mTLV - the map which will be used to put tlv entries.
     * @param isL1 - if true then only extract level-1.
     * @return - the map of tlv entries
     */
    protected Map<Integer, byte[]> _extract(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTLV, boolean isL1) {

        // A caller's map is reused: earlier entries stay, equal tags are overwritten, and only the
        // old error entry is cleared.
        Map<Integer, byte[]> _mTv = null;
        if (mTLV != null) {
            _mTv = mTLV;
            _mTv.remove(TAG_EXTRACT_ERR);
        }
        else
        {
            _mTv = new HashMap<>();
        }


        // Null input and an out-of-range span return without an error entry, so _isExtractErr
        // reports false.
        if (aTlv == null) {
            return _mTv;
        }

        boolean isCheckCTag = true;
        if ((tlvLen & BIT_UFT) == 0)
        {
            isCheckCTag = false;
        }
        else
        {
            tlvLen &=   ~BIT_UFT;
        }

        if (tlvLen == 0) {
            tlvLen = aTlv.length - tOSet;
        }
        if (aTlv.length < tOSet + tlvLen) {
            return _mTv;
        }

        int s = tlvLen;
        int tlvSize, tag, vOSet;

        while (s > 0) {
            if ((isCheckCTag)) {
                // Stops only when a zero tag fills the rest of the span, as trailing zero padding
                // does; an earlier zero tag is parsed as an element.
                if ((_tagSize(aTlv, tOSet) >= s) && (_tag(aTlv, tOSet) == TAG_FINISH)) {
                    break;
                }
            }

            tlvSize = _sizeOf(aTlv, tOSet);
            if ((tlvSize == 0) || (tlvSize > s)) {
                // The unparsed rest of the span is kept under TAG_EXTRACT_ERR; entries already
                // stored stay.
                _mTv.put(TAG_EXTRACT_ERR, Ab.sub(aTlv, tOSet, s));
                DBug.dbOut(logTag, "extract: ErrTlvSize: "+Ab.toHStr(_mTv.get(TAG_EXTRACT_ERR)));
                break;
            }
            tag = _tag(aTlv, tOSet);
            tlvLen = _len(aTlv, tOSet);
            vOSet = _varOSet(aTlv, tOSet);

            // Level-1 mode stores constructed elements whole; otherwise only their children are
            // stored. A repeated tag keeps the last value.
            if (isL1 || (!_isCTag(tag))) {
                _mTv.put(tag, Ab.sub(aTlv, vOSet, tlvLen));
                DBug.dbOut(logTag, "extract: Tlv[" + Int.toHStr(tag) + "]: " + Ab.toHStr(_mTv.get(tag)));
            } else if (tlvLen != 0) {
                // An empty template has no children; 0 would mean the rest of aTlv. The nested
                // call clears the error entry, so one found before is put back.
                byte[] err = _mTv.get(TAG_EXTRACT_ERR);
                _mTv = _extract(aTlv, vOSet, tlvLen, _mTv, false);
                if (err != null) _mTv.put(TAG_EXTRACT_ERR, err);
            }
            s -= tlvSize;
            tOSet += tlvSize;
        }
        return _mTv;
    }


    protected boolean _isExtractErr(Map<Integer, byte[]> mTV) {
        if ((mTV == null) || (mTV.get(TAG_EXTRACT_ERR) != null)) {
            return true;
        }
        return false;
    }

    /**
     * To extract level-1 TLV to a Map extract entries.
     *
     * @param aTlv - TLV that needs to extract
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of TLV
     * @param mTLV - the map which will be used to put tlv entries.
     * @return - the map of tlv entries
     */
    protected Map<Integer, byte[]> _extractLv1(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTLV) {
        return _extract(aTlv, tOSet, tlvLen, mTLV, true);
    }

    /**
     * To extract level-1 TLV to a Map extract entries.
     *
     * @param aTlv - TLV that needs to extract
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of TLV
     * @return - the map of tlv entries
     */
    protected Map<Integer, byte[]> _extractLv1(byte[] aTlv, int tOSet, int tlvLen) {
        return _extract(aTlv, tOSet, tlvLen, null, true);
    }

    /**
     * To extract TLV to a Map extract entries.
     *
     * @param aTlv - TLV that needs to extract
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of TLV
     * @param mTLV - the map which will be used to put tlv entries.
     * @return - the map of tlv entries
     */
    protected Map<Integer, byte[]> _extract(byte[] aTlv, int tOSet, int tlvLen, Map<Integer, byte[]> mTLV) {
        return _extract(aTlv, tOSet, tlvLen, mTLV, false);
    }

    /**
     * To extract TLV to a Map extract entries.
     *
     * @param aTlv - TLV that needs to extract
     * @param tOSet - offset of TLV in byte array aTlv
     * @param tlvLen - length of TLV
     * @return - the map of tlv entries
     */
    protected Map<Integer, byte[]> _extract(byte[] aTlv, int tOSet, int tlvLen) {
        return _extract(aTlv, tOSet, tlvLen, null, false);
    }






    protected byte[] _pack(byte[] aTlvIn, int tag, int len, byte[] aV, int vOSet) {
        byte[] aT = Int.toAb(tag), aLen;
        if (len < 0) {
            // Negative len takes the value length from aV after vOSet, never below 0.
            len = Int.max(Ab.nnLen(aV) - vOSet, 0);
        }
        // BER length form: under 128 one byte, under 256 0x81 plus one byte, otherwise 0x82 plus
        // the length; e.g. 200 takes the 0x81 form.
        if (len < 128) {
            aLen = Ab.cat(aT, Int.toAb(len));
        } else if (len < 256) {
            aLen = Ab.cat(aT, Int.toAb(0x81), Int.toAb(len));
        } else {
            aLen = Ab.cat(aT, Int.toAb(0x82), Int.toAb(len));
        }
        // Exactly len value bytes: a shorter aV leaves the rest 0, a longer one is cut to len.
        byte[] aTlv = new byte[len];
        if ((Ab.nnLen(aV) > vOSet) && (vOSet >= 0)) {
            Ab.copy(aV, vOSet, aTlv, 0, Int.min(len, Ab.nnLen(aV) - vOSet));
        }
        aTlv = Ab.cat(aLen, aTlv);
        return Ab.cat(aTlvIn, aTlv);
    }

    protected byte[] _pack(byte[] aTlvIn, int tag, byte[] aV) {
        return _pack(aTlvIn, tag, -1, aV, 0);
    }

    protected int _lenTl(byte[] aTlvTl, int tOSet) {
        return _len(aTlvTl, tOSet, false);
    }

    protected int _lenTl(byte[] aTlvTl) {
        return _len(aTlvTl, 0, false);
    }

    protected byte[] _packTl(byte[] aTlvIn, int tag, int len) {
        byte[] aT = Int.toAb(tag), aL;
        if (len < 0) {
            len = 0;
        }
        if (len < 128) {
            aL = Ab.cat(aT, Int.toAb(len));
        } else if (len < 256) {
            aL = Ab.cat(aT, Int.toAb(0x81), Int.toAb(len));
        } else {
            aL = Ab.cat(aT, Int.toAb(0x82), Int.toAb(len));
        }
        return Ab.cat(aTlvIn, aL);
    }

}
