/*
 * Bundles one print request: its id, function, callback, row limits, bit width and payload. It
 * also holds two public, mutable progress fields, rowOffset and cancelled, for the code that runs
 * the job to update.
 */
package com.ralrero.controllers;

import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequestCallback;

/**
 * One print job that LptPrintManager queues. The payload is kept by reference, and rowOffset and cancelled
 * always start at 0 and false.
 */
public class LptPrintJob {
    private static final String TAG = LptPrintJob.class.getSimpleName();
    public Long requestId;
    public SCFunction function;
    public ScfRequestCallback callback;
    /**
     * Defaults of -1 are overwritten by the only constructor, so they show only if a field is
     * reset by hand.
     */
    public int maxRowsPerFragment = -1;
    public int totalRows = -1;
    public int widthBits = -1;
    public byte[] payload = null;
    /**
     * Nothing in this class advances it or reads it; it is only a progress slot.
     */
    public int rowOffset;
    public boolean cancelled;
    public LptPrintJob(Long aRequestId, SCFunction aFunction, ScfRequestCallback aCallback, int aMaxRowsPerFragment, int aTotalRows, int aWidthBits, byte[] aPayload){
        this.requestId = aRequestId;
        this.function = aFunction;
        this.callback = aCallback;
        this.maxRowsPerFragment = aMaxRowsPerFragment;
        this.totalRows = aTotalRows;
        this.widthBits = aWidthBits;
        this.payload = aPayload;
        this.rowOffset = 0;
        this.cancelled = false;

    }
}
