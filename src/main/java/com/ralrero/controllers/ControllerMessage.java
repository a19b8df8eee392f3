/*
 * Declares a fixed set of named message identifiers as a nested enum with no fields or behaviour,
 * so callers can pass a constant rather than free text.
 */
package com.ralrero.controllers;

public class ControllerMessage
{
    /**
     * Each constant's ordinal follows declaration order, so if ordinals are ever stored or
     * compared, inserting or reordering entries shifts the values of every later constant.
     */
    public enum MessageText
    {
        APPROVED,
        CALL_YOUR_BANK,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        PRESENT_CARD,
        PROCESSING,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        APPROVED_PLEASE_SIGN,
        AUTHORISING,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        PRESENT_CARD_AGAIN,
        LAST_PIN_TRY,
        TRANSACTION_TERMINATED,
        SELECT_ACCOUNT,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        PIN_TRY_LIMIT_EXCEEDED,
        NOT_ICC_CARD,
        CARD_INSERTED,
        CARD_REMOVED,
        NO_EMV_APPS
    }

}
