// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** A reply of a command class, laid out as [int16 LE status][data]; null or short input reads as 0 and no data. */
class SpResponse extends ScfResponse {
    final short status;
    /** The bytes after the status, never null. */
    final byte[] data;

    SpResponse(int classId, int funcId, byte[] reply) {
        setClassId(classId);
        setFuncId(funcId);
        status = s16(reply, 0);
        byte[] d = tail(reply, 2);
        data = d == null ? new byte[0] : d;
    }
}
