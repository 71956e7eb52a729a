/*
 * Checks that binding CustomCheckboxPreference to the preference library's stock layout lifts that
 * layout's one-line limit on the title, so long titles can wrap.
 */
package com.garnetro.doctorandroid89;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The preference bound to the preference library's own layout.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleIsNoLongerSingleLine() {
        final Context context = RuntimeEnvironment.getApplication();
        final View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        final TextView title = view.findViewById(android.R.id.title);
        // The stock layout caps the title at one line, so the later assertion shows the change
        // came from onBindViewHolder.
        assertEquals(1, title.getMaxLines());

        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download new lessons automatically over mobile data as well as Wi-Fi");
        // createInstanceForTests wraps the inflated view in a holder without needing a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
