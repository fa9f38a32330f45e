package com.yy.argo;

import android.accounts.NetworkErrorException;

/**
 * A non-200 response of the config service. getCode() gives its HTTP status.
 */
public class ArgoNetworkErrorException extends NetworkErrorException {

    private final int code;

    public ArgoNetworkErrorException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
