/*
 * Runs kernel setup exchanges for CA keys and AIDs through KnlCmd.knlSetup, on contact or
 * contactless (CT/CL in logs) according to isCtls. Each operation builds a DataTlv request object
 * and passes it to executeKnlSetup. That method sends the object's constructed flag, tag and
 * value, and on success writes the reply back into the same object, so callers read typed results
 * from it. The bulk readers probe fixed index ranges, 0 to 49 for keys and 0 to 17 for AIDs, and
 * keep only indices that return a non-empty reply. The remaining helpers pull single values out of
 * TLV byte data.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Tlv;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.KnlCmd;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class KnlSetupManager {
	
	//----------
	
	private static final String logTag = KnlSetupManager.class.getSimpleName(); 
	
	//----------
	
	private static KnlSetupManager instance = null;
	
	private KnlSetupManager() {
		init();
	}
	
	/**
	 * Created on the first call and shared by all later callers.
	 */
	public static final KnlSetupManager getInstance() {
		if (null == instance) {
			instance = new KnlSetupManager();
		}
		return instance;
	}
	
	private void init() {
		
	}
	
	//----------
	
	public int readAllKeyInfos(boolean pIsCtls, List<KeyIndexResponse> pList) {
		final String iFuncName = "knlSetup_readAllKeyIndices";
		
		int iRet = 0;
		
		List<KeyIndexResponse> tempList = new ArrayList<KeyIndexResponse>();
		
		// Each index gets its own request object. Empty replies (0) are skipped, and failures are
		// reset to 0, so one bad index only drops that entry instead of ending the scan.
		for (int idx = 0; idx < 50; ++idx) {
			KeyIndexResponse dataKnlSetup_readKeyInfo = new KeyIndexResponse(pIsCtls, idx);
			
			iRet = executeKnlSetup(dataKnlSetup_readKeyInfo);
			
			if (0 == iRet) {
				TraceLog.debug(logTag, "%s: [%s] iRet %d, skip adding index %d object to list",
						iFuncName, pIsCtls ? "CL" : "CT",
						iRet, idx);
			} else {
				TraceLog.debug(logTag, "%s: [%s] aid index %d, iRet %d",
						iFuncName, pIsCtls ? "CL" : "CT",
						idx, iRet);
				
				if (iRet < 0) {
					iRet = 0;
				} else {
					if (null == dataKnlSetup_readKeyInfo.getKeyData()) {
						TraceLog.debug(logTag, "%s: [%s] dataKnlSetup_readKeyInfo.getKeyInfoDataObject() == null at index %d",
								iFuncName, pIsCtls ? "CL" : "CT",
								idx);
					} else {
						String strResponse = dataKnlSetup_readKeyInfo.getKeyData().describe();
						TraceLog.debug(logTag, "%s: [%s] index %d\n%s",
								iFuncName, pIsCtls ? "CL" : "CT",
								idx, strResponse);
					}
					
					tempList.add(dataKnlSetup_readKeyInfo);
				}
			}
		}
		
		// iRet is 0 or a positive length here, so the found entries are appended to pList and
		// their count is returned. pList is appended to, not cleared.
		if (iRet >= 0) {
			iRet = tempList.size();
			
			for (int idx = 0; idx < iRet; ++idx) {
				pList.add(tempList.get(idx));
			}
		}
		
		return iRet;
	}
	
	/**
	 * Returns -1 for null input, otherwise executeKnlSetup's code: -1 for failure, 0 for an empty
	 * reply, or the reply length.
	 */
	public int readKeyIndex(DataTlv pDataKnlSetup) {
		final String iFuncName = "knlSetup_readKeyIndex";
		
		int iRet = -1;
		
		if (null == pDataKnlSetup) {
			TraceLog.debug(logTag, "%s: aDataKnlSetupBase == null", iFuncName);
			
			return iRet;
		}
		
		iRet = executeKnlSetup(pDataKnlSetup);
		
		return iRet;
	}
	
	public KeyIndexResponse readKeyInfo(boolean isCtls, int pKeyIdx) {
		final String iFuncName = "knlSetup_readKeyIndex";
		
		if (pKeyIdx < 0) {
			TraceLog.debug(logTag, "%s: [%s] aKeyIdx %d < 0",
					iFuncName, isCtls ? "CL" : "CT",
					pKeyIdx);
			
			return null;
		}
		
		KeyIndexResponse dataKnlSetup_readKeyInfo = new KeyIndexResponse(isCtls, pKeyIdx);
		
		int iRet = executeKnlSetup(dataKnlSetup_readKeyInfo);
		
		// Both failure (-1) and an empty reply (0) yield null, so a non-null result always carries
		// reply data.
		if (iRet <= 0) {
			dataKnlSetup_readKeyInfo = null;
		}
		
		if (null != dataKnlSetup_readKeyInfo) {
			DataCAKeyIdentifier dataKeyInfo = dataKnlSetup_readKeyInfo.getKeyData();
			
			if (null == dataKeyInfo) {
				TraceLog.debug(logTag, "%s: [%s] dataKeyInfo == null at aAIDIdx %d",
						iFuncName, isCtls ? "CL" : "CT",
						pKeyIdx);
			} else {
				String strResponse = dataKeyInfo.describe();
				TraceLog.debug(logTag, "%s: [%s] aKeyIdx %d\n%s",
						iFuncName, isCtls ? "CL" : "CT",
						pKeyIdx, strResponse);
			}
		}
		
		return dataKnlSetup_readKeyInfo;
	}
	
	public int loadKeys(boolean isCtls, DataProvider pDataKeyRoomBase) {
		final String iFuncName = "knlSetup_keyLoading";
		
		int iRet = -1;
		
		if (null == pDataKeyRoomBase) 
		{
			TraceLog.debug(logTag, "%s: [%s] aDataKeyRoomBase == null",
					iFuncName, isCtls ? "CL" : "CT");
			
			return iRet;
		}
		
		// Wraps the key source in a nested request. The return is executeKnlSetup's code
		// unchanged.
		DataNestedValue dataKnlDataKnlSetup = new DataNestedValue(isCtls, pDataKeyRoomBase);
		iRet = executeKnlSetup(dataKnlDataKnlSetup);
	
		return iRet;
	}
	
	public Hashtable<String, AidIdxSetupResponse> readAllAIDIndices(boolean isCtls) {
		final String iFuncName = "knlSetup_readAllAIDIndices";
		
		Hashtable<String, AidIdxSetupResponse> hashRet = new Hashtable<String, AidIdxSetupResponse>();
		
		for (int idx = 0; idx < 18; ++idx) {
			AidIdxSetupResponse dataKnlSetup_readAIDIdx = new AidIdxSetupResponse(isCtls, idx);
			
			int iRet = executeKnlSetup(dataKnlSetup_readAIDIdx);
			
			if (0 == iRet) {
				TraceLog.debug(logTag, "%s: [%s] iRet %d, skip adding index %d object to list",
						iFuncName, isCtls ? "CL" : "CT",
						iRet, idx);
			} else {
				TraceLog.debug(logTag, "%s: [%s] aid index %d, iRet %d",
						iFuncName, isCtls ? "CL" : "CT",
						idx, iRet);
				
				// Unlike the key scan, a negative result here is simply not stored.
				if (iRet >= 0) {
					if (null == dataKnlSetup_readAIDIdx.getAidConfig()) {
						TraceLog.debug(logTag, "%s: [%s] dataKnlSetup_readAIDIdx.getReadAIDIdxResponse() == null at index %d",
								iFuncName, isCtls ? "CL" : "CT",
								idx);
					} else {
						String strResponse = dataKnlSetup_readAIDIdx.getAidConfig().describe();
						TraceLog.debug(logTag, "%s: [%s] index %d\n%s",
								iFuncName, isCtls ? "CL" : "CT",
								idx, strResponse);
					}
					
					// The key is the index as two uppercase hex digits, so index 10 is stored
					// under "0A".
					hashRet.put(String.format("%02X", idx), dataKnlSetup_readAIDIdx);
				}
			}
		}
		
		return hashRet;
	}
	
	public AidIdxSetupResponse readAIDIndex(boolean isCtls, int pAIDIdx) {
		final String iFuncName = "knlSetup_readAIDIndex";
		
		if (pAIDIdx < 0) {
			TraceLog.debug(logTag, "%s: aAIDIdx %d < 0",
					iFuncName,
					pAIDIdx);
			
			return null;
		}
		
		AidIdxSetupResponse dataKnlSetup_readAIDIdx = new AidIdxSetupResponse(isCtls, pAIDIdx);
		
		int iRet = executeKnlSetup(dataKnlSetup_readAIDIdx);
		
		if (iRet <= 0) {
			dataKnlSetup_readAIDIdx = null;
		}
		
		if (null != dataKnlSetup_readAIDIdx) {
			if (null == dataKnlSetup_readAIDIdx.getAidConfig()) {
				TraceLog.debug(logTag, "%s: dataKnlSetup_readAIDIdx.getReadAIDIdxResponse() == null at aAIDIdx %d",
						iFuncName,
						pAIDIdx);
			} else {
				String strResponse = dataKnlSetup_readAIDIdx.getAidConfig().describe();
				TraceLog.debug(logTag, "%s: aAIDIdx %d\n%s",
						iFuncName,
						pAIDIdx, strResponse);
			}
		}
		
		return dataKnlSetup_readAIDIdx;
	}
	
	public boolean clearAID(boolean isCtls) {
		final String iFuncName = "knlSetup_clearAID";
		
		boolean boolRet = true;

		DataEmptyValue dataKnlSetup_clearAID = new DataEmptyValue(isCtls);
		
		int iRet = executeKnlSetup(dataKnlSetup_clearAID);
		
		// Only a negative result means failure; an empty reply (0) still counts as success.
		if (iRet < 0) {
			TraceLog.debug(logTag, "%s: iRet %d < 0", iFuncName, iRet);
			
			boolRet = false;
		}
		
		return boolRet;
	}
	
	public boolean deleteAID(boolean isCtls, byte[] aAID) {
		final String iFuncName = "knlSetup_deleteAID";
		
		boolean boolRet = true;
		
		DataBinaryValue dataKnlSetup_deleteAID = new DataBinaryValue(isCtls, aAID);
		
		int iRet = executeKnlSetup(dataKnlSetup_deleteAID);
		
		if (iRet < 0) {
			TraceLog.debug(logTag, "%s: iRet %d < 0", iFuncName, iRet);
			
			boolRet = false;
		}
		
		return boolRet;
	}
	
	public boolean addAID(boolean isCtls, byte[] aAID) {
		final String iFuncName = "knlSetup_addAID";
		
		boolean boolRet = true;
		
		DataPlainValue dataKnlSetup_addAID = new DataPlainValue(isCtls, aAID);
		
		int iRet = executeKnlSetup(dataKnlSetup_addAID);
		
		if (iRet < 0) {
			TraceLog.debug(logTag, "%s: iRet %d < 0", iFuncName, iRet);
			
			boolRet = false;
		}
		
		return boolRet;
	}
	
	/**
	 * pKnlSetup must not be null. Its tag, constructed flag and length are read before the call,
	 * and getLength serves as the minimum acceptable reply size. Returns -1 when KnlCmd reports
	 * non-zero or the reply is too short, and 0 for an empty reply. Otherwise it stores the reply
	 * with setValue and returns the reply length.
	 */
	public int executeKnlSetup(DataTlv pKnlSetup) {
		final String iFuncName = "knlSetup";
		
		int iRet = -1;
		
		final boolean iTlvConstructed = pKnlSetup.isConstructed();
		final int iTlvDataField = pKnlSetup.getTag();
		final int iSOutMinimumLength = pKnlSetup.getLength();
		
		DIoAb abData = new DIoAb();
		int iResult = KnlCmd.knlSetup(iTlvConstructed, iTlvDataField, pKnlSetup.getValue(), abData);
		
		if (0 != iResult)
		{
			return iRet;
		}
		
		byte abSOut[] = abData.get();
		
		if (0 == abSOut.length)
		{
			TraceLog.debug(logTag, "%s: abSOut.length == 0", iFuncName);
			
			iRet = 0;
		}
		else
		{
			// With a minimum of 8 and a 5-byte reply the result is -1, and the request object's
			// value is left as it was.
			if (abSOut.length < iSOutMinimumLength)
			{
				TraceLog.debug(logTag, "%s: abSOut.length %d < abSOutMinimumLength %d",
						iFuncName, abSOut.length, iSOutMinimumLength);
				
				iRet = -1;
			}
			else
			{
				iRet = abSOut.length;
				
				pKnlSetup.setValue(abSOut);
			}
		}
		
		return iRet;
	}
	
	/**
	 * Returns "Y" if any masked bit is set: data 0x05 with mask 0x04 gives "Y", with mask 0x02
	 * gives "N".
	 */
	public String bitMatch(byte data, byte aBitMask) {
		String strRet = "N";
		
		boolean boolMatch = (data & aBitMask) != 0;
		strRet = boolMatch ? "Y" : "N";
		
		return strRet;
	}
	
	/**
	 * Seeks aTag from the start of abData and reads its length. The value is returned as hex only
	 * when that length is at least aOutLength, otherwise null. A longer value is returned whole,
	 * not cut to aOutLength.
	 */
	public String getTlvHexValue(int aTag, int aOutLength, byte abData[]) {
		String strRet = null;
		
		int iOffset = Tlv.seekTagLv1(aTag, abData, 0/*aOffset*/, abData.length);
		int iLength = Tlv.len(abData, iOffset);
		
		if (iLength >= aOutLength) {
			int offsetValue = Tlv.varOSet(abData, iOffset);
			
			strRet = Ab.toHStr(abData, offsetValue, iLength);
		}
		
		return strRet;
	}

	/**
	 * Same lookup and length rule as getTlvHexValue, but returns the value bytes through Ab.sub.
	 */
	public byte[] getTlvBytes(int aTag, int aOutLength, byte abData[]) {
		byte[] abRet = null;
		
		int iOffset = Tlv.seekTagLv1(aTag, abData, 0/*aOffset*/, abData.length);
		int iLength = Tlv.len(abData, iOffset);
		
		if (iLength >= aOutLength) {
			int offsetValue = Tlv.varOSet(abData, iOffset);
			
			abRet = Ab.sub(abData, offsetValue, iLength);
		}
		
		return abRet;
	}
}
