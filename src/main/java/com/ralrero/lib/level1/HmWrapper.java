/*
 * Stores typed values as byte arrays in an int-keyed map and reads them back, with a default
 * whenever a key has no usable bytes. Each typed put or get goes through put or get, which return
 * null or false when the map given to the constructor is null. The map is kept by reference, not
 * copied, so the caller and this wrapper see the same entries.
 */
package com.ralrero.lib.level1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HmWrapper {

  private static final String tag = HmWrapper.class.getSimpleName();
  protected HashMap<Integer, byte[]> mHm;

  public HmWrapper(HashMap<Integer, byte[]> mHm) {
    this.mHm = mHm;
  }

  public HashMap<Integer, byte[]> getHMap() {
    return mHm;
  }

  public boolean contains(int k) {
    if (mHm == null) {
      return false;
    }
    return mHm.containsKey(k);
  }

  public byte[] get(int k) {
    if (mHm == null) {
      return null;
    }
    return mHm.get(k);
  }

  public byte[] put(int k, byte[] ab) {
    if (mHm == null) {
      return null;
    }
    return mHm.put(k, ab);
  }

  public byte[] remove(int k) {
    if (mHm == null) {
      return null;
    }
    return mHm.remove(Integer.valueOf(k));
  }

  public Set<Map.Entry<Integer, byte[]>> entrySet() {
    if (mHm == null) {
      return null;
    }
    return mHm.entrySet();
  }

  // tf

  public boolean getTf(int k, boolean defaultValue) {
    byte[] ab = get(k);
    if (Ab.nnLen(ab) < 1) {
      return defaultValue;
    }
    // Any nonzero first byte reads as true; bytes after the first are ignored.
    return ab[0] == 0 ? false : true;
  }

  // int

  public int getInt(int k, int defaultValue) {
    byte[] ab = get(k);
    if (Ab.nnLen(ab) < 1) {
      return defaultValue;
    }
    return Ab.toInt(ab);
  }

  // long

  public long getDd(int k, long defaultValue) {
    byte[] ab = get(k);
    if (Ab.nnLen(ab) < 1) {
      return defaultValue;
    }
    return Ab.toDd(ab);
  }

  // int from bcd

  public int getIntFromBcd(int k, int defaultValue) {
    byte[] ab = get(k);
    if (Ab.nnLen(ab) < 1) {
      return defaultValue;
    }
    return Bcd.toInt(ab);
  }

  // long from bcd

  public long getDdFromBcd(int k, long defaultValue) {
    byte[] ab = get(k);
    if (Ab.nnLen(ab) < 1) {
      return defaultValue;
    }
    return Bcd.toDd(ab);
  }

  // byte array

  public byte[] putAb(int k, byte[] ab, int offset, int len) {
    // The len bytes are copied into a new array, so later changes to the caller's array do not
    // alter the stored value.
    byte[] newAb = new byte[len];
    Ab.copy(ab, offset, newAb, 0, len);
    return put(k, newAb);
  }

  // tf

  public byte[] putTf(int k, boolean v) {
    byte[] ab = new byte[1];
    ab[0] = v == true ? (byte) 1 : 0;
    return put(k, ab);
  }

  // int

  public byte[] putInt(int k, int v, int digits) {
    return put(k, Int.toAb(v, digits));
  }

  public byte[] putInt(int k, int v) {
    return put(k, Int.toAb(v, 4));
  }

  // long

  public byte[] putDd(int k, long v, int digits) {
    return put(k, Dd.toAb(v, digits));
  }

  public byte[] putDd(int k, long v) {
    // Dd.toAb with 8 digits keeps all eight big-endian bytes, so 1 is stored as seven zero bytes
    // followed by 0x01.
    return put(k, Dd.toAb(v, 8));
  }

  // int to bcd

  public byte[] putIntToBcd(int k, int v, int bcdLen) {
    return put(k, Int.toBcd(v, bcdLen));
  }

  public byte[] putIntToBcd(int k, int v) {
    return put(k, Int.toBcd(v, 6));
  }

  // long to bcd

  public byte[] putDdToBcd(int k, long v, int bcdLen) {
    return put(k, Dd.toBcd(v, bcdLen));
  }

  public byte[] putDdToBcd(int k, long v) {
    // Dd.toBcd left-pads a short BCD result with zero bytes to 12 bytes and cuts a longer one to
    // its last 12 bytes.
    return put(k, Dd.toBcd(v, 12));
  }

  // string

  public byte[] putStr(int k, String s) {
    // getBytes uses the platform default charset, and a null s throws NullPointerException.
    return put(k, s.getBytes());
  }
}
