package com.priririx.im.config;

public class AppConfig {
    // IM SDKAppID handed to loginIMSDK (fill in); AccountSwitcher overwrites it before a switch.
    public static int DEMO_SDK_APPID = 0;
}
