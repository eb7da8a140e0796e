/*
 * Result of an install: a success flag, an error message and a product value, all set by the
 * constructor.
 */
package com.lanmeria.bible.network;

public class DBInstallStatus {
    public boolean mResult;
    public String mError;
    public String mProduct;

    public DBInstallStatus(boolean result, String error, String product) {
        mResult = result;
        mError = error;
        mProduct = product;
    }
}
