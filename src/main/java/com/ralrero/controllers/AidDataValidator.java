/*
 * Length, range and BCD checks for AID configuration input, each returning false at the first
 * broken rule and logging that rule through TraceLog. The update checks look up a hex string in
 * the caller's table, convert it with HStr.toAb, then apply an optional exact length and an
 * optional BCD format test. The other checks take raw bytes or an index directly.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Bcd;
import com.ralrero.lib.level1.HStr;

import java.util.Hashtable;

public class AidDataValidator {

	//----------
	
	private static final String logTag = AidDataValidator.class.getSimpleName();
	
	//----------
	
	public static boolean isValidAIDIndex(int AIDIdx) {
		// Accepts 0 through 17 inclusive, the same index range KnlSetupManager.readAllAIDIndices
		// walks.
		if (AIDIdx < 0) {
			return false;
		}
		
		if (AIDIdx >= 18) {
			return false;
		}
		
		return true;
	}
	
	public static boolean isValidAIDData(byte abAID[]) {
		final String strCalledFunctionName = "isValidAIDData";
		
		if (null == abAID) {
			TraceLog.debug(logTag, "%s: aAIDData == null",
					strCalledFunctionName);
			
			return false;
		}
		
		// An AID must be 5 to 16 bytes inclusive. Null is rejected first so the length reads
		// cannot throw.
		if (abAID.length < 5) {
			TraceLog.debug(logTag, "%s: aAIDData.length %d < 5",
					strCalledFunctionName, abAID.length);
			
			return false;
		}
		
		if (abAID.length > 16) {
			TraceLog.debug(logTag, "%s: aAIDData.length %d > 16",
					strCalledFunctionName, abAID.length);
			
			return false;
		}
		
		return true;
	}
	
	public static boolean isValidUpdateAIDLength(String keyUpdAID, Hashtable<String, String> hashData, int inputLength) {
		// Length-only variant: BCD checking is off, and an inputLength of 0 or less skips the
		// length test as well.
		return isValidUpdateAIDData(keyUpdAID, hashData, inputLength, false);
	}
	
	public static boolean isValidUpdateAIDData(String keyUpdAID, Hashtable<String, String> hashData, int inputLength, boolean isCheckBCD) {
		final String strCalledFunctionName = "isValidUpdateAIDData";
		
		// hashData must not be null. A missing key fails before any conversion is tried.
		if (!hashData.containsKey(keyUpdAID)) {
			TraceLog.debug(logTag, "%s: aHash no %s",
					strCalledFunctionName, keyUpdAID);
			
			return false;
		}
		
		byte[] abInput = HStr.toAb(hashData.get(keyUpdAID));
		
		// A null from HStr.toAb is treated as an unusable hex string.
		if (null == abInput) {
			TraceLog.debug(logTag, "%s: %s invalid length",
					strCalledFunctionName, keyUpdAID);
			
			return false;
		}
		
		// inputLength acts only when positive: 6 demands exactly 6 decoded bytes, while 0 accepts
		// any length.
		if (inputLength > 0) {
			if (abInput.length != inputLength) {
				TraceLog.debug(logTag, "%s: %s invalid length",
						strCalledFunctionName, keyUpdAID);
				
				return false;
			}
		}
		
		if (isCheckBCD) {
			if (!Bcd.isValidFmt(abInput, 0, abInput.length) ) {
				String debugInput = Ab.toHStr(abInput);
				TraceLog.debug(logTag, "%s: %s invalid BCD format: %s",
						strCalledFunctionName, keyUpdAID, debugInput);
				
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isValidDateMMYY(byte abMMYY[]) {
		final String strCalledFunctionName = "isValidDateMMYY";
		
		final int iExpectLength = 2;
		
		if (null == abMMYY) {
			TraceLog.debug(logTag, "%s: aMMYYData == null",
					strCalledFunctionName);
			
			return false;
		}
		
		if (abMMYY.length != iExpectLength) {
			TraceLog.debug(logTag, "%s: aMMYYData.length %d != expectLen %d",
					strCalledFunctionName, abMMYY.length, iExpectLength);
			
			return false;
		}
		
		if (!Bcd.isValidFmt(abMMYY, 0, abMMYY.length)) {
			TraceLog.debug(logTag, "%s: aMMYYData is NOT BCD",
					strCalledFunctionName);
			
			return false;
		}
		
		// Only the first byte is the month; the year byte only has to be valid BCD. {0x12, 0x25}
		// gives month 12 and passes, while {0x13, 0x25} gives 13 and fails.
		int iMonth = Bcd.toInt(new byte[]{abMMYY[0/*iOffset*/]});
		
		if (iMonth < 1) {
			TraceLog.debug(logTag, "%s: iMonth %d < 1",
					strCalledFunctionName, iMonth);
			
			return false;
		}
		
		if (iMonth > 12) {
			TraceLog.debug(logTag, "%s: iMonth %d > 12",
					strCalledFunctionName, iMonth);
			
			return false;
		}
		
		return true;
	}
	
}
