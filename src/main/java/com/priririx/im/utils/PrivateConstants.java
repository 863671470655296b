/*
 * Holds one public string constant, an app id, for other classes to read.
 */
package com.priririx.im.utils;

public class PrivateConstants {
    public static final String BUGLY_APPID = "";
}
