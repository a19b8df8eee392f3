/*
 * Classifies a contactless card into a CardType by testing bits of the reader's SAK byte and, on
 * some branches, probing further with a RATS request, historical bytes, a version query or a raw
 * command. detectType stores the chosen type, and on some paths a version response, in fields that
 * createReader later reads to pick a controller, so detectType must run first. Depending on the
 * stored type, createReader returns an NtagReader, a MifCardController, a DesAuthSession, a
 * freshly connected ContactlessCard, or null.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;

public class CardTypeDetector
{
    private final static String TAG = CardTypeDetector.class.getSimpleName();
    
    public enum CardType
    {
        TYPE_UNKNOWN,
        TYPE_CLASSIC_MINI,
        TYPE_CLASSIC_1K,
        TYPE_CLASSIC_2K,
        TYPE_CLASSIC_4K,
        TYPE_UL_ULC,
        TYPE_UL,
        TYPE_ULC,
        TYPE_UL_EV1,
        TYPE_MX_MC1K,
        TYPE_MX_MC4K,
        TYPE_TAPNPLAY,

        TYPE_PLUSX_SL0,
        TYPE_PLUSX_SL3,
        TYPE_PLUSX2K_SL1,
        TYPE_PLUSX4K_SL1,
        TYPE_PLUSX2K_SL2,
        TYPE_PLUSX4K_SL2,
        TYPE_PLUSS_SL0,
        TYPE_PLUSS_SL3,
        TYPE_PLUSS2K_SL1,
        TYPE_PLUSS4K_SL1,

        TYPE_DESFIRE,
        TYPE_NTAG21x
    }


    /**
     * Card connection supplied by the caller and shared with the controllers createReader builds,
     * except in its final branch, which disconnects it.
     */
    private ContactlessCard reader;
    /**
     * Result of the last detectType call; while it is still null, every comparison in createReader
     * fails and the final branch runs.
     */
    private CardType type;

    /**
     * Version response captured by the DESFire or Ultralight path of detectType and rechecked by
     * createReader for NTAG; detectType does not clear it, so it can keep a value from an earlier
     * call.
     */
    private byte[] version;
  
    
    public CardTypeDetector(ContactlessCard reader) {
		super();
		this.reader = reader;
	}

	public CardType detectType()
    {
        byte sak = reader.getSak();

        // Reset first, so every path that returns without assigning leaves type as TYPE_UNKNOWN.
        type = CardType.TYPE_UNKNOWN;
      
        // A set 0x02 bit rejects the card before any other test.
        if ((sak & 0x02) == 0x02)
        {
            return CardType.TYPE_UNKNOWN;
        }
        // Branch order matters: bit 0x08 is tested before 0x10, 0x20 and 0x01, so a SAK with 0x08
        // set never reaches the later branches. Example: SAK 0x18 enters here and passes the 0x10
        // test; with neither 0x01 nor 0x20 set, it sends RATS.
        if ((sak & 0x08) == 0x08) 
        {
            if ((sak & 0x10) == 0x10)
            {
                if ((sak & 0x01) == 0x01)
                {
                    type = CardType.TYPE_CLASSIC_2K;
                    return CardType.TYPE_CLASSIC_2K;
                }
               
                if ((sak & 0x20) == 0x20)
                {
                    type = CardType.TYPE_MX_MC4K;
                    return CardType.TYPE_MX_MC4K;
                }
                byte[] rats = reader.sendRats((byte)0x05, (byte)0x00);
                // The first response byte must equal the response length minus two; for example, a
                // 7-byte response passes only if its first byte is 5. A null or mismatched
                // response falls through to TYPE_CLASSIC_4K.
                if (rats != null && rats.length > 0 && rats[0] == (rats.length - 2)) 
                {
                    if (Ab.isEqual(rats,new byte[] {}))
                    {
                        type = CardType.TYPE_PLUSS4K_SL1;
                        return CardType.TYPE_PLUSS4K_SL1;
                    }
                    if (Ab.isEqual(rats,new byte[] {}))
                    {
                        type = CardType.TYPE_PLUSX4K_SL1;
                        return CardType.TYPE_PLUSX4K_SL1;
                    }
                    return CardType.TYPE_UNKNOWN;
                } 
                type = CardType.TYPE_CLASSIC_4K;
                return CardType.TYPE_CLASSIC_4K;
            } 			
            else if ((sak & 0x01) == 0x01)
            {
                type = CardType.TYPE_CLASSIC_MINI;
                return CardType.TYPE_CLASSIC_MINI;
            } 			
            else if ((sak & 0x20) == 0x20)
            {
                type = CardType.TYPE_MX_MC1K;
                return CardType.TYPE_MX_MC1K;
            } 
            else
            {
                // The RATS return value is ignored on this path; only the historical bytes read
                // next decide the type.
                reader.sendRats((byte)0x05, (byte)0x00);
                byte[] ats = reader.getHistoricalBytes();
                // Null historical bytes, or a first byte whose low nibble is zero, give
                // TYPE_CLASSIC_1K; for example, 0x70 has low nibble 0. An empty non-null array
                // goes to the else branch instead.
                if (ats == null || (ats.length > 0 && (ats[0] & 0x0F) == 0))
                {
                    type = CardType.TYPE_CLASSIC_1K;
                    return CardType.TYPE_CLASSIC_1K;
                    
                }
                else
                {
                    if (Ab.isEqual(ats,new byte[] {}))
                    {
                        type = CardType.TYPE_PLUSS2K_SL1;
                        return CardType.TYPE_PLUSS2K_SL1;
                    }
                    if (Ab.isEqual(ats,new byte[] {}))
                    {
                        type = CardType.TYPE_PLUSX2K_SL1;
                        return CardType.TYPE_PLUSX2K_SL1;
                    } 
                    return CardType.TYPE_UNKNOWN;
                }
                
            }
        } 
        else if ((sak & 0x10) == 0x10)
        {

            // With 0x08 clear and 0x10 set, bit 0x01 separates the variants: SAK 0x11 gives
            // TYPE_PLUSX4K_SL2, and 0x10 gives TYPE_PLUSX2K_SL2.
            if ((sak & 0x01) == 0x01)
            {
                type = CardType.TYPE_PLUSX4K_SL2;
                return CardType.TYPE_PLUSX4K_SL2;
            }
          
            type = CardType.TYPE_PLUSX2K_SL2;
            return CardType.TYPE_PLUSX2K_SL2;
            
        }
        else if ((sak & 0x20) == 0x20)
        {
            reader.sendRats((byte)0x05, (byte)0x00);
            byte[] ats = reader.getHistoricalBytes();
            // A non-empty historical-byte array whose first byte has a nonzero low nibble is
            // matched against fixed byte patterns; anything else, including null, goes to the
            // DESFire probe.
            if (ats != null && ats.length > 0 && (ats[0] & 0x0F) != 0)
            {                
                // Indexes up to 6 are read below, so the length test of at least 7 guards those
                // comparisons.
                if (ats.length >= 7 && ats[0] == (byte)(0xC1) && ats[1] == (byte)(0x05))
                {//SL3 test 
                    if (ats[4] == 0x00 && ats[5] == (byte)(0x35) && ats[6] == (byte)(0xC7))
                    {//SL3 test 
                        // A pattern match alone is not enough: the type is set only if ping
                        // succeeds; otherwise the method ends with TYPE_UNKNOWN.
                        if (reader.ping())
                        {
                            type = CardType.TYPE_PLUSS_SL3;
                            return CardType.TYPE_PLUSS_SL3;
                        }                    
                    }
                    else if (ats[4] == 0x01 && ats[5] == (byte)(0xBC) && ats[6] == (byte)(0xD5))
                    {
                        if (reader.ping())
                        {
                            type = CardType.TYPE_PLUSX_SL3;
                            return CardType.TYPE_PLUSX_SL3;
                        }
                    }
                }
            } 
            else
            {
            	// A non-null response here marks DESFire and is kept in version; otherwise the
            	// reader's tag value serves as a second test.
            	version = new DesAuthSession(reader,1)
                                    .transceive(new byte[] {});
                if (version != null)
                {
                   type = CardType.TYPE_DESFIRE;
                   return CardType.TYPE_DESFIRE;
                }
                else if(reader.getTagValue()==0x344)
                {
                    type = CardType.TYPE_DESFIRE;
                    return CardType.TYPE_DESFIRE;
                }
               
            }
        } 
        else if ((sak & 0x01) == 0x01) 
        {
            // Reached only when bits 0x02, 0x08, 0x10 and 0x20 are all clear and 0x01 is set.
            type = CardType.TYPE_TAPNPLAY;
            return CardType.TYPE_TAPNPLAY;
        }
        else 
        { 
            // With bits 0x01, 0x02, 0x08, 0x10 and 0x20 all clear, the static version query
            // decides the type, and a null response means TYPE_UL.
            version = UltralightCard.getVersion();
           
            if(version==null){
                type = CardType.TYPE_UL;
                return CardType.TYPE_UL;
            }

            TraceLog.debug(TAG,"MIFARE VERSION:" + Ab.toHStr(version));
            
            // Responses shorter than 8 bytes skip both checks and go straight to the reset and
            // raw-command test. NTAG is tested before EV1, so a response matching both counts as
            // NTAG.
            if (version.length >= 8) {
                if(NtagReader.isNtagVersion(version))
                {
                    type = CardType.TYPE_NTAG21x;
                    return CardType.TYPE_NTAG21x;
                }
                else if (UltralightCard.isEv1Version(version))
                {
                    type = CardType.TYPE_UL_EV1;
                    return CardType.TYPE_UL_EV1;
                }
            }

            // The channel is reopened and the card reactivated before the raw command; a non-null
            // reply gives TYPE_ULC, and no reply ends with TYPE_UNKNOWN.
            resetMifare();

            if (readRawResponse() != null) {
                type = CardType.TYPE_ULC;
                return CardType.TYPE_ULC;
            }
           
        }
        return CardType.TYPE_UNKNOWN;
    }

    /**
     * Closes and reopens ScCmdMif with a parameter block whose last two bytes carry the timeout
     * low byte first, then reactivates the card as Type A.
     */
    private void resetMifare() {
    	
    	int timeout = 1000;
    	
        TraceLog.debug(TAG,"MIFARE RESET");
        ScCmdMif.close();
       
        // Example: a timeout of 1000 gives 1000%256 = 232 and 1000/256 = 3, so the block ends with
        // 232, 3.
        ScCmdMif.open(new byte[]{3,65,(byte)(timeout%256),(byte)(timeout/256)});
        reader.activateTypeA();
       
    }

  
    /**
     * Returns the bytes written into io when cmd reports a positive count, and null for zero or
     * negative results.
     */
    private byte[] readRawResponse()
    {
    	DIoAb io = new DIoAb();

        if(ScCmdMif.cmd(new byte[]{},io)>0)
            return io.get();

        return null;
    }
  
    /**
     * Builds a controller for the type stored by the last detectType call.
     */
    public Object createReader()
    {
    	
           if(type==CardType.TYPE_NTAG21x)
           {
               NtagReader ntagReader = new NtagReader(reader);
               // Returns null unless the stored version still passes isNtagVersion.
               if(NtagReader.isNtagVersion(version))
               {
                  return ntagReader;
               }
               return null;
           }
           else if(type==CardType.TYPE_CLASSIC_MINI||type==CardType.TYPE_CLASSIC_1K||type==CardType.TYPE_CLASSIC_2K||type==CardType.TYPE_CLASSIC_4K
                  ||type==CardType.TYPE_PLUSS2K_SL1||type==CardType.TYPE_PLUSS4K_SL1||type==CardType.TYPE_PLUSS_SL0
                   ||type==CardType.TYPE_PLUSS_SL3) {
        	   return new MifCardController(reader);
           }
           else if(type==CardType.TYPE_DESFIRE)
           {
               return new DesAuthSession(reader,1);
           }
           
           else
           {
               // Every type not handled above, such as TYPE_UL, TYPE_ULC, TYPE_UL_EV1, the PLUSX
               // types and TYPE_UNKNOWN, disconnects the current reader and returns a new
               // ContactlessCard(0) only if its connect succeeds, otherwise null.
               reader.disconnect();

               ContactlessCard pcdReader = new ContactlessCard(0);

               if(pcdReader.connect(null))
                   return pcdReader;
               else
                   return null;
           }
    		  

    }
  

   

}
