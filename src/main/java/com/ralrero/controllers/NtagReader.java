/*
 * Reads tag memory through static ScCmdMif commands, locates the NDEF TLV in a page range and
 * parses its records into Android NdefRecord objects. readNdef fills tagSize, ndefState, readOnly
 * and ndefRecords, which the getters return, so it must be called before them. Until then, those
 * fields keep their initial values and getRecordHex returns null.
 */
package com.ralrero.controllers;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;

import java.util.ArrayList;

public class NtagReader
{
    private final static String TAG = NtagReader.class.getSimpleName();
 
    public enum NtagType
    { 
        NTAG_TYPE_UNKNOWN,NTAG_TYPE_213,NTAG_TYPE_215,NTAG_TYPE_216
    }

    
    private ContactlessCard reader;
    private NtagType type = NtagType.NTAG_TYPE_UNKNOWN;
    /**
     * Copied from byte 2 of block 3 by readNdef; 0 until then.
     */
    private byte tagSize = 0;
    /**
     * Stays 0 unless readNdef finds an NDEF TLV and sets 1, 2 or 3 from the lock byte and NDEF
     * length.
     */
    private byte ndefState = 0;
    private boolean readOnly = false;
    /**
     * Null until parseNdefRecords runs; getRecordHex treats null as having no records.
     */
    private ArrayList<NdefRecord> ndefRecords;
   
   
    public NtagReader() {
    	reader = new ContactlessCard();
	}

    public NtagReader(ContactlessCard reader) {
        this.reader = reader;
    }

    /**
     * Sends a one-byte command and returns the reply bytes, or null when cmd returns zero or less.
     */
    public static byte[] readVersion()
    {
        DIoAb io = new DIoAb();

        if(ScCmdMif.cmd(new byte[]{0x60},io)>0)
            return io.get();

        return null;
    }

    /**
     * Accepts a response of at least 8 bytes whose bytes 2 and 3 are 0x04 and 0x02 and whose byte
     * 6 is 0x0F, 0x0E or 0x13; for example, byte 6 equal to 0x11 gives false.
     */
    public static boolean isNtagVersion(byte[] versionResponse)
    {
    	NtagReader.readVersion();

        if(versionResponse.length>=8)
        {
            if(versionResponse[2] == 0x04 && versionResponse[3] == 0x02)
            {
                switch(versionResponse[6])
                {
                	case 0x0F:
                    case 0x0E:
                    case 0x13:
                        return true;

                    default:
                        return false;
                }
            }
        }

        return false;
    }
 
    protected void readNdef()
    {
        byte[] b = readBlock( 3); //read CC bits + state;

        if(b!=null && b.length>=4)
        {
            byte nfsStart = 4;
            // Byte 2 of block 3 serves both as the last page of the range read and as tagSize,
            // while byte 3 feeds the state and read-only checks.
            byte nfsStop = b[2];
            tagSize = b[2];

            //return a byte array or null.
            byte[] fastRead = fastRead(nfsStart,nfsStop);


            if(fastRead!=null)
            {

            	int i = 0;

                while(i<fastRead.length)
                {
                    if(fastRead[i]==0x03) // detected NDEF TLV
                    {
                        if(i+1>=fastRead.length)
                            break;

                        int ndefLength;
                        // A length byte below 0xFF is the length itself, while 0xFF means the next
                        // two bytes hold it high byte first; for example, 03 FF 01 02 gives
                        // 1*256+2 = 258. If the needed bytes lie past the end, the search stops.
                        if((fastRead[i+1] & 0xFF)<0xFF)
                            ndefLength = fastRead[i+1] & 0xFF;
                        else if(i+3<fastRead.length)
                            ndefLength = ((fastRead[i+2] & 0xFF)*256) + (fastRead[i+3] & 0xFF);
                        else
                            break;

                        // Only these three combinations set ndefState; a lock byte such as 0x05
                        // leaves it unchanged, while readOnly below depends only on the low
                        // nibble.
                        if(b[3]==0 && ndefLength==0)
                            ndefState = 0x01;
                        else if(b[3]==0 && ndefLength!=0)
                            ndefState = 0x02;
                        else if(b[3]==0x0F && ndefLength!=0)
                            ndefState = 0x03;

                        readOnly = (b[3]&0x0F)==0x0F;
                        break;
                    }
                    else
                        i++;

                }

                // Parsing starts at index 0 of the whole buffer whether or not an NDEF TLV was
                // found, so a buffer whose first byte is not 0x03, 0x00 or 0xFD yields an empty
                // list.
                parseNdefRecords(fastRead);
            }

        }
    }

    protected void parseNdefRecords(byte[] ndefData)
    {
        // Replaced on each call, so records from an earlier read are discarded.
        ndefRecords = new ArrayList<>();

        int i = 0;
        try{
            // walk the TLV blocks until one that is not NDEF, NULL or proprietary
            while(i<ndefData.length && (ndefData[i] == 0x03 || ndefData[i] == 0x00 || ndefData[i] == (byte) 0xFD))
            {
                int ndefTlvLength = 0;

                if(ndefData[i] == 0x00) // NULL TLV: a single byte, no length field
                {
                    i++;
                    continue;
                }

                if(i + 1 >= ndefData.length)
                    break;

                if((ndefData[i+1] & 0xFF)<0xFF)
                    ndefTlvLength = ndefData[i + 1] & 0xFF;
                else if(i + 3 < ndefData.length)
                    ndefTlvLength = ((ndefData[i + 2] & 0xFF)*256) + (ndefData[i + 3] & 0xFF);
                else
                    break;

                int valueStart = (ndefTlvLength<0xFF)? i+2:i+4; //skip the tag and length bytes of the TLV

                // A value that runs past the buffer ends the walk, so a truncated final TLV is
                // dropped while records already added are kept.
                if((valueStart+ndefTlvLength)>ndefData.length)
                    break;

                // Only non-empty NDEF TLVs are parsed; proprietary TLVs are skipped by their
                // length.
                if(ndefData[i] == 0x03 && ndefTlvLength>0)
                {
                    byte[] h = Ab.sub(ndefData,valueStart,ndefTlvLength);
                    NdefMessage msg = new NdefMessage(h);
                    NdefRecord[] ndefMsgRecords = msg.getRecords();
                    for (NdefRecord r : ndefMsgRecords)
                        ndefRecords.add(r);
                 }
                i = valueStart + ndefTlvLength;
            }
        } catch (FormatException e)
        {
            // A malformed NDEF message stops parsing; records added before it stay in the list.
            e.printStackTrace();
        }
    }

    public byte[] readBlock(int blk)
    {
        DIoAb io = new DIoAb();

        // The block number is truncated to one byte, so values above 255 wrap; returns null when
        // cmd returns zero or less.
        if(ScCmdMif.cmd(new byte[]{0x30,(byte)blk},io)>0)
            return io.get();

        return null;
    }

    public byte[] fastRead(int start , int end)
    {
        DIoAb io = new DIoAb();

        // Both page numbers are truncated to one byte before sending.
        if( ScCmdMif.cmd(new byte[]{0x3A,(byte)start,(byte)end},io)>0)
            return io.get();

        return null;
    }

    public byte getTagSize(){
        return tagSize;
    }

    public byte getNdefState(){
        return ndefState;
    }

    public boolean isReadOnly(){
        return readOnly;
    }

    public String getRecordHex(int index){
        // Returns null for an index past the list or before any records exist; otherwise it wraps
        // the single record in its own NdefMessage and converts the encoded bytes to a hex string.
        return ndefRecords!=null && ndefRecords.size()>index?Ab.toHStr(new NdefMessage(ndefRecords.get(index)).toByteArray()):null;
    }
    
}
