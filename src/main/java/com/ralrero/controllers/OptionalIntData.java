/*
 * Plain holder of two nullable Integer values and a byte array, all null until a caller assigns
 * the public fields.
 */
package com.ralrero.controllers;

public class OptionalIntData {
    private static final String TAG = OptionalIntData.class.getSimpleName();
    public Integer firstValue;
    public Integer secondValue;
    public byte[] bytes;
    public OptionalIntData(){
        clearFields();
    }
    private void clearFields(){
        this.firstValue = null;
        this.secondValue = null;
        this.bytes = null;
    }
}
