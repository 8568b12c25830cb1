/*
 * Holds a text constant asking for initialization to be done inside the Application.
 */
package com.alvedex.chinacsdk.bean;

public class CResponseMsg {

    public static final String NOT_INIT = "请在Application中进行始化";

}
