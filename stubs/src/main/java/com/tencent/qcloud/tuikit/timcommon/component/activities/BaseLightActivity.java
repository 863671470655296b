// Stand-in for the UI kit's BaseLightActivity: the AppCompat base of the kit's pages, with the app's font scale applied.
package com.tencent.qcloud.tuikit.timcommon.component.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.qcloud.tuikit.timcommon.util.FontScaleHelper;

public class BaseLightActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(FontScaleHelper.wrap(newBase));
    }
}
