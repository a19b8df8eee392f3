/*
 * Runs DESFire-style exchanges with a PICC over a ContactlessCard and derives a session key from a
 * mutual challenge. transceive is the single path to the card: it logs each frame, splits the
 * status from the payload, follows 0xAF continuation frames and keeps the last status for
 * getStatus. authenticate chains three transceive calls and reads that status after each one, so
 * the steps must run in order on the same instance.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Cryto;

/// Control PICC card authentication by DESFire technology
public class DesAuthSession {
    private static final String LOG_TAG = DesAuthSession.class.getSimpleName();

    private ContactlessCard transport;
    /**
     * Chooses the frame layout: 0 puts the status in the first response byte; any other accepted
     * value drops the last two bytes and takes the final byte as status.
     */
    private int mode;
    private byte status;
    private byte[] sessionKey;

    public DesAuthSession() {
        this.transport = new ContactlessCard();
        setMode(0);
    }

    public DesAuthSession(ContactlessCard transport, int mode) {
        this.transport = transport;
        setMode(mode);
    }

    // Send command to PICC card
    public byte[] transceive(byte[] data) {
        byte[] out = null;
        boolean Last = false;
        int retry = 5;
        for (; !Last; ) {
            TraceLog.debug(LOG_TAG+"[Request]", Ab.toHStr(data));
            byte[] resp = this.transport.transceive(data);
            if(resp==null) {
                TraceLog.writeLog(LOG_TAG+"[Error]");
                break;
            }
            TraceLog.debug(LOG_TAG+"[Response]", Ab.toHStr(resp));
            // Placeholder status that remains when a response is too short to parse, which counts
            // as a failure and uses up a retry.
            this.status = (byte) 0xCA;
            if (this.mode == 0) {
                if (resp.length >= 1) {
                    this.status = resp[0];
                    out = Ab.cat(out, Ab.sub(resp, 1, resp.length - 1));
                    // A continuation is followed only when the command byte was 0x60 or 0xAF, and
                    // each further frame's payload is appended to out.
                    if (this.status == (byte) 0xAF && (data[0] == (byte) 0x60 || data[0] == (byte) 0xAF)) {
                        data = new byte[]{(byte) 0xAF};
                        continue;
                    }
                }
            } else {
                if (resp.length >= 2) {
                    this.status = resp[resp.length - 1];
                    out = Ab.cat(out, Ab.sub(resp, 0, resp.length - 2));
                    if (this.status == (byte) 0xAF && (data[1] == (byte) 0x60 || data[1] == (byte) 0xAF)) {
                        data = new byte[]{};
                        continue;
                    }
                }
            }
            // A bare success frame yields an empty array, so null stays reserved for no data at
            // all.
            if (this.status == 0 && out == null) {
                out = new byte[0];
            }
            TraceLog.debug(LOG_TAG+"[All]", out != null ? Ab.toHStr(out) : "null");
            if (this.status == 0 || this.status == (byte) 0xAF) {
                break;
            }
            // Any status other than 0 or 0xAF resends the same frame, up to five attempts in all.
            retry--;
            if (retry <= 0) {
                break;
            }
        }
        return out;
    }

    public byte getStatus() {
        return this.status;
    }

    // Authenticate PICC
    public boolean authenticate(int key_no, byte[] key) {
        boolean ret = false;
        byte[] rnd = Ab.getRandom(8);
        this.transceive(new byte[]{0x0A, (byte) key_no}); // tell PICC the key number
        byte[] Ek_rndB; // encrypted RndB
        if (this.mode == 0) {
            Ek_rndB = this.transceive(new byte[]{0x0A, (byte) key_no});
        } else {
            Ek_rndB = this.transceive(new byte[]{});
        }
        this.sessionKey = null;
        // Goes on only if the card asked for more frames and sent exactly one 8-byte block.
        if (this.status == (byte) 0xAF && Ek_rndB != null && Ek_rndB.length == 8) {
            byte[] b = Cryto.desDec(key, Ek_rndB, 0, Ek_rndB.length);
            // Rotates the decrypted challenge left by one byte, so b0..b7 becomes b1..b7,b0.
            byte[] rndB = Ab.cat(Ab.sub(b, 1, 7), Ab.sub(b, 0, 1));
            byte[] ek1 = Ab.cat(rnd, rndB);
            byte[] k1 = Cryto.desDec(key, rnd, 0, 8);
            byte[] k2 = Cryto.desDec(key, Ab.xor(k1, rndB), 0, 8);
            Ab.cat(new byte[]{}, k1, k2);
            if (this.mode == 0) {
                k1 = Ab.cat(new byte[]{}, k1, k2);
            } else {
                k1 = Ab.cat(new byte[]{}, k1, k2, new byte[]{});
            }
            this.transceive(k1);
            // A zero status on the final frame completes authentication.
            if (this.status == 0) {
                ret = true;
                // Interleaves four-byte halves: RndA bytes 0-3, rotated RndB bytes 0-3, RndA bytes
                // 4-7, rotated RndB bytes 4-7.
                this.sessionKey = Ab.cat(Ab.sub(ek1, 0, 4),
                        Ab.sub(ek1, 8, 4),
                        Ab.sub(ek1, 4, 4),
                        Ab.sub(ek1, 12, 4));
            }
        }
        return ret;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Values above 1 are ignored, so the mode stays as it was (0 for a new object).
     */
    private void setMode(final int mode) {
        if (mode <= 1) {
            this.mode = mode;
        }
    }
}
