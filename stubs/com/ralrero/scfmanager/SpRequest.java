// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import java.io.ByteArrayOutputStream;

/** A request of a command class: its ids, and its arguments serialised (copied) into the payload. */
class SpRequest extends ScfRequest {
    SpRequest(int classId, int funcId, byte[]... args) {
        setClassId(classId);
        setFuncId(funcId);
        setPayload(cat(args));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a : parts) {
            if (a != null) out.write(a, 0, a.length);
        }
        return out.toByteArray();
    }

    static byte[] u8(int v) {
        return new byte[]{(byte) v};
    }

    static byte[] le64(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }
}
