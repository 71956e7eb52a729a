/*
 * Extends the support-library checkbox preference so that, whenever its row is bound, the title
 * TextView may wrap onto several lines instead of being held to one; the four constructors only
 * forward their arguments to the parent.
 */
package com.garnetro.doctorandroid89;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Prevents clipping the Title text of a CheckBoxPreference.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The parent binds the row first, so the line mode is changed after its own setup of the
        // views.
        super.onBindViewHolder(holder);
        // Prevents clipping the Title text:
        final TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // If the row layout has no view with the platform title id, nothing is changed.
        if(textView != null) {
            textView.setSingleLine(false);
        }
    }

}
