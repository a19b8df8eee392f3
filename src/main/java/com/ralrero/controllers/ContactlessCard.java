/*
 * Drives a contactless card through ScCmdMif. connect opens the reader and, depending on what open
 * returns, runs Type A or Type B activation; activation records the card's identifiers and sets
 * state to 1 or 2. For a Type A card whose SAK flags ISO 14443-4 support, sendRats reads the ATS,
 * which sets the frameIndex and cidEnabled values that transmitChained reads. transceive then
 * wraps data in numbered blocks through transmitChained and unwraps the reply chain through
 * processChainedResponse; both keep blockNumber in step with the card. Other cards get raw
 * exchanges through ScCmdMif.cmd.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.DType.DIoInt;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;

public class ContactlessCard {
    private static final String TAG = ContactlessCard.class.getSimpleName();

    // Frame size table, indexed by frameIndex
    private static final byte[] FRAME_SIZES = {};

    /**
     * Set by sendRats from bit 0x02 of the ATS TC byte; when true, every block header gets bit
     * 0x08 and is followed by a CID byte of 0.
     */
    private boolean cidEnabled = false;
    /**
     * Type A activation sets it to four zero bytes; disconnect passes it to ScCmdMif.halt.
     */
    private byte[] cardId;      //  pupi (Type B)
    /**
     * Reset to null at the start of activateTypeA, then built up by concatenating each cascade
     * level's bytes.
     */
    private byte[] uid;
    private byte[] historicalBytes;
    /**
     * Set only by activateTypeA, from SAK bit 0x20; it selects block framing in transceive and
     * gates sendRats.
     */
    private boolean iso4Mode = false;
    private byte sak;
    /**
     * Raw ATS from the latest sendRats, including its two trailing bytes.
     */
    private byte[] lastResponse;
    private int tagValue;
    /**
     * Activation sets 1 for Type A, 2 for Type B and 0 on failure; transceive refuses to run while
     * it is 0.
     */
    private int state;
    private byte cardType;

    /**
     * Alternates between 0 and 1, toggled by XOR with 1 for each acknowledged or accepted block;
     * activateTypeA resets it to 0 when it enters ISO mode.
     */
    private int blockNumber;
    /**
     * High nibble of the ATS TB byte, as stored by sendRats.
     */
    private int fwiCode;
    /**
     * Low nibble of the ATS T0 byte, used to index FRAME_SIZES; sendRats resets it to 0 first.
     */
    private int frameIndex;

    public ContactlessCard() {
        setState(0);
    }

    public ContactlessCard( int state ) {
        setState( state );
    }
    /**
     * A null did is sent as an empty array. Result 1 from open leads to Type A activation and 2 to
     * Type B. Zero or a negative result resets state to 0; any other positive result stays in
     * state while connect returns false.
     */
    public boolean connect( byte[] did ) {
        if (did == null) {
            did = new byte[]{};
        }
        state = ScCmdMif.open(did);
        if ( state <= 0 ) {
            state = 0;
            return false;
        }
        if (state == 1 ) {
            return activateTypeA();
        } else if ( state == 2 ){
            return activateTypeB();
        }
        return false;
    }


    public void disconnect() {
        ScCmdMif.halt(cardId);
        ScCmdMif.close();
    }

    public int getState() {
        return state;
    }

    /**
     * Values outside 0 to 2 are stored as 0, e.g. setState(5) leaves state at 0.
     */
    public void setState( int v ) {
        if( v < 0 || v > 2 ) {
            v = 0;
        }
        state = v;
    }

    /**
     * The negotiated values are cleared first, so they fall back to defaults when the card is not
     * in ISO mode or the reply is rejected. Returns the raw ATS whenever the command succeeds,
     * even if the length check fails, and null otherwise.
     */
    public byte[] sendRats( byte fsdi, byte cid ) {
        DIoAb rats = new DIoAb();
        fwiCode = 0;
        frameIndex = 0;
        cidEnabled = false;
        historicalBytes = null;
        if (!isIso4Mode()) {
            return null;
        }
        int offset;
        // RATS is command byte 0xE0 followed by FSDI in the high nibble and CID in the low nibble,
        // e.g. fsdi 8 with cid 0 gives 0x80.
        int c = ScCmdMif.cmd(new byte[]{-32, (byte) (fsdi << 4 | cid)}, rats);
        if (c > 0) {
            this.lastResponse = rats.get();
            byte[] ars = this.lastResponse;
            if (ars != null) {
                // The first ATS byte counts the whole ATS except the two trailing bytes, e.g. a
                // 9-byte reply must start with 7.
                if (ars[0] == ars.length - 2) {
                    this.frameIndex = ars[1] & 15;
                    offset = 2;
                    // Bit 0x10 of T0 flags a TA byte, which is skipped without being parsed.
                    if ((ars[1] & 16) != 0) {
                        offset = 2 + 1;
                    }
                    int txCode = 0;
                    // Bit 0x20 flags TB: its low nibble is the wait code used below and its high
                    // nibble goes to fwiCode.
                    if ((this.lastResponse[1] & 32) != 0) {
                        txCode = this.lastResponse[offset] & 15;
                        this.fwiCode = this.lastResponse[offset] >> 4;
                        offset++;
                    }
                    // Bit 0x40 flags TC, whose bit 0x02 says the card accepts a CID.
                    if ((this.lastResponse[1] & 64) != 0) {
                        this.cidEnabled = (this.lastResponse[offset] & 2) != 0;
                        offset++;
                    }
                    // Any bytes left before the two trailing bytes are historical; if none are
                    // left, historicalBytes stays null.
                    if (((this.lastResponse.length - 2) - offset) > 0) {
                        this.historicalBytes = Ab.sub(this.lastResponse, offset, (this.lastResponse.length - 2) - offset);
                    }
                    // deiMax becomes 2 to the power (code minus 5) for codes above 5, and 1
                    // otherwise; the wait is (deiMax + 1) * 10 ms. For example, code 8 gives
                    // deiMax 8 and a 90 ms wait, and code 3 gives 20 ms.
                    int deiMax = 1;
                    while (txCode > 5) {
                        deiMax <<= 1;
                        txCode--;
                    }
                    try {
                        Thread.sleep((deiMax + 1) * 10);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            }
            return this.lastResponse;
        }
        return null;
    }

    // Sends a 0xC2 block, retrying up to five times until the card answers in kind
    public boolean ping() {
        // The header is 0xC2, or 0xCA followed by a CID byte of 0 when CID is in use. A reply
        // passes when clearing bits 0x38 leaves 0xC2; the int comparison holds because both sides
        // sign-extend alike. After five failed or mismatched tries, ping returns false.
        byte reqa;

        DIoAb reso = new DIoAb();
        byte[] POLL;
        byte[] status;
        POLL = new byte[1];
        reqa = (byte) 0xC2;//   -62
        reqa |= cidEnabled ? 0x08 : 0x00;
        POLL[0] = reqa;
        if (cidEnabled)
            POLL = new byte[]{reqa, 0x00};
        for (int retry = 0; retry < 5; retry++) {
            int c = ScCmdMif.cmd(POLL, reso);
            if (c > 0) {
                status = reso.get();
                if ((status[0] & ~0x38) == (byte) 0xC2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null until sendRats finds bytes after the interface bytes.
     */
    public byte[] getHistoricalBytes() {
        return historicalBytes;
    }

    /**
     * Runs anticollision and select once per cascade level until a level does not start with the
     * cascade tag 0x88. state stays 0 until the very end, so any failed step returns false with
     * state 0.
     */
    public boolean activateTypeA() {
        DIoAb reso = new DIoAb();
        DIoInt type = new DIoInt();
        DIoInt sak = new DIoInt();
        boolean done = false;
        byte[] tag = null;
        uid = null;
        tagValue = 0;
        this.sak = -1;
        cardId = new byte[]{0, 0, 0, 0};
        state = 0;
        while ( ! done ) {
            int c;
            c = ScCmdMif.antiColl();
            if ( c <= 0 )
                return false;
            c = ScCmdMif.getSno( reso );
            tag = reso.get();
            if ( c <= 0 || Ab.nnLen( tag ) < 4 )
                return false;
            tag = Ab.clone( reso.get() );
            c = ScCmdMif.select( tag, type, sak );
            if ( c <= 0 )
                return false;
            // Bytes after the cascade tag are appended and the next level is selected, e.g. 88 A B
            // C followed by D E F G yields A B C D E F G.
            if ( tag[0] == (byte)0x88 ) {   // UID: Cascade Tag
                uid = Ab.cat( uid, Ab.sub( tag,  1,  tag.length - 1));
            } else {
                SAK: {
                    this.sak = (byte) sak.get();
                    iso4Mode = false;
                    // Entering ISO mode restarts the block number at 0.
                    if ((this.sak & 0x20) != 0) {
                        iso4Mode = true;
                        blockNumber = 0;
                    }
                }

                cardType = (byte) type.get();
                uid = Ab.cat( uid, tag );
                done = true;
            }
        }
        // A failed getTag leaves tagValue at 0.
        if (ScCmdMif.getTag(reso) > 0) {
            tagValue = Ab.toIntLn(reso.get(), 0, 4);
        }
        TraceLog.debug(TAG, "UID:" + Ab.toHStr(uid));
        TraceLog.debug(TAG, "" + Int.toHStr(tagValue));
        TraceLog.debug(TAG, "" + Int.toHStr(this.sak));
        state = 1;
        return true;
    }

    /**
     * Takes the first four ATQB bytes as cardId and selects with them; state becomes 2 only after
     * select succeeds.
     */
    public boolean activateTypeB() {
        int c;
        DIoAb reso = new DIoAb();
        DIoInt type = new DIoInt();
        DIoInt sak = new DIoInt();
        state = 0;
        c = ScCmdMif.getAtqb( reso );
        if ( c <= 0 || Ab.nnLen(reso.get()) < 4 ) {
            return false;
        }       //  get ATQB
        cardId = Ab.sub( reso.get(), 0, 4 );
        c = ScCmdMif.select( cardId, type, sak );
        if ( c <= 0 ) {
            return false;
        }
        cardType = (byte)type.get();
        state = 2;
        return true;
    }

    /**
     * Returns null when no card is active or when any exchange fails. Without ISO mode, the bytes
     * go out as given and the reader's reply comes back unchanged.
     */
    public byte[] transceive( byte[] data ) {
        if( state == 0 ) {
            return null;
        }
        if( ! iso4Mode ) {
            DIoAb reso = new DIoAb();
            TraceLog.debug(TAG + "[Request]", Ab.toHStr(data));
            int c = ScCmdMif.cmd( data, reso );
            if( c <= 0 ) {
                return null;
            }
            TraceLog.debug(TAG + "[Response]", Ab.toHStr(reso.get()));
            return reso.get();
        } else {
            DIoAb transRespData = new DIoAb();
            // transmitChained leaves the last reply in transRespData; that reply is the first
            // block to unwrap.
            boolean result = transmitChained( data, transRespData );
            if( result ) {
                return processChainedResponse(transRespData.get());
            }
            return null;
        }
    }

    /**
     * Walks response blocks until one arrives without the chaining bit, collecting I-block
     * payloads in order. Returns null on an unexpected block, on a failed exchange, or when no
     * payload was accepted.
     */
    private byte[] processChainedResponse( byte[] scResData ) {
        byte[] resp = null;
        while( scResData.length > 0 ) {
            int packetBlockNum = scResData[ 0 ] & 0x01;
            // Mask 0xE2 keeps the block-type bits and bit 1; a value of 0x02 means an I-block, and
            // anything else is treated as an S-block.
            switch (scResData[0] & 0xE2) {  //  11100010
                case 0x02:
                    int hLen = ((scResData[0] & 0x08) == 0x08) ? 2 : 1;
                    // The payload excludes the header, the CID byte when present and two trailing
                    // bytes, e.g. a 10-byte block without CID yields 7 bytes starting at index 1.
                    int cLen = scResData.length - ((scResData[0] & 0x08) == 0x08 ? 4 : 3);
                    // A block whose number differs from blockNumber is a repeat, and its payload
                    // is dropped.
                    if (packetBlockNum == blockNumber) {
                        resp = Ab.cat(resp,
                                Ab.sub(scResData, hLen, cLen));
                        blockNumber = blockNumber ^ 1;
                    }
                    break;
                default:
                    if ((scResData[0] & ~0x38) != (byte) 0xC2) {   //  an S(WTX) request is answered; any other block ends the exchange
                        return null;
                    }
                    // The reply echoes the S-block, minus its two trailing bytes, with the top two
                    // bits of its parameter byte cleared; the card's next block then re-enters the
                    // loop.
                    scResData[ (scResData[0] & 0x08) == 0x08 ? 2 : 1 ] &= 0x3F;
                    DIoAb wData = new DIoAb();
                    if( ScCmdMif.cmd( Ab.sub( scResData, 0, scResData.length - 2 ), wData ) <= 0 ) {
                        return null;
                    }
                    scResData = wData.get();
                    continue;
            }
            if ((scResData[0] & 0x10) != 0x10) {
                break;
            }
            DIoAb sData = new DIoAb();
            // Builds an acknowledgement by keeping bits 0x0E and adding 0xA2 plus the
            // already-toggled blockNumber, e.g. a received 0x12 with blockNumber now 1 gives 0xA3.
            scResData[ 0 ] &= 0x0E;
            scResData[ 0 ] |= 0xA2 | blockNumber;
            int pLen = 1;
            if( (scResData[ 0 ] & 0x08) == 0x08 ) {
                pLen++;
            }
            byte[] dx = Ab.sub( scResData, 0, pLen );
            TraceLog.debug(TAG + "[RxRequest]", Ab.toHStr(dx));
            int c = ScCmdMif.cmd( dx, sData );
            if( c <= 0 ) {
                return null;
            }
            TraceLog.debug(TAG + "[RxResponse]", Ab.toHStr(sData.get()));
            scResData = sData.get();
        }
        return resp;
    }

    /**
     * Splits scData into chunks that fit the frame and sends each as an I-block, with the chaining
     * bit set on all but the last. Returns true once the last chunk's reply is in scResData. Any
     * other ending, including empty input, sends ping and returns false.
     */
    private boolean transmitChained( byte[] scData, DIoAb scResData ) {
        int dlen;
        byte[] h;
        int rem;
        byte[] rda;
        int pLen = cidEnabled? 4: 3;
        while( scData.length > 0 ) {
            h = new byte[1];
            h[0] = (byte)0x02;
            h[0] |= blockNumber;

            // For example, with a frame entry of 32 and no CID, 50 bytes go out as 29 bytes under
            // header 0x12 and then, after an acknowledgement, 21 bytes under header 0x03.
            if( scData.length > FRAME_SIZES[frameIndex ] - pLen ) {
                dlen = FRAME_SIZES[frameIndex ] - pLen;
                h[0] |= 0x10;
            } else {
                dlen = scData.length;
            }
            if( cidEnabled ) {
                h[0] |= 0x08;
                h = Ab.cat( h, new byte[]{ 0x00 } );
            }
            byte[] dx = Ab.cat( h, Ab.sub( scData, 0, dlen ) );
            TraceLog.debug(TAG + "[TxRequest]", Ab.toHStr(dx));
            int c = ScCmdMif.cmd( dx, scResData );
            if( c <= 0 ) {
                return false;
            }
            TraceLog.debug(TAG + "[TxResponse]", Ab.toHStr(scResData.get()));
            if( dlen == scData.length ) {   //  last chain
                return true;
            }
            rda = scResData.get();
            // S-blocks matching 0xC2 once bits 0x38 are cleared are echoed the same way
            // processChainedResponse echoes them, until another block arrives.
            while( (rda[0] & ~0x38) == (byte) 0xC2 ) {
                rda[ (rda[0] & 0x08) == 0x08 ? 2 : 1 ] &= 0x3F;
                c = ScCmdMif.cmd( Ab.sub( rda, 0, rda.length - 2 ), scResData );
                if( c <= 0 ) {
                    return false;
                }
                rda = scResData.get();
            }
            // Clearing bits 0x19 drops the block number, the CID flag and bit 0x10, so 0xA2, 0xA3,
            // 0xAA and 0xB3 all pass; any other header stops sending.
            rem = rda[0] & ~0x19;//11100110
            if( rem != (byte) 0xA2 ) { //  -94
                break;
            }
            // Only a reply carrying the current block number advances the data; otherwise the same
            // chunk is sent again under the same header.
            if( (rda[0] & 0x01) == blockNumber ) {
                this.blockNumber ^= 1;
                scData = Ab.sub( scData, dlen, scData.length - dlen );
            }
        }
        ping();
        return false;
    }

    //  Type A
    public int getTagValue() {
        return tagValue;
    }

    public byte getSak() {
        return sak;
    }

    public byte[] getUid() {
        return uid;
    }

    // Type B
    public byte[] getCardId() {
        return cardId;
    }
    public boolean isIso4Mode() {
        return iso4Mode;
    }
}
