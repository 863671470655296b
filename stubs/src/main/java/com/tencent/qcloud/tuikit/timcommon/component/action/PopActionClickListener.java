// Stand-in for the UI kit's PopActionClickListener: called when a pop-up menu action is chosen.
package com.tencent.qcloud.tuikit.timcommon.component.action;

public interface PopActionClickListener {

    void onActionClick(int index, Object data);
}
