// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** A reply from the SP; the SP's replies lay out a 16-bit little-endian status, then data. */
public class ScfResponse {
    private int classId;
    private int funcId;

    public ScfResponse() {
    }

    protected void setClassId(int classId) {
        this.classId = classId;
    }

    protected void setFuncId(int funcId) {
        this.funcId = funcId;
    }

    /** Signed 16-bit little-endian value at off, 0 where the reply is too short. */
    static short s16(byte[] b, int off) {
        if (b == null || b.length < off + 2) return 0;
        return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
    }

    /** 32-bit little-endian value at off, 0 where the reply is too short. */
    static int s32(byte[] b, int off) {
        if (b == null || b.length < off + 4) return 0;
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
    }

    /** Bytes from off to the end, null where there are none. */
    static byte[] tail(byte[] b, int off) {
        if (b == null || b.length <= off) return null;
        return java.util.Arrays.copyOfRange(b, off, b.length);
    }

    /** A reply: the status as 16 bits little-endian, then the data. */
    static byte[] reply(int status, byte[]... data) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(status);
        out.write(status >> 8);
        for (byte[] d : data) {
            if (d != null) out.write(d, 0, d.length);
        }
        return out.toByteArray();
    }

    static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
