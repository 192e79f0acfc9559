package com.teltaria.sedonapos.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.sedonapos.AppTest;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.BasketActivity;
import com.teltaria.sedonapos.activities.ClientsActivity;
import com.teltaria.sedonapos.activities.PayActivity;
import com.teltaria.sedonapos.activities.RecordsActivity;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.pojos.Document;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a signed-in till with a client, and answering the app's own dialogs and screens as a user would. */
abstract class JobTest extends AppTest {

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog shown last, then runs what the click posted. */
    static void click(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Clicks OK on the dialog shown last (alerts, confirmations, the no-printer warning). */
    static void ok() {
        click(R.id.alertOkBtn);
    }

    /** The message of the dialog shown last. */
    static String message() {
        return ((TextView) dialog().findViewById(R.id.alertMsg)).getText().toString();
    }

    /** The account database with one client, signed in as operator 1 at administration 1 and POS 1. */
    static void signedIn() throws Exception {
        createDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseManager.getDbPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("clienti", null, values("id", 1, "nume", "Client One SRL", "cod_fiscal", "RO111", "email", "client@example.com",
                "active", 1, "synced", 1, "editable", 1));
        db.close();
        signIn();
    }

    /** Answers the ClientsActivity the activity just started for a result by picking the row at the position. */
    static void pickClient(Activity from, int position) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class, request.intent).setup().get();
        ListView list = clients.findViewById(R.id.listView1);
        list.performItemClick(null, position, 0);
        idle();
        shadowOf(from).receiveResult(request.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
        idle();
    }

    /** Opens a tab by its tag (Robolectric's TabHost draws no tab views to tap) and returns its page. */
    static View page(FragmentActivity screen, String tag) {
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        idle();
        screen.getSupportFragmentManager().executePendingTransactions();
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Types a code in the basket's scan bar and presses Go, as a keyboard scanner does. */
    static void scan(BasketActivity basket, String code) {
        TextView scanText = basket.findViewById(R.id.cos_scan_edit);
        scanText.setText(code);
        scanText.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** The basket with a bottle of water and the client attached from the header. */
    static BasketActivity basketWithClient() {
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        scan(basket, "5941234567890");
        basket.findViewById(R.id.headerRightArea).performClick();
        pickClient(basket, 0);
        return basket;
    }

    /** Scans a water, pays the basket in cash on PayActivity and saves the receipt, answering the no-printer warning if shown. */
    static void sell(BasketActivity basket) {
        scan(basket, "5941234567890");
        basket.findViewById(R.id.cos_pay_button).performClick();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(basket).getNextStartedActivity()).setup().get();
        ((ViewGroup) pay.findViewById(R.id.payment_type_list)).getChildAt(0).findViewById(R.id.payment_button).performClick();
        pay.findViewById(R.id.pay_print_button).performClick();
        idle();
        if (dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.doNotShowCheckBox) != null) ok();
    }

    /** Chooses a document in the basket's payment-methods dialog and opens the screen it starts. */
    static <T extends Activity> T chooseDocument(BasketActivity basket, int button, Class<T> screen) {
        basket.findViewById(R.id.cos_pay_method).performClick();
        click(button);
        return Robolectric.buildActivity(screen, shadowOf(basket).getNextStartedActivity()).setup().get();
    }

    /** Taps the save area of a document screen's header. */
    static void save(Activity screen) {
        screen.findViewById(R.id.headerRightArea).performClick();
        idle();
    }

    /** Opens Records once its documents are loaded and shows the tab with the given tag. */
    static RecordsActivity records(String tag) throws Exception {
        final RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        waitFor("records loaded", 5000, () -> records.findViewById(R.id.records_layout).getVisibility() == View.VISIBLE);
        page(records, tag);
        idle();
        return records;
    }

    /** The documents the shown Records tab lists. */
    static List<Document> listed(RecordsActivity records) {
        ExpandableListView list = records.findViewById(R.id.document_list_view);
        List<Document> documents = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            documents.add((Document) list.getExpandableListAdapter().getGroup(i));
        return documents;
    }

    /** The detail view of a listed document, with its buttons. */
    static View detail(RecordsActivity records, int position) {
        ExpandableListView list = records.findViewById(R.id.document_list_view);
        return list.getExpandableListAdapter().getChildView(position, 0, true, null, list);
    }

    /** A view of the first basket line, as the list shows it. */
    static View row(BasketActivity basket, int id) {
        ListView list = basket.findViewById(R.id.cos_list);
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    /** Leaves the settings with back, as the pages save some fields only when destroyed. */
    static void close(ActivityController<SettingsActivity> settings) {
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        idle();
    }

    static void type(View view, String text) {
        ((TextView) view).setText(text);
    }
}
