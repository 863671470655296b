// Stand-in for the UI kit's own pages (chat, friend profile, add-friend detail): shows the page name and its params.
package com.tencent.qcloud.tuicore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders only the page name, as title and text, plus one sorted key=value line per other intent
 * extra, in place of the kit's real chat and profile screens.
 */
public class StandInPageActivity extends Activity {

    public static final String EXTRA_PAGE = "standin.page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (page == null) {
            page = getClass().getSimpleName();
        }
        setTitle(page);
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        StringBuilder sb = new StringBuilder(page);
        for (String line : describe()) {
            sb.append('\n').append(line);
        }
        text.setText(sb.toString());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /** One "key=value" line per intent extra, sorted by key. */
    protected List<String> describe() {
        List<String> lines = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return lines;
        }
        List<String> keys = new ArrayList<>(extras.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            if (!EXTRA_PAGE.equals(key)) {
                lines.add(key + "=" + extras.get(key));
            }
        }
        return lines;
    }
}
