/*
 * Checks CheckDigit's Luhn digit calculation and validation, including odd-length payloads,
 * swapped digits, and empty or null input.
 */
package com.ralrero.lib.level1;

import static org.junit.Assert.*;

import org.junit.Test;

/** Luhn check digit (CheckDigit). */
public class CheckDigitTest {

    @Test public void luhn() {
        assertEquals("3", CheckDigit.calculateCheckDigit("7992739871"));
        assertTrue(CheckDigit.luhnCheck("79927398713"));
    }

    @Test public void luhnRules() {
        assertEquals("1", CheckDigit.calculateCheckDigit("411111111111111"));   // odd payload length
        assertTrue(CheckDigit.luhnCheck("4111111111111111"));
        assertFalse(CheckDigit.luhnCheck("4111111111111112"));
        assertFalse(CheckDigit.luhnCheck("79927398731"));                       // swapped digits
        // An empty payload yields "0" and null yields null, while validation returns false for
        // both.
        assertEquals("0", CheckDigit.calculateCheckDigit(""));
        assertNull(CheckDigit.calculateCheckDigit(null));
        assertFalse(CheckDigit.luhnCheck(null));
        assertFalse(CheckDigit.luhnCheck(""));
    }
}
