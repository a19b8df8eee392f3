/*
 * Interprets a printer status word using ScCmdLpt flags. Bits in the high byte report temperature,
 * paper-out, low-voltage or printing states, and any non-zero low byte counts as an error code.
 * isInStatusError combines the two error checks.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.ScCmdLpt;

public class PrinterStatus {

	//----------
	
	private static final String logTag = PrinterStatus.class.getSimpleName();
	
	//----------
	
	public static boolean isHighByteError(int iStatus) {
		final String iFuncName = "isInStatusHighByteError";
		
		// Masking with 0xFF00 leaves only bits 8 to 15 able to match. The flags are tested in a
		// fixed order and only the first hit is logged.
		int iStatusHigh = iStatus & 0xFF00;
		
		if (((iStatusHigh & ScCmdLpt.K_LptTempHigh) != 0)) {
			TraceLog.debug(logTag, "[%s] K_LptTempHigh", iFuncName);
			
			return true;
		} else if (((iStatusHigh & ScCmdLpt.K_LptPaperout) != 0)) {
			TraceLog.debug(logTag, "[%s] K_LptPaperout", iFuncName);
			
			return true;
		} else if (((iStatusHigh & ScCmdLpt.K_LptLowVolt) != 0)) {
			TraceLog.debug(logTag, "[%s] K_LptLowVolt", iFuncName);
			
			return true;
		}
		
		return false;
	}
	
	public static boolean isLowByteError(int iStatus) {
		final String iFuncName = "isInStatusLowByteError";
		
		int iStatusLow = iStatus & 0x00FF;
		
		// Any non-zero low byte is an error: status 0x8003 gives 0x03 here.
		if (iStatusLow != 0x00) {
			TraceLog.debug(logTag, "[%s] Error 0x%04X", iFuncName, iStatusLow);
			
			return true;
		}
		
		return false;
	}
	
	public static boolean isInStatusError(int iStatus) {
		final String iFuncName = "isInStatusError";
		
		// The high byte is checked first, so a low-byte error is logged only when no high-byte
		// flag is set.
		boolean flagHighByteError = isHighByteError(iStatus);
		
		if (flagHighByteError) {
			TraceLog.debug(PrinterStatus.logTag, "[%s] flagHighByteError", iFuncName);
			
			return flagHighByteError;
		}
		
		boolean flagLowByteError = isLowByteError(iStatus);
		
		if (flagLowByteError) {
			TraceLog.debug(PrinterStatus.logTag, "[%s] flagLowByteError", iFuncName);
			
			return flagLowByteError;
		}
		
		return false;
	}
	
	public static boolean isPrinting(int iStatus) {
		final String iFuncName = "isInStatusPrinting";
		
		int iStatusHigh = iStatus & 0xFF00;
		
		if ((iStatusHigh & ScCmdLpt.K_LptPrinting) != 0) {
			TraceLog.debug(logTag, "[%s] K_LptPrinting", iFuncName);
			
			return true;
		}
		
		return false;
	}
	
}
