// Stand-in for the UI kit's TUILoginConfig: the login options object passed to TUILogin.login (none are read).
package com.tencent.qcloud.tuicore;

public class TUILoginConfig {
}
