/*
 * Enumerates command identifiers grouped as device info and printing, CA keys, AID configuration,
 * card detection and APDUs, contactless detection, and EMV transaction steps. The class has no
 * behaviour.
 */
package com.ralrero.controllers;

public class Commands {

	//----------
	
	public Commands() {
	}
	
	//----------
	
	public enum CommandId {
		START_GETDEVICEINFO,
		START_PRINT,
		SEND_PRINT_DATA,
		
		GET_CAPK_LIST,
		GET_CAPK_DETAIL,
		UPDATE_CAPK,
		REMOVE_CAPK,
		
		GET_ALLAIDLIST,
		GET_AID,
		UPDATE_AID,
		
		START_CHECKCARD,
		CARD_DETECTION,
		CANCEL_CHECKCARD,
		POWER_ON_ICC,
		POWER_OFF_ICC,
		SEND_APDU,
		
		START_NFC_DETECTION, STOP_NFC_DETECTION, NFC_DATA_EX,
		
		START_EMV, START_GETEMVCARDDATA, START_GETEMVCARDNUM,
		SET_AMOUNT, SET_MISSING_AMOUNT,
		REQUEST_AMOUNT_CONFIRMATION, SELECT_APPLICATION,
		CAPTURE_PIN, RISK_MANAGEMENT, ONLINE_PROCEDURE,
		TRANSACTION_COMPLETED
	}
	
}
