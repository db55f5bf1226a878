/*
 * Stand-in for the Zebra EMDK (a device library, not available here); see README.
 */
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
