// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/** A request to the SP: class id, function id, payload, and whether a reply is expected. */
public class ScfRequest {
    private int classId;
    private int funcId;
    private byte[] payload;
    private boolean hasResponse = true;

    public ScfRequest() {
    }

    public int getClassId() {
        return classId;
    }

    public int getFuncId() {
        return funcId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadLength() {
        return payload == null ? 0 : payload.length;
    }

    public boolean getHasResponse() {
        return hasResponse;
    }

    protected void setClassId(int classId) {
        this.classId = classId;
    }

    protected void setFuncId(int funcId) {
        this.funcId = funcId;
    }

    /** Replaces the whole payload with a copy of the given bytes. */
    public void setPayload(byte[] payload) {
        this.payload = payload == null ? null : payload.clone();
    }

    public void setHasResponse(boolean hasResponse) {
        this.hasResponse = hasResponse;
    }
}
