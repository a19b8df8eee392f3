// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

import static com.ralrero.scfmanager.ScfResponse.le16;
import static com.ralrero.scfmanager.ScfResponse.le32;
import static com.ralrero.scfmanager.ScfResponse.reply;
import static com.ralrero.scfmanager.ScfResponse.s32;
import static com.ralrero.scfmanager.ScfResponse.s16;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The SP's system functions: the list of its applications and the download window. An
 * application record is REC_LEN bytes: cs, dispCs, version, subVersion, type and appInfoId
 * (each LE16), then the agent id (AGENT_LEN bytes) and the name (NAME_LEN bytes, zero-padded).
 */
public class SysCmdClassSys {
    public static final int CLASS_ID = 1;
    static final int F_READ_APP_LIST = 1;
    static final int F_READ_APP = 2;
    static final int F_DISABLE_DL_WIN = 3;
    static final int AGENT_LEN = 4;
    static final int NAME_LEN = 20;
    static final int REC_LEN = 12 + AGENT_LEN + NAME_LEN;

    public static class SysFuncSysReadAppListRequest extends SpRequest {
        public SysFuncSysReadAppListRequest() {
            super(CLASS_ID, F_READ_APP_LIST);
        }
    }

    /** Reply: [status][count LE16][count records]. */
    public static class SysFuncSysReadAppListResponse extends SpResponse {
        public SysFuncSysReadAppListResponse(byte[] reply) {
            super(CLASS_ID, F_READ_APP_LIST, reply);
        }

        public short getNoOfApps() {
            return s16(data, 0);
        }

        private int at(short i) {
            return 2 + i * REC_LEN;
        }

        public short getCs(short i) {
            return s16(data, at(i));
        }

        public short getDispCs(short i) {
            return s16(data, at(i) + 2);
        }

        public short getVersion(short i) {
            return s16(data, at(i) + 4);
        }

        public short getSubVersion(short i) {
            return s16(data, at(i) + 6);
        }

        public short getType(short i) {
            return s16(data, at(i) + 8);
        }

        public short getAppInfoId(short i) {
            return s16(data, at(i) + 10);
        }

        public byte[] getAgentId(short i) {
            return field(data, at(i) + 12, AGENT_LEN, false);
        }

        public byte[] getAppName(short i) {
            return field(data, at(i) + 12 + AGENT_LEN, NAME_LEN, true);
        }
    }

    /** Payload: the application id, LE32. */
    public static class SysFuncSysReadAppRequest extends SpRequest {
        public SysFuncSysReadAppRequest(int appId) {
            super(CLASS_ID, F_READ_APP, le32(appId));
        }
    }

    /** Reply: [status][one record]. */
    public static class SysFuncSysReadAppResponse extends SpResponse {
        public SysFuncSysReadAppResponse(byte[] reply) {
            super(CLASS_ID, F_READ_APP, reply);
        }

        public short getCs() {
            return s16(data, 0);
        }

        public short getDispCs() {
            return s16(data, 2);
        }

        public short getVersion() {
            return s16(data, 4);
        }

        public short getSubVersion() {
            return s16(data, 6);
        }

        public short getType() {
            return s16(data, 8);
        }

        public short getAppInfoId() {
            return s16(data, 10);
        }

        public byte[] getAgentId() {
            return field(data, 12, AGENT_LEN, false);
        }

        public byte[] getAppName() {
            return field(data, 12 + AGENT_LEN, NAME_LEN, true);
        }
    }

    public static class SysFuncDisableDlWinRequest extends SpRequest {
        public SysFuncDisableDlWinRequest() {
            super(CLASS_ID, F_DISABLE_DL_WIN);
        }
    }

    /**
     * The SP's side. Its applications are the parts of it that answer a command class
     * (SpDevice.APPS; app id = place in that list): each record is computed from that part: its
     * name, the class id as type, version 1.0, no agent (built in), cs the CRC-16 of the rest of
     * the record and dispCs the CRC-16 of the name.
     */
    static void answer(SpCall call) {
        switch (call.funcId) {
            case F_READ_APP_LIST:
                byte[][] records = new byte[SpDevice.APPS.length][];
                for (int i = 0; i < records.length; i++) records[i] = record(i);
                call.reply(reply(1, le16(records.length), SpRequest.cat(records)));
                break;
            case F_READ_APP:
                int id = s32(call.payload, 0);
                call.reply(id >= 0 && id < SpDevice.APPS.length ? reply(1, record(id)) : reply(0));
                break;
            case F_DISABLE_DL_WIN:
                call.reply(reply(1));
                break;
            default:
                call.reply(reply(0));
        }
    }

    static byte[] record(int appId) {
        Class<?> app = SpDevice.APPS[appId];
        byte[] name = Arrays.copyOf(app.getSimpleName().getBytes(StandardCharsets.US_ASCII), NAME_LEN);
        byte[] rest = SpRequest.cat(le16(1), le16(0), le16(SpDevice.classId(app)), le16(appId), new byte[AGENT_LEN], name);
        return SpRequest.cat(le16(crc16(rest)), le16(crc16(app.getSimpleName().getBytes(StandardCharsets.US_ASCII))), rest);
    }

    /** CRC-16/CCITT-FALSE. */
    static int crc16(byte[] b) {
        int crc = 0xFFFF;
        for (byte x : b) {
            crc ^= (x & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** len bytes at off (less their zero padding where trim); null where the reply is too short. */
    static byte[] field(byte[] b, int off, int len, boolean trim) {
        if (b.length < off + len) return null;
        int end = off + len;
        while (trim && end > off && b[end - 1] == 0) end--;
        return Arrays.copyOfRange(b, off, end);
    }
}
