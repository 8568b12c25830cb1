/*
 * Pairs a numeric error code with its message for onError listeners.
 */
package com.alvedex.chinacsdk.bean;

/**
 * 错误码与错误信息
 */
public class ResponseCode {

    public int code;
    public String message;

    public ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
