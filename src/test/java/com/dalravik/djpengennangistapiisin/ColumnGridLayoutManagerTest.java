/*
 * Checks how ColumnGridLayoutManager fits its span count to a grid's width. For a portrait grid
 * twice the screen's width, the test expects 4 columns, twice the requested 2. In landscape it
 * expects the requested 2. A grid attached before layout keeps the requested 2 until its first
 * layout.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A real activity, fully set up, so grids can join its window and be laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A grid twice as wide as the screen, in the activity's window.
     */
    private RecyclerView wideGrid(ColumnGridLayoutManager layoutManager) {
        RecyclerView grid = new RecyclerView(activity);
        if (layoutManager != null) {
            grid.setLayoutManager(layoutManager);
        }
        FrameLayout root = new FrameLayout(activity);
        // Twice the screen's width and 100 px high, so the grid's width clearly differs from the
        // screen's.
        root.addView(grid, new FrameLayout.LayoutParams(2 * DisplayUtils.getScreenWidth(activity), 100));
        activity.setContentView(root);
        return grid;
    }

    /**
     * The span count of a wide grid that is laid out before it gets its layout manager.
     */
    private int spanCountOfALaidOutGrid() {
        RecyclerView grid = wideGrid(null);
        // Running the main looper lays the grid out, so it has a width before the manager is set.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "port")
    public void inPortraitTheColumnsFollowTheScreenWidth() {
        assertEquals(4, spanCountOfALaidOutGrid());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheRequestedCountStays() {
        assertEquals(2, spanCountOfALaidOutGrid());
    }

    @Test
    @Config(qualifiers = "port")
    public void attachedBeforeItHasAWidthItWaitsForTheFirstLayout() {
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        wideGrid(layoutManager);
        // The grid hasn't been laid out yet, so the requested count still stands.
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The first layout, run by idling the looper, brings the count to 4.
        assertEquals(4, layoutManager.getSpanCount());
    }
}
