/*
 * Generic single-method callback interface that hands a result value of type T to its implementer.
 */
package com.alvedex.chinacsdk.callback;

/**
 * 获取回调值的回调接口
 */
public interface AlvedexCB<T> {
    void callback(T data);
}
