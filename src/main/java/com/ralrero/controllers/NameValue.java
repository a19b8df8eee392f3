/*
 * Pairs a name and a string value with an integer, which AidIdxSetupResponse reads through
 * getIntValue; string conversion yields the name.
 */
package com.ralrero.controllers;

public class NameValue {
    private static final String TAG = NameValue.class.getSimpleName();

    private String name;
    private String value;
    private Integer intValue;
    /**
     * Copy constructor. A null source leaves all three fields null, and a source whose intValue is
     * null throws, because that value is unboxed before copying.
     */
    public NameValue(NameValue anotherNameValue) {
        String FN = "DataString2Integer";
        clearFields();
        if (anotherNameValue == null)
        {
            TraceLog.debug(NameValue.TAG, "%s: x == null");
            return;
        }
        this.name = anotherNameValue.name;
        this.value = anotherNameValue.value;
        this.intValue = new Integer(anotherNameValue.intValue.intValue());


    }
    public NameValue(String name, String value, int intValue) {
        clearFields();
        this.name = name;
        this.value = value;
        this.intValue = intValue;
    }

    /**
     * Returns only the name, so string conversion shows the name and not the value.
     */
    @Override
    public String toString() { return this.name; }
    private void clearFields(){
        this.name = null;
        this.value = null;
        this.intValue = null;
    }
    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }
    /**
     * @return the intValue
     */
    public Integer getIntValue() {
        return intValue;
    }

}
