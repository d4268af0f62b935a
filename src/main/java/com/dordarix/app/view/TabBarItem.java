/*
 * Holds the title text and indicator views found inside one tab's layout view, so callers can
 * update them directly.
 */
package com.dordarix.app.view;

import android.view.View;
import android.widget.TextView;

import com.dordarix.app.R;

public class TabBarItem {

    public View indicator;
    public TextView titleText;

    public TabBarItem(View view) {
        this.titleText = (TextView) view.findViewById(R.id.title);
        this.indicator = view.findViewById(R.id.indicator);
    }
}
