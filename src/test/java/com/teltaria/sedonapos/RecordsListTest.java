/*
 * Saves one receipt with ReceiptStoreTest.saveReceipt and opens RecordsActivity on its second tab.
 * It checks that the receipt shows as one closed group with its total and no line rows. It then
 * clicks the group open and reads the first line's name and the change from the expanded child.
 */
package com.teltaria.sedonapos;

import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.library.AnimatedExpandableListView;
import com.teltaria.sedonapos.managers.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records screen lists a saved receipt as a group that opens on a click to show the receipt. */
public class RecordsListTest extends AppTest {

    @Test
    public void receiptGroupOpensAndShowsItsLines() throws Exception {
        createDatabase();
        // Operator 1 is the same id saveReceipt stores on the receipt.
        Manager.getManager().setCurrentOperatorId(1);
        ReceiptStoreTest.saveReceipt(false);

        RecordsActivity activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        final FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
        // The tab at index 1 is clicked only after all six tabs exist.
        waitFor("the tabs", 5000, () -> tabs.getTabWidget().getTabCount() == 6);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();

        AnimatedExpandableListView list = activity.findViewById(R.id.document_list_view);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("22.50", ((TextView) list.getChildAt(0).findViewById(R.id.textTotal)).getText().toString());
        // No line row exists while the group is closed.
        assertNull(list.findViewById(R.id.rec_bon_item_name));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The main looper is advanced 300 ms so the group's expansion can complete before it is
        // checked.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(list.isGroupExpanded(0));
        assertEquals("Water", ((TextView) list.findViewById(R.id.rec_bon_item_name)).getText().toString());
        // 2.50 is the change of 25 paid against 22.50.
        assertEquals("2.50", ((TextView) list.findViewById(R.id.rec_bon_change_label)).getText().toString());
    }
}
