/*
 * Checkbox preference whose title may wrap over several lines instead of being cut off at one
 * line.
 */
package com.brabevik.lagunaziamarwiana;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs after the superclass has bound the row; the null check skips layouts that have no
        // android.R.id.title view.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) title.setSingleLine(false);
    }

    /**
     * Each constructor passes its arguments straight through to CheckBoxPreference.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }
}
