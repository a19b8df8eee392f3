/*
 * Holds a one-byte bit field on top of EmvConfigData and can parse a whole configuration record
 * into the inherited fields. load reads fixed-size pieces in order: type, bit field, a four-byte
 * threshold stored byte-swapped, target, maximum and three five-byte TAC values. Everything left
 * up to aLen then goes into eACFG. The bit field can also be set on its own through copyBytes,
 * which accepts only one byte, and getDataBitField hands it out through cloneBytes.
 */
package com.ralrero.controllers;

public class DataEBitField extends EmvConfigData
{
	private static final String logTag = DataEBitField.class.getSimpleName();

	protected byte[] bitField;
	
	public DataEBitField(boolean flagUseExtendedTag) {
		super(flagUseExtendedTag);
		clearBitField();
	}

	private void clearBitField() {
		bitField = null;
	}

	@Override
	public boolean isValidDataBitField()
	{
		String logTagFuncName = "isValidDataBitField";
		
		if (bitField == null) {
			TraceLog.debug(logTag, "%s: eBitField == null", logTagFuncName);
			return false;
		}
		if (bitField.length != 1) {
			TraceLog.debug(logTag, "%s: eBitField.length %d != %d",
					logTagFuncName, bitField.length, 1);
			return false;
		}
		
		return true;
	}

	/**
	 * The result depends only on the parent's isEmpty; unlike isValidDataBitField, no length check
	 * is made here.
	 */
	public boolean checkBitField()
	{
		boolean result = false;
		
		if (isEmpty(bitField))
			result = true;
		
		return result;
		
	}
	
	/**
	 * Refuses anything but exactly one byte and leaves the current bit field untouched in that
	 * case; on success the field is replaced by cloneBytes of aData.
	 */
	public boolean copyBytes(byte[] aData)
	{
		String logTagFuncName = "setBitField";
		
		if (aData == null) {
			TraceLog.debug(logTag, "%s: setBitField == null", logTagFuncName);
			return false;
		}
		if (aData.length != 1) {
			TraceLog.debug(logTag, "%s: aData.length %d != EBITFIELD_LENGTH %d",
					logTagFuncName, aData.length, 1);
			return false;
		}
		
		bitField = cloneBytes(aData);
		return true;
	}
	
	@Override
	public byte[] getDataBitField() {
		if (bitField == null)
			return null;
		return cloneBytes(bitField);
	}
	
	public boolean load(byte[] aSrc, int aOffset, int aLen)
	{
		final String logTagFuncName = "load";

		if (aSrc == null) {
			TraceLog.debug(logTag, "%s: aSrc == null", logTagFuncName);
			return false;
		}

		// The fixed fields take 22 bytes (1+1+4+1+1+5+5+5). The source must still hold 23 bytes
		// from aOffset, even when aLen is smaller.
		if (aSrc.length < (aOffset + 23)) {
			TraceLog.debug(logTag, "%s: aSrc.length %d < aOffset %d + MINIMUM_DATA_LENGTH %d",
					logTagFuncName, aSrc.length, aOffset, 23);
			return false;
		}

		// aLen sets the end of the record, and so decides how many trailing bytes go to eACFG.
		if (aSrc.length < (aOffset + aLen)) {
			TraceLog.debug(logTag, "%s: aSrc.length %d < aOffset %d + aLen %d",
					logTagFuncName, aSrc.length, aOffset, aLen);
			return false;
		}

		int range, start, end, len, offset, i;

		range = aLen; start = 0; // Init LOOP range

		offset = aOffset;

		end = start + 1; // 1
		len = end - start;
		eType = new byte[len];
		System.arraycopy(aSrc, offset + start, eType, 0, eType.length);
		start = end;

		end = start + 1; // 2
		len = end - start;
		bitField = new byte[len];
		System.arraycopy(aSrc, offset + start, bitField, 0, bitField.length);
		start = end;

		end = start + 4; // 3
		len = end - start;
		eRSBThresh = new byte[len];
		// the threshold is copied in reversed byte order
		i = 0;
		// With start at 2, the source bytes at offset+2 through offset+5 land in eRSBThresh[3]
		// down to eRSBThresh[0].
		eRSBThresh[3 - i] = aSrc[offset + start + i];
		i++;
		eRSBThresh[3 - i] = aSrc[offset + start + i];
		i++;
		eRSBThresh[3 - i] = aSrc[offset + start + i];
		i++;
		eRSBThresh[3 - i] = aSrc[offset + start + i];
		i++;
		start = end;

		end = start + 1; // 4
		len = end - start;
		eRSTarget = new byte[len];
		System.arraycopy(aSrc, offset + start, eRSTarget, 0, eRSTarget.length);
		start = end;

		end = start + 1; // 5
		len = end - start;
		eRSBMax = new byte[len];
		System.arraycopy(aSrc, offset + start, eRSBMax, 0, eRSBMax.length);
		start = end;

		end = start + 5; // 6
		len = end - start;
		eTACDenial = new byte[len];
		System.arraycopy(aSrc, offset + start, eTACDenial, 0, eTACDenial.length);
		start = end;

		end = start + 5; // 7
		len = end - start;
		eTACOnline = new byte[len];
		System.arraycopy(aSrc, offset + start, eTACOnline, 0, eTACOnline.length);
		start = end;

		end = start + 5; // 8
		len = end - start;
		eTACDefault = new byte[len];
		System.arraycopy(aSrc, offset + start, eTACDefault, 0, eTACDefault.length);
		start = end;

		// For an aLen of 30, start is 22 here, so eACFG gets the last 8 bytes; an aLen of 22 or
		// less sets eACFG to null.
		len = range - start;
		if (len > 0) {
			eACFG = new byte[len]; // 8 + x
			System.arraycopy(aSrc, offset + start, eACFG, 0, eACFG.length);
			start += eACFG.length;
		}
		else
			eACFG = null;

		return true;
	}


}
