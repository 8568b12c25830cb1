/*
 * String result codes: "0000" means a successful request, "1111" means any other error.
 */
package com.alvedex.chinacsdk.bean;

public class CResponseCode {
    /**
     * 服务端获取返回码
     */
    public static final String SUCCESS = "0000";// 请求成功

    // SDK自定义错误返回码
    public static final String ERROR = "1111";// 其他异常
}
