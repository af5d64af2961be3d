/*
 * Keeps the standard check box preference, but lets its title wrap over several lines once the row
 * is bound.
 */
package com.gartatix.islamicmusic;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Enables multiline titles in check box preferences
 */

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {

        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        // Looked up after super has bound the row, so the change sits on top of the default
        // binding; a row with no standard title view is left as it is.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        if (titleView != null) {

                titleView.setSingleLine(false);
        }
    }
}
