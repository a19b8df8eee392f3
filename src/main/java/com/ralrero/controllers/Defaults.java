/*
 * Holds ZERO4, a public four-element byte array whose elements are all zero.
 */
package com.ralrero.controllers;

public class Defaults {
    private static final String TAG = Defaults.class.getSimpleName();
    public static final byte[] ZERO4 = {0, 0, 0, 0};
}
