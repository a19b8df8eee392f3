/*
 * Exposes TlvBase's parsing and packing methods as static calls, each forwarding to the same-named
 * underscore method on one shared DTlv. The only behavior DTlv adds is getMaximumTagSize, which
 * always reports 4. The instance is created on first use, and the private constructor keeps other
 * code from making more.
 */
package com.ralrero.lib.level1;

import java.util.Map;

public class DTlv extends TlvBase
{
    private static final String         logTag  = DTlv.class.getSimpleName();
    
    private static DTlv                 instance;
    private static DTlv                 getInstance() {
        if (instance == null) {
            instance                            = new DTlv();
        }
        return instance;
    }
    private DTlv() {
    }
	@Override
	public int getMaximumTagSize() {
        return 4;
    }

// static methods
	public static boolean	            isCTag(int nTag) {
	    return getInstance()._isCTag(nTag);
    }

    public static int                   sizeOf(byte[] byDat,int nIdx){
	    return getInstance()._sizeOf(byDat,nIdx);
    }

    public static int                   sizeOf(byte[] byDat){
	    return getInstance()._sizeOf(byDat);
    }

    public static int                   tagSize(byte[] byDat,int nIdx) {
	    return getInstance()._tagSize(byDat,nIdx);
    }

    public static int                   tagSize(byte[] byDat) {
        return getInstance()._tagSize(byDat);
    }

    public static int                   lenSize(byte[] byDat,int nIdx) {
        return getInstance()._lenSize(byDat,nIdx);
    }

    public static int                   lenSize(byte[] byDat) {
        return getInstance()._lenSize(byDat);
    }

    public static int                   tag(byte[] byDat,int nIdx) {
        return getInstance()._tag(byDat,nIdx);
    }
    
    public  static int                  tag(byte[] byDat) {
        return getInstance()._tag(byDat);
    }
    
    /**
     * The forms taking isChkLen are protected, so only this package and subclasses can choose the
     * check flag. The public len overloads forward to TlvBase methods without it.
     */
    protected static int                len(byte[] byDat,int nIdx,boolean isChkLen) {
        return getInstance()._len(byDat,nIdx,isChkLen);
    }
    
    public  static int                  len(byte[] byDat,boolean isChkLen) {
        return getInstance()._len(byDat,isChkLen);
    }

    public  static int                  len(byte[] byDat,int nIdx) {
        return getInstance()._len(byDat,nIdx);
    }


    public  static int                  len(byte[] byDat) {
        return getInstance()._len(byDat);
    }
    
    public  static byte[]               var(byte[] byDat,int nIdx) {
        return getInstance()._var(byDat,nIdx);
    }

    public static byte[]                var(byte[] byDat) {
        return getInstance()._var(byDat);
    }

    public  static int                  varOSet(byte[] byDat,int nIdx) {
        return getInstance()._varOSet(byDat,nIdx);
    }
    
    public  static int                  varOSet(byte[] byDat) {
        return getInstance()._varOSet(byDat);
    }

    public  static int                  nextOSet(byte[] byDat,int nIdx) {
        return getInstance()._nextOSet(byDat,nIdx);
    }
    
    public  static int                  nextOSet(byte[] byDat) {
        return getInstance()._nextOSet(byDat);
    }

    /**
     * Protected for the same reason as the isChkLen form of len; public callers use seekTag or
     * seekTagLv1, which take no flag.
     */
    protected static int                seekTag(int nTag,byte[] byDat,int nSOS,int nTot,boolean isChkLen) {
        return getInstance()._seekTag(nTag,byDat,nSOS,nTot,isChkLen);
    }
    
    public  static int                  seekTagLv1(int nTag,byte[] byDat,int nSOS,int nTot) {
        return getInstance()._seekTagLv1(nTag,byDat,nSOS,nTot);
    }

    public  static int                  seekTag(int nTag,byte[] byDat,int nSOS,int nTot) {
        return getInstance()._seekTag(nTag,byDat,nSOS,nTot);
    }

    public  static byte[]               update(byte[] byDat,byte[] byV,int nTag) {
        return getInstance()._update(byDat,byV,nTag);
    }

    /**
     * Overloads taking mapX pass the caller's map through to TlvBase; the others forward without
     * one.
     */
    protected static Map<Integer,byte[]> extract(
                                        byte[] byDat,
                                        int nIdx,
                                        int nTtLen,
                                        Map<Integer,byte[]> mapX,
                                        boolean isChkLen) {
        return getInstance()._extract(byDat,nIdx,nTtLen,mapX,isChkLen);
    }

    public  static boolean              isExtractErr(Map<Integer,byte[]> mapX) {
        return getInstance()._isExtractErr(mapX);
    }

    public  static Map<Integer,byte[]>  extractLv1(byte[] byDat,int nIdx,int nTtLen,Map<Integer,byte[]> mapX) {
        return getInstance()._extractLv1(byDat,nIdx,nTtLen,mapX);
    }

    public  static Map<Integer,byte[]>  extractLv1(byte[] byDat,int nIdx,int nTtLen) {
        return getInstance()._extractLv1(byDat,nIdx,nTtLen);
    }

    public  static Map<Integer,byte[]> extract(byte[] byDat,int nIdx,int nTtLen,Map<Integer,byte[]> mapX) {
        return getInstance()._extract(byDat,nIdx,nTtLen,mapX);
    }

    public  static Map<Integer,byte[]> extract(byte[] byDat,int nIdx,int nTtLen) {
        return getInstance()._extract(byDat,nIdx,nTtLen);
    }

    public  static byte[]               pack(
                                            byte[] byTlv,
                                            int nTag,
                                            int nVLen,
                                            byte[] byV,
                                            int nIdx) {
        return getInstance()._pack(byTlv,nTag,nVLen,byV,nIdx);
    }

    public  static byte[]               pack(byte[] byTlv,int nTag,byte[] byV) {
        return getInstance()._pack(byTlv,nTag,byV);
    }

    public  static int                  lenTl(byte[] byV,int nTag) {
        return getInstance()._lenTl(byV,nTag);
    }
    
    public  static int                  lenTl(byte[] byTl) {
        return getInstance()._lenTl(byTl);
    }

    public  static byte[]               packTl(byte[] byV,int nTag,int nLen) {
        return getInstance()._packTl(byV,nTag,nLen);
    }
}
