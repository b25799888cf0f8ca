/*
 * Tests how ColumnGridLayoutManager chooses its span count. spanCountFor builds a manager with a
 * requested count, lays out a RecyclerView at a given pixel width and puts it in recyclerViewRef,
 * then calls computeSpanCount directly without attaching anything. The Config qualifiers set the
 * screen. On a 360dp normal phone the requested count is kept, while on a 1200dp xlarge mdpi
 * tablet the count follows the view width.
 */
package com.lorridor.muzuc;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountFor(int requested, int viewWidth) {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), requested);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, viewWidth, 100);
        // Setting the weak reference directly gives computeSpanCount a view width without going
        // through onAttachedToWindow.
        manager.recyclerViewRef = new WeakReference<RecyclerView>(view);
        return manager.computeSpanCount(requested);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-mdpi")
    public void aPhoneKeepsTheRequestedCount() {
        // A 1500 px view has room for more cells, but on a phone the requested 4 stands.
        assertEquals(4, spanCountFor(4, 1500));
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xlarge-mdpi")
    public void aTabletPicksTheCountClosestToTheRequestedCellWidth() {
        // 1200 / 4 gives 300 px cells: a 1500 px view holds 5 of them, a 1200 px view 4
        assertEquals(5, spanCountFor(4, 1500));
        assertEquals(4, spanCountFor(4, 1200));
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-xlarge-mdpi")
    public void aRecomputeStartsFromTheRequestedCount() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 4);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1500, 100);
        // Attaching twice must give 5 both times. If the second pass started from the current 5,
        // the cell would be 1200 / 5 = 240 px and 1500 / 240 would give about 6.
        for (int attach = 0; attach < 2; attach++) {
            manager.onAttachedToWindow(view);
            assertEquals(5, manager.getSpanCount());
        }
    }
}
