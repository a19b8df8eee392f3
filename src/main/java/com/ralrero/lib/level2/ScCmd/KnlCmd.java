/*
 * Defines the numeric codes for contact and contactless kernel commands, messages, trace stages,
 * errors and actions, and wraps each kernel or card call as a blocking request. Every wrapper
 * builds a request object, sends it through getScCmd().call_blk and returns -1 when the reply is
 * null or empty; otherwise it parses the matching response class. Kernel setup, kernel message and
 * wait-card calls wait up to 180000 ms, while close and card power calls use the 15000 ms default
 * of call_blk. knlMsg also joins a response that arrives split into several parts by requesting
 * the remaining parts in order.
 */
package com.ralrero.lib.level2.ScCmd;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.Log;

public class KnlCmd extends AppCmdBase {
	private static final String logTag = KnlCmd.class.getSimpleName();
	//==========================
	public static final int CLCMDX_INT_CALL                  = 0x80000000;
	/**
	 * CLCMDX_INT_CALL and CLCMDX_CFG_PLUS take the top two bits, 0x80000000 and 0x40000000, which
	 * lie clear of the 16-bit command codes below.
	 */
	public static final int CLCMDX_CFG_PLUS                  = 0x40000000;
	public static final int CLCMD_IFDSN_RW                   = 0x0001;
	public static final int CLCMD_KEY_LOADING                = 0x0002;
	public static final int CLCMD_CLR_AID                    = 0x0003;
	public static final int CLCMD_LOAD_AID                   = 0x0004;
	public static final int CLCMD_CLOSE_LOAD                 = 0x0005;
	public static final int CLCMD_ADD_AID                    = 0x0006;
	public static final int CLCMD_DEL_AID                    = 0x0007;
	public static final int CLCMD_READ_AID                   = 0x0008;
	public static final int CLCMD_READ_AIDIDX                = 0x0009;
	public static final int CLCMD_READ_KEY                   = 0x000A;
	public static final int CLCMD_CONFIG_STATUS              = 0x000B;
	public static final int CLCMD_DNLOAD_PARAM               = 0x000C;
	public static final int CLCMD_SET_KEY_VERSION            = 0x000D;
	public static final int CLCMD_DEL_MULTI_ACQ              = 0x000E;
	public static final int CLCMD_READ_MULTI_ACQ             = 0x000F;
	public static final int CLCMD_READ_CHKSUM                = 0x0010;
	public static final int CLCMD_CLR_CRL                    = 0x0011;
	public static final int CLCMD_ADD_CRL                    = 0x0012;
	public static final int CLCMD_DEL_CRL                    = 0x0013;
	public static final int CLCMD_SET_PINPAD                 = 0x0014;
	public static final int CLCMD_EXIST_CRL                  = 0x0017;
	public static final int IOCMD_SET_INTERFACE              = 0x0017;
	public static final int IOCMD_PUT_PROPRIETARY_TAGS       = 0x0018;
	public static final int IOCMD_SET_PINBYPASS              = 0x0019;
	public static final int CLCMD_SYNC_STATE                 = 0x001A;
	public static final int CLCMD_GET_VERINFO                = 0x001B;
	public static final int CLCMD_FILE_ACT                   = 0x001C;
	public static final int CLCMD_SAM_ACT                    = 0x001D;
	public static final int IOCMD_SET_GETPIN                 = 0x001E;
	public static final int CLCMD_PKI_ACT                    = 0x001F;
	public static final int CLCMD_RM_TEARREC                 = 0x0020;

	public static final int IOCMD_AUTODATA                 = 0x0080;
	public static final int CLCMD_GET_TAGS                 = 0x0080;
	public static final int CLCMD_EPTYPE_RW                = 0x0081;
	public static final int CLCMD_PUT_TAGS                 = 0x0082;
	public static final int CLCMD_CALL_KTYPE               = 0x0083;

	public static final int PPCMD_DEL_ALL_TORN             = 0x1001;
	public static final int PPCMD_CLEAN_TORN               = 0x1002;

	public static final int CLCMD_LAST_RESULT              = 0x00FF;

	/**
	 * The CLMSGX values are single high bits, bit 31 and bit 23, kept apart from the small CLMSG
	 * codes that follow.
	 */
	public static final int CLMSGX_AUTO_TO_FINISH       = 0x80000000;
	public static final int CLMSGX_WAIT_CARD            = 0x00800000;
	public static final int CLMSG_PROC_INIT          = 0x0000;
	public static final int CLMSG_PROC_START         = 0x0001;
	public static final int CLMSG_ENTER_SEL          = 0x0002;
	public static final int CLMSG_ONL_PIN            = 0x0003;
	public static final int CLMSG_ONL_RESULT         = 0x0004;
	public static final int CLMSG_VOICE_REFER        = 0x0005;
	public static final int CLMSG_AMT_IAP            = 0x0006;	

	public static final int CLMSG_VALID_CARD         = 0x0007;
	public static final int CLMSG_ENTER_AMT          = 0x0008;
	public static final int CLMSG_RESTART            = 0x0009;
	public static final int IOMSG_LOGFORMAT          = 0x000B;
	public static final int IOMSG_LOGENTRY           = 0x000C;
	public static final int IOMSG_BALENQ             = 0x000D;
	public static final int BIT_PSE_SUPPORT           = 0x80;
	public static final int BIT_DISP_RANDOM           = 0x40;

	//Kernel
	public static final int KNL_RETURN_OK          =  0;
	/**
	 * These are the raw values read from the kernel's return parameter; knlSetup and knlMsg return
	 * 1 for KNL_RETURN_OK and 0 for KNL_RETURN_FALSE, so their results must not be compared
	 * against these names.
	 */
	public static final int KNL_RETURN_FALSE       =  1;
	public static final int KNL_RETURN_ERR         = -1;
	//Trace
	public static final int CLTRC_APPFIND             = 1;
	public static final int CLTRC_APPSEL              = 2;
	public static final int CLTRC_CONFIG              = 3;
	public static final int CLTRC_IAP                 = 4;
	public static final int CLTRC_RDAPPL              = 5;
	public static final int CLTRC_ODA                 = 6;
	public static final int CLTRC_SDA                 = 7;
	public static final int CLTRC_DDA                 = 8;
	public static final int CLTRC_RESTRIC             = 9;
	public static final int CLTRC_CVM                 = 10;
	public static final int CLTRC_RISK                = 11;
	public static final int CLTRC_ACTION              = 12;
	public static final int CLTRC_ONLINE              = 13;
	public static final int CLTRC_COMPLETE            = 14;
	//Error
	public static final int CLERR_CONFIG  =0;
	public static final int CLERR_MEMORY  =1;
	public static final int CLERR_SMCIO   =2;
	public static final int CLERR_DATA    =3;
	public static final int CLERR_CANCEL  =4;
	public static final int CLERR_NOAPPL  =5;
	public static final int CLERR_NOMORE  =6;
	public static final int CLERR_BLOCKED =7;
	public static final int CLERR_CARDL1  =8;
	public static final int CLERR_RESTART =9;
	public static final int CLERR_SEQ     =16;
	public static final int CLERR_SETUP   =17;
	public static final int CLERR_KEY     =18;
	public static final int CLERR_NOLOG   =19;
	public static final int CLERR_NOTMATCH=20;
	public static final int CLERR_TOI     =64;
	public static final int CLERR_DDA     =65;
	public static final int CLERR_PDCL    =66;
	public static final int CLERR_OCARD   =67;
	public static final int CLERR_WTXTO   =68;
	public static final int CLERR_CARDEXP =69;
	public static final int CLERR_PP_OVER_LMT =70;
	public static final int CLERR_SCH_NOTMATCH =71;
	public static final int CLERR_AP_CALL =72;
	public static final int CLERR_PROPMATCH =73;
	public static final int CLERR_BLACKLIST =74;
	public static final int CLERR_TEARING   =75;
	public static final int CLERR_TRY_AGAIN =76;
	public static final int CLERR_SELNEXT =77;
	public static final int CLERR_COMP    =78;
	public static final int CLERR_TEAR_RETRY= 79;
	public static final int CLERR_CID_WRONG_LEVEL= 80;
	public static final int CLERR_WAITCARD=81;
	//Action
	public static final int CLACT_SIGNATURE= 1;
	/**
	 * Each action value is a distinct power of two from 1 to 128, so actions can be combined with
	 * | and tested with &.
	 */
	public static final int CLACT_DDAAC = 2;
	public static final int CLACT_2AC= 4;
	public static final int CLACT_DEFCVM=8;
	public static final int CLACT_ONLINE =16;
	public static final int CLACT_REFERRAL =32;
	public static final int CLACT_HOSTAPP=64;
	public static final int CLACT_APPROVED=128;
	/**
	 * If these are byte offsets into one record, the gaps give field widths of 1, 1, 4, 1 and 1
	 * bytes, then three 5-byte fields at 8, 13 and 18, with TLV data from 23.
	 */
	public static final int ACFG_OSET_ETYPE      =0;
	public static final int ACFG_OSET_BITFIELD   =1;
	public static final int ACFG_OSET_RSBTHRESH  =2;
	public static final int ACFG_OSET_RSTARGET   =6;
	public static final int ACFG_OSET_RSBMAX     =7;
	public static final int ACFG_OSET_TACDENIAL  =8;
	public static final int ACFG_OSET_TACONLINE  =13;
	public static final int ACFG_OSET_TACDEFAULT =18;
	public static final int ACFG_OSET_TLV        =23;
	public static final byte TRAN_CVM_SIGN             =0x01;
	public static final byte TRAN_CVM_ONL_PIN          =0x02;
	public static final byte TRAN_CVM_MOBILE           =0x03;
	public static final byte TRAN_CVM_NA               =0x04;

	/**
	 * Sends a kernel setup command and copies the kernel output into outBuf. Returns 1 for
	 * KNL_RETURN_OK, 0 for KNL_RETURN_FALSE, and -1 for no reply or any other return value,
	 * leaving outBuf unchanged then; outBuf must be non-null on the 1 and 0 paths.
	 */
	public static int knlSetup(boolean clMode, int setupCmd, byte[] pIn, DIoAb outBuf) {
		final String methodName = "knlSetup";
		Log.d(logTag, "%s:%s[%02X][%s]", methodName, ((clMode) ? "CL" : "CT"), setupCmd, Ab.toHStr(pIn));

		// The true flag marks a setup request; knlMsg passes false to the same request class.
		Knl_Request knl_Request = new Knl_Request(clMode, true, setupCmd, pIn);
		// call_blk gives null on timeout and an empty array for a null reply; the length check
		// below rejects both.
		byte[] respBuf = getScCmd().call_blk(180000, knl_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return KNL_RETURN_ERR;

		Knl_Response knl_Response = new Knl_Response(clMode, true, respBuf);
		int    retVal = knl_Response.getRespVal(PARAM_IDX_RET, -1);

		int    rc;

		switch(retVal) {
			case KNL_RETURN_OK:
			case KNL_RETURN_FALSE:
				// Example: a kernel return of 0 gives rc 1, a return of 1 gives rc 0.
				rc = (retVal == KNL_RETURN_OK) ? 1 : 0;

				byte[] respOut = knl_Response.getOutResp();
				outBuf.set(respOut);

				break;
			default:
				rc = KNL_RETURN_ERR;
				break;
		}

		return rc;
	}

	/**
	 * Sends a kernel message with the same 1, 0, -1 mapping as knlSetup, but outBuf may be null
	 * and a reply marked by a CAFE header is joined from all its parts before it is stored.
	 */
	public static int knlMsg(boolean clMode, int msgCmd, byte[] pIn, DIoAb outBuf) {
		final String methodName = "knlMsg";
		Log.d(logTag, "%s:%s[%02X][%s]", methodName, (clMode ? "CL" : "CT"), msgCmd, Ab.toHStr(pIn));

		Knl_Request knl_Request = new Knl_Request(clMode, false, msgCmd, pIn);
		byte[] respBuf = getScCmd().call_blk(180000, knl_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return KNL_RETURN_ERR;

		int    rc;

		Knl_Response knl_Response = new Knl_Response(clMode, false, respBuf);
		int    retVal = knl_Response.getRespVal(PARAM_IDX_RET, -1);

		byte[] respOut;
		switch(retVal) {
			case KNL_RETURN_OK:
				rc = KNL_RETURN_FALSE;//1//TRUE
				respOut = knl_Response.getOutResp();
				break;
			case KNL_RETURN_FALSE:
				rc = KNL_RETURN_OK;//0//FALSE
				respOut = knl_Response.getOutResp();
				break;
			// Any other kernel return ends the call before parts are fetched or outBuf is touched.
			default:
				return KNL_RETURN_ERR;
		}

		// A "CAFE" header marks a response split into several parts: [4] = part count, [5] = part index
		byte[] metaData = knl_Response.getRespPtr(PARAM_IDX_P2);
		// Six bytes are needed to read [4] and [5]; shorter or null data is handled as a
		// single-part reply.
		if (Ab.nnLen(metaData) >= 6 && 
				metaData[0] == 'C' && metaData[1] == 'A' &&
				metaData[2] == 'F' && metaData[3] == 'E') {
			final byte numOutBuf    = metaData[4];
			final byte curOutBufIdx = metaData[5];

			// The first reply must be part 0 of at least one part; the count is a signed byte, so
			// counts above 127 read as negative and fail here, and a count of 1 skips the loop.
			if ((numOutBuf < 1) || (curOutBufIdx != 0/* 0-based*/)) {
				Log.e(logTag, "%s:XLong HdrErr:%s", methodName, Ab.toHStr(metaData, "null"));
				return KNL_RETURN_ERR;
			}

			// Example: count 3 sends two follow-up requests with index 1 and 2, and respOut ends
			// as part 0, then part 1, then part 2.
			for (int bufIndex = curOutBufIdx+1; bufIndex < numOutBuf; bufIndex++) {
				// The previous header is reused as the payload with only its index byte changed,
				// sent as message code 0.
				metaData[5] = (byte)bufIndex;

				Knl_Request metaData_Request = new Knl_Request(clMode, false, 0, metaData);
				respBuf = getScCmd().call_blk(180000, metaData_Request);
				if (Ab.nnLen(respBuf) <= 0)
					return KNL_RETURN_ERR;

				Knl_Response metaData_Response = new Knl_Response(clMode, false, respBuf);
				retVal = metaData_Response.getRespVal(PARAM_IDX_RET, -1);
				// Every part must carry the first reply's kernel return, so OK and FALSE parts are
				// never mixed.
				if (retVal != knl_Response.getRespVal(PARAM_IDX_RET, -1)) {
					Log.e(logTag, "%s:XLong RetErr:(%d,%d)", methodName, retVal, rc);
					return KNL_RETURN_ERR;
				}

				metaData = metaData_Response.getRespPtr(PARAM_IDX_P2);
				// Each part must echo CAFE, the same count and the index just requested; any
				// mismatch aborts with -1 and outBuf untouched.
				if (Ab.nnLen(metaData) < 6 || 
						metaData[0] != 'C' || metaData[1] != 'A' ||
						metaData[2] != 'F' || metaData[3] != 'E' ||
						metaData[4] != numOutBuf || metaData[5] != bufIndex) {
					Log.e(logTag, "%s:XLong HdrErr:(%d,%d)%s", methodName, (int) numOutBuf, bufIndex, Ab.toHStr(metaData, "null"));
					return KNL_RETURN_ERR;
				}

				respOut = Ab.cat(respOut, new byte[][]{metaData_Response.getOutResp()});
			}
		}

		if (outBuf != null) {
			outBuf.set(respOut);
		}

		return rc;
	}

	/**
	 * Waits up to 180000 ms like the kernel calls; returns the response's return value, or -1 when
	 * no reply arrives.
	 */
	public static int clWaitCard(int msgCmd, byte[] pIn) {
		final String methodName = "clWaitCard";

		ClWaitCard_Request clWaitCard_Request = new ClWaitCard_Request(msgCmd, pIn);
		byte[] respBuf = getScCmd().call_blk(180000, clWaitCard_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return -1;

		ClWaitCard_Response clWaitCard_Response = new ClWaitCard_Response(respBuf);
		int retVal = clWaitCard_Response.getReturn();
		return retVal;
	}

	/**
	 * Uses call_blk's 15000 ms default; returns the response value or -1 on no reply.
	 */
	public static int clClose(int option) {
		final String methodName = "clClose";

		ClClose_Request clClose_Request = new ClClose_Request(option);
		byte[] respBuf = getScCmd().call_blk(clClose_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return -1;

		ClClose_Response clClose_Response = new ClClose_Response(respBuf);
		int retVal = clClose_Response.getReturn();
		return retVal;
	}

	/**
	 * outATR is set from the response output whenever a reply arrives, before and whatever the
	 * return value; it stays unchanged when no reply arrives.
	 */
	public static int CtIccOn(DIoAb outATR) {
		final String methodName = "CtIccOn";

		EmvIccOnReq emvIccOn_Request = new EmvIccOnReq();
		byte[] respBuf = getScCmd().call_blk(emvIccOn_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return -1;

		EmvIccOnResp emvIccOn_Response = new EmvIccOnResp(respBuf);

		byte[] respOut = emvIccOn_Response.getOutResp();
		outATR.set(respOut);

		int retVal = emvIccOn_Response.getReturn();
		return retVal;
	}

	/**
	 * call_null passes no callback, so nothing waits for a reply and no result is returned.
	 */
	public static void CtIccOff() {
		final String methodName = "CtIccOff";

		EmvIccOffReq emvIccOff_Request = new EmvIccOffReq();
		getScCmd().call_null(emvIccOff_Request);

		return;
	}

	/**
	 * iccOn and iccOff share one pattern: 15000 ms default wait, -1 on no reply, else the
	 * response's return value.
	 */
	public static int iccOn() {
		final String methodName = "iccOn";

		IccOn_Request iccOn_Request = new IccOn_Request();
		byte[] respBuf = getScCmd().call_blk(iccOn_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return -1;

		IccOn_Response iccOn_Response = new IccOn_Response(respBuf);
		int retVal = iccOn_Response.getReturn();
		return retVal;
	}

	public static int iccOff() {
		final String methodName = "iccOff";

		IccOff_Request iccOff_Request = new IccOff_Request();
		byte[] respBuf = getScCmd().call_blk(iccOff_Request);
		if (Ab.nnLen(respBuf) <= 0)
			return -1;

		IccOff_Response iccOff_Response = new IccOff_Response(respBuf);
		int retVal = iccOff_Response.getReturn();
		return retVal;
	}

}
