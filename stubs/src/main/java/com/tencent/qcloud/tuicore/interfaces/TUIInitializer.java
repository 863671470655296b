// Stand-in for the UI kit's TUIInitializer: a component initialised with the application context.
package com.tencent.qcloud.tuicore.interfaces;

import android.content.Context;

public interface TUIInitializer {

    void init(Context context);
}
