// Stand-in for the Taobao SDK's checked error (com.taobao.api.ApiException).
package com.taobao.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
