/*
 * Holds one CAPK record as public String fields; the constructor starts each field at an empty
 * string except expirydate and effectdate, which stay null.
 */
package com.ralrero.controllers;

public class CAPK {
    public String location;
    public String rid;
    public String index;
    public String expirydate;
    public String effectdate;
    public String exponent;
    public String modulus;
    public String checksum;
    public String size;
    public CAPK() {
        location = "";
        rid = "";
        index = "";
        exponent = "";
        modulus = "";
        checksum = "";
        size = "";
        expirydate = null;
        effectdate = null;
    }
}
