// Stand-in for the UI kit's PopMenuAction: one entry of a pop-up menu; the app only names the type.
package com.tencent.qcloud.tuikit.timcommon.component.action;

public class PopMenuAction {
}
