/*
 * Defines the Error codes that controller methods pass to onError, such as DEVICE_BUSY.
 */
package com.ralrero.controllers;

public class ControllerError {

    public enum Error {
        UNKNOWN,
        COMM_ERROR,
        DEVICE_BUSY,
        COMM_LINK_UNINITIALIZED,
        INPUT_INVALID
    }

}
