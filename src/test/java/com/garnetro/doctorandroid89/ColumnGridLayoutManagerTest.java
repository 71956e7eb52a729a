/*
 * Robolectric tests checking that the column grid layout manager swaps the span count it was given
 * for one computed from the RecyclerView's laid-out width. In landscape the 470 px width against a
 * 320 px reference width yields 4 columns, while in portrait the 320 px width keeps the 3 asked
 * for. Each test builds an activity, attaches a RecyclerView through attached, then idles the main
 * looper so the pending layout runs and the width becomes known.
 */
package com.garnetro.doctorandroid89;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A RecyclerView in an Activity with ColumnGridLayoutManager(activity, 3).
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Sets the layout manager before setContentView so the first layout pass already uses it,
     * starting from a requested span count of 3.
     */
    private static ColumnGridLayoutManager attached(RecyclerView recyclerView) {
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        ((Activity)recyclerView.getContext()).setContentView(recyclerView);
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSpanCountFollowsReferenceCellWidth() {
        final RecyclerView recyclerView = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        final ColumnGridLayoutManager layoutManager = attached(recyclerView);
        // No width before the first layout: the count stays as asked.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());

        // Idling the main looper runs the pending layout pass; until then the width is 0 and the
        // count cannot change.
        shadowOf(Looper.getMainLooper()).idle();
        // 470 px wide, reference 320 px: the ideal cell is 106 px; 4 columns of 117 px come closest.
        assertEquals(470, recyclerView.getWidth());
        assertEquals(320, ScreenUtils.getReferenceWidth(recyclerView.getContext()));
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again, the count is computed from the 3 asked, not from the 4 it became.
        final Activity activity = (Activity)recyclerView.getContext();
        ((ViewGroup)recyclerView.getParent()).removeView(recyclerView);
        // The view is taken out of its old parent first, because adding a view that still has a
        // parent throws.
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void portraitKeepsSpanCount() {
        final RecyclerView recyclerView = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        final ColumnGridLayoutManager layoutManager = attached(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // The portrait width equals the 320 px reference width, so the requested 3 columns already
        // fit and the count is left unchanged.
        assertEquals(320, recyclerView.getWidth());
        assertEquals(3, layoutManager.getSpanCount());
    }
}
