package com.teltaria.sedonapos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.teltaria.sedonapos.activities.BasketActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests that open the app's screens the way the user reaches them. */
public abstract class ScreensTestBase extends AppTest {

    /** The basket as the operator reaches it after signing in (operator, administration and POS set). */
    protected static BasketActivity openBasket() throws Exception {
        createDatabase();
        return startBasket();
    }

    /** The same over a database the test has already built. */
    protected static BasketActivity startBasket() {
        signIn();
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        assertNoBlankButtons(basket.getWindow().getDecorView());
        return basket;
    }

    /** Builds the screen the activity started last, which must be of the given class. */
    protected static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        assertNoBlankButtons(activity.getWindow().getDecorView());
        return activity;
    }

    /** Missing art shows as a placeholder: no image button on the view is left without a picture. */
    protected static void assertNoBlankButtons(View view) {
        if (view instanceof ImageButton) {
            assertNotNull(view.getResources().getResourceEntryName(view.getId()) + " has no image", ((ImageButton) view).getDrawable());
        } else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertNoBlankButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    protected static void assertShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(activity.getClass().getSimpleName() + " has no " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(activity.getResources().getResourceEntryName(id) + " not shown", view.isShown());
    }

    protected static Dialog assertDialogShown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(id).isShown());
        return dialog;
    }

    /** Switches the screen's tab host to each tab and checks that the tab's page is shown. */
    protected static void assertTabsShown(FragmentActivity activity, String... tags) {
        assertTabsShown(activity.getWindow().getDecorView(), activity.getSupportFragmentManager(), tags);
    }

    protected static void assertTabsShown(View root, FragmentManager pages, String... tags) {
        FragmentTabHost host = root.findViewById(android.R.id.tabhost);
        for (String tag : tags) {
            host.setCurrentTabByTag(tag);
            idle();
            Fragment page = pages.findFragmentByTag(tag);
            assertNotNull("no tab " + tag, page);
            assertTrue(tag + " not shown", page.getView().isShown());
        }
    }
}
