/*
 * Shows a searchable list of clients from the manager's database and returns the picked client's
 * id, or a special option code, to the calling activity through setResult followed by
 * onBackPressed. The inner adapter holds the visible rows, and its Filter rebuilds them on a
 * worker thread whenever the search text changes, half a second after the last keystroke. The
 * flags cancelSearch and enterPressed are shared between the UI thread, the timer thread and the
 * filter thread: a new keystroke stops an older search, and Enter on a single active match picks
 * it at once. Long-pressing a row opens a dialog with email, call, details and line-format
 * actions.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ClientsActivity extends Activity {

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult: 1 when the add
     * button opens an empty edit screen, 2 when an existing client is opened through
     * openClientEdit.
     */
    public static final int ACTION_EDIT_CLIENT = 2;
    public static final int ACTION_NEW_CLIENT = 1;

    /**
     * Bit flags sent in the "Options" extra, so callers can combine them; each set bit adds one
     * synthetic row with id 0 at the top of the list, and a click on it returns that single flag
     * in the "Option" extra.
     */
    public static final int ALL_CLIENTS_OPTION = 0x1;
    public static final int NO_REGISTERED_CLIENTS_OPTION = 0x2;
    public static final int ONLY_REGISTERED_CLIENTS_OPTION = 0x4;
    /**
     * Bitmask read from the launching intent; 0 means a plain client list with no option rows, for
     * example 0x1 | 0x4 = 5 shows two option rows.
     */
    public int options = 0;
    private ClientsListAdapter clientsAdapter;
    private SearchEditText searchEdit;
    /**
     * Set on each text change and cleared when a filter pass starts; the filter loops check it so
     * an older, still-running pass stops instead of publishing stale results. Volatile because it
     * is written on the UI thread and read on the filter worker thread.
     */
    private volatile boolean cancelSearch = false;
    /**
     * Remembers that the last key event on the search box was Enter, so publishResults can
     * auto-select a single match; it is only cleared when such a result is published.
     */
    private volatile boolean enterPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without the extra, options stays 0 and no option rows are added.
        if(extras != null && extras.containsKey("Options"))
            options = extras.getInt("Options");

        setContentView(R.layout.activity_clients);

        ((RelativeLayout)findViewById(R.id.headerArea)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RelativeLayout headerRightArea = (RelativeLayout)findViewById(R.id.headerRightArea);
        // The add-client header area only works for operators with the add permission; otherwise
        // it is hidden so there is nothing to tap.
        if (OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CLIENT_ADD)) {
            headerRightArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ClientsActivity.this, ClientEditActivity.class);
                    startActivityForResult(intent, ACTION_NEW_CLIENT);
                }
            });
        } else {
            headerRightArea.setVisibility(View.GONE);
        }

        ListView lv = findViewById(R.id.listView1);
        // The adapter starts with the unfiltered database list, plus any option rows, until the
        // first filter pass publishes its results.
        clientsAdapter = new ClientsListAdapter(this, Manager.getManager().getDb().getClients());
        lv.setAdapter(clientsAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Client client = (Client)parent.getItemAtPosition(position);
                Runnable onConfirm = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();

                        // Cazul in care e selectata linie din lista cu optiuni
                        if(options != 0 && client.getId() == 0) {
                            switch (client.getAlte5()) {
                                case "toti":
                                    intent.putExtra("Option", ALL_CLIENTS_OPTION);
                                    ClientsActivity.this.setResult(Activity.RESULT_OK, intent);
                                    // onBackPressed, not finish, is used so the last search text
                                    // is saved and the keyboard is hidden before the activity
                                    // closes.
                                    ClientsActivity.this.onBackPressed();
                                    return;
                                case "fara":
                                    intent.putExtra("Option", NO_REGISTERED_CLIENTS_OPTION);
                                    ClientsActivity.this.setResult(Activity.RESULT_OK, intent);
                                    ClientsActivity.this.onBackPressed();
                                    return;
                                case "doar":
                                    intent.putExtra("Option", ONLY_REGISTERED_CLIENTS_OPTION);
                                    ClientsActivity.this.setResult(Activity.RESULT_OK, intent);
                                    ClientsActivity.this.onBackPressed();
                                    return;
                            }
                        }

                        intent.putExtra("ClientId", client.getId());
                        ClientsActivity.this.setResult(Activity.RESULT_OK, intent);
                        ClientsActivity.this.onBackPressed();
                    }
                };
                // Active clients are returned at once; inactive ones need a confirmation when the
                // manager allows choosing them, and otherwise only a warning is shown and nothing
                // is returned.
                if (client.getActive())
                    onConfirm.run();
                else if (Manager.getManager().getChoosingInactiveClients())
                    TeltariaPosApp.showConfirmAlert(ClientsActivity.this, getString(R.string.activity_clients_edit_avertizare_inactiv), onConfirm);
                else
                    TeltariaPosApp.showAlert(ClientsActivity.this, getString(R.string.activity_clients_edit_prevenire_inactiv));
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                final Dialog longClickMenu = new Dialog(ClientsActivity.this, R.style.ThemeDialogCustom);
                longClickMenu.setContentView(R.layout.activity_basket_long_press_dialog);
                // The dialog layout is shared with the basket screen, so its delete action is
                // hidden here.
                longClickMenu.findViewById(R.id.deleteButton).setVisibility(View.GONE);
                final Client currentClient = (Client)parent.getItemAtPosition(pos);

                if(currentClient.getEmail() != null && currentClient.getEmail().length()>0){
                    LayoutInflater inflater = longClickMenu.getLayoutInflater();
                    LinearLayout buttons = longClickMenu.findViewById(R.id.basket_menu_long_layout);

                    for (final String email: currentClient.getEmail().split("[\\s,;]+")) {
                        View btn = inflater.inflate(R.layout.activity_basket_long_press_action_button, buttons, false);
                        ((Button)btn).setText( String.format(ClientsActivity.this.getString(R.string.activity_basket_long_press_email), email) );
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email });

                                try {
                                    startActivity(Intent.createChooser(emailIntent, ClientsActivity.this.getString(R.string.send_email_title)));
                                } catch (android.content.ActivityNotFoundException ex) {
                                    TeltariaPosApp.showAlert(ClientsActivity.this, ClientsActivity.this.getString(R.string.send_email_no_client));
                                }
                                longClickMenu.dismiss();
                            }
                        });
                        // Inserting at index 0 puts each new button above the fixed ones, so the
                        // addresses end up in reverse order, and phone buttons added later sit
                        // above the email buttons.
                        buttons.addView(btn, 0);

                    }
                }

                // Call buttons are only offered when some app can handle ACTION_DIAL; the try
                // block below still handles a failed start.
                if(currentClient.getTelefon() != null && currentClient.getTelefon().length()>0 && TeltariaPosApp.isIntentAvailable(Intent.ACTION_DIAL)){
                    LayoutInflater inflater = longClickMenu.getLayoutInflater();
                    LinearLayout buttons = longClickMenu.findViewById(R.id.basket_menu_long_layout);

                    for (final String phoneNumber: currentClient.getTelefon().split("[\\s,;]+")) {
                        View btn = inflater.inflate(R.layout.activity_basket_long_press_action_button, buttons, false);
                        ((Button)btn).setText( String.format(ClientsActivity.this.getString(R.string.activity_basket_long_press_call), phoneNumber) );
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                // ACTION_DIAL with a tel: URI opens the dialer with the number
                                // filled in; it does not place the call.
                                callIntent.setData(Uri.parse("tel:" + phoneNumber));

                                try {
                                    startActivity(callIntent);
                                } catch (android.content.ActivityNotFoundException ex) {
                                    TeltariaPosApp.showAlert(ClientsActivity.this, ClientsActivity.this.getString(R.string.phone_call_no_client));
                                }
                                longClickMenu.dismiss();
                            }
                        });
                        buttons.addView(btn, 0);

                    }
                }

                final Button btnDetails = (Button)longClickMenu.findViewById(R.id.detailsButton);
                // Option rows have id 0 and nothing to edit, so the details button is hidden for
                // them.
                if(clientsAdapter.getItem(pos).getId() == 0) {
                    btnDetails.setVisibility(View.GONE);
                } else {
                    btnDetails.setVisibility(View.VISIBLE);
                    btnDetails.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openClientEdit(clientsAdapter.getItem(pos).getId());
                            longClickMenu.dismiss();
                        }
                    });
                }

                longClickMenu.findViewById(R.id.formatButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        Resources res = getResources();

                        TypedArray formats = res.obtainTypedArray(R.array.string_format_client_line);
                        final int num = formats.length();
                        final String[][] lineFormats = new String[num][];
                        for (int i = 0; i < num; ++i) {
                            int id = formats.getResourceId(i, 0);
                            if (id > 0) {
                                lineFormats[i] = res.getStringArray(id);
                            }
                        }
                        formats.recycle();

                        // Builds a preview of the long-pressed client in every available format,
                        // so the dialog shows real data next to each choice.
                        final String[][] userFormats = new String[num][2];
                        for ( int idx = 0; idx < num; ++idx ){
                            userFormats[idx][0] = currentClient.getDisplayLine1(lineFormats[idx][0]);
                            userFormats[idx][1] = currentClient.getDisplayLine2(lineFormats[idx][1]);
                        }

                        final SettingsFormatDialog2 formatDialog = new SettingsFormatDialog2(v.getContext(), R.style.ThemeDialogCustom, R.layout.activity_settings_layout_format_dialog, userFormats, Manager.getManager().getClientLineFormatIndex(), new RunnableWithParam<Integer>() {

                            public void run() {
                                // Only a choice that differs from the stored index is applied:
                                // both format strings and the index are saved, and each client's
                                // cached display lines are reset so getView renders them again in
                                // the new format.
                                if ( Manager.getManager().getClientLineFormatIndex() != t ) {
                                    // refresh
                                    Manager.getManager().setClientLine1Format(lineFormats[t][0]);
                                    Manager.getManager().setClientLine2Format(lineFormats[t][1]);
                                    Manager.getManager().setClientLineFormatIndex(t);

                                    for ( int idx = 0; idx < Manager.getManager().getDb().getClients().size(); ++idx ){
                                        Client client = Manager.getManager().getDb().getClients().getByIndex(idx);

                                        client.resetFormatLine();
                                    }
                                    clientsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        formatDialog.show();
                        longClickMenu.dismiss();
                    }
                });

                longClickMenu.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        longClickMenu.dismiss();
                    }
                });
                longClickMenu.show();
                return true;
            }
        });

        searchEdit = (SearchEditText)findViewById(R.id.client_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Debounce window: filtering starts only after 500 ms without further typing.
            private final long DELAY = 500; // in ms
            private Timer timer;

            @Override
            public void afterTextChanged(final Editable s) {
                // Stops a search that is already running before the next one is scheduled.
                cancelSearch = true; // emergency stop search in progress
                // Cancelling the previous timer drops its pending task, so a quick burst of typing
                // ends in one filter call for the final text.
                if (timer != null)
                    timer.cancel();
                final Timer current = new Timer();
                timer = current;
                timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run()
                        {
                            clientsAdapter.getFilter().filter(s);
                            // Each timer is single-use; cancelling it after the task ends its
                            // background thread.
                            current.cancel();
                        }
                    },
                    DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key event updates the flag, so only an Enter that is the latest key arms
                // auto-selection; returning true consumes Enter so it does nothing else in the
                // field.
                enterPressed = (keyCode == KeyEvent.KEYCODE_ENTER);
                return enterPressed;
            }
        });
        searchEdit.setDrawableClickListener(new DrawableClickListener() {

            @Override
            public void onClick(DrawablePosition target) {
                switch (target) {
                    case LEFT:
                        break;
                    case RIGHT:
                        // The right-hand drawable clears the search; the text watcher then
                        // refilters with empty text, which shows all rows again.
                        searchEdit.setText(null);
                        break;
                    default:
                        break;
                }
            }

        });
        createPopupMenu();
        // With keep-last enabled, setting the saved text fires the text watcher, so the first
        // filter runs after the 500 ms delay; otherwise an empty filter runs at once so disabled
        // and hidden inactive clients drop out of the start list.
        if(Manager.getManager().getClientSearchKeepLast())
        {
            searchEdit.setText(Manager.getManager().getClientLastSearch());
            // Puts the cursor after the restored text so typing continues it.
            searchEdit.setSelection(searchEdit.length());
        } else {
            clientsAdapter.getFilter().filter("");
        }
    }

    @Override
    public void onBackPressed() {
        // Saving here covers every exit that goes through onBackPressed, including the selection
        // paths above.
        if(Manager.getManager().getClientSearchKeepLast())
            Manager.getManager().setClientLastSearch(searchEdit.getText().toString());
        //save last client search string
        TeltariaPosApp.showKeyboard(false, this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ACTION_NEW_CLIENT:
                if (resultCode != RESULT_OK)
                    break;
                // A newly created client is returned straight to this activity's caller, as if it
                // had been picked from the list; an id of 0 keeps this screen open.
                int clientId = data.getIntExtra("ClientId", 0);
                if(clientId != 0)
                {
                    Intent intent = new Intent();
                    intent.putExtra("ClientId", clientId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case ACTION_EDIT_CLIENT:
                // Edits change the client objects the adapter already holds, so a redraw is enough
                // and no refilter is needed.
                if (resultCode == RESULT_OK)
                    clientsAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Builds the overflow popup once; the anchor view shows it on click, and its single item
     * toggles whether inactive clients are listed.
     */
    private void createPopupMenu() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.activity_clients_popup_menu, null, false);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shadow_popup_5));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);
        final View popupAnchor = findViewById(R.id.produse_popup_anchor);
        popupAnchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offsets of 50 dp left and 10 dp up, converted to pixels, place the popup near
                // the anchor.
                popupWindow.showAsDropDown(popupAnchor, -UserFunctions.convertDpToPx(50), -UserFunctions.convertDpToPx(10));
            }
        });
        final HelveticaTextView showAllClientsView = (HelveticaTextView) popupView.findViewById(R.id.popup_menu_show_all_clients);
        if (Manager.getManager().getShowInactiveClients()) {
            showAllClientsView.setText(R.string.products_menu_hide_inactive_clients);
        } else {
            showAllClientsView.setText(R.string.products_menu_show_all_clients);
        }
        showAllClientsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored setting and refilters with the current text so the list
                // reflects it at once; the label is then set to offer the opposite action.
                Manager.getManager().setShowInactiveClients(!Manager.getManager().getShowInactiveClients());
                clientsAdapter.getFilter().filter(searchEdit.getText().toString());

                if (Manager.getManager().getShowInactiveClients()) {
                    showAllClientsView.setText(R.string.products_menu_hide_inactive_clients);
                } else {
                    showAllClientsView.setText(R.string.products_menu_show_all_clients);
                }
                popupWindow.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows are held in values, which the filter replaces as a whole on each published result;
     * option rows are cached in the three fields so the same objects are reused on every filter
     * pass.
     */
    private class ClientsListAdapter extends BaseAdapter implements Filterable {
        Context context;
        private LayoutInflater inflater;
        private ArrayList<Client> values;
        private Client totiClienti, faraClienti, doarClienti;

        ClientsListAdapter(Context context, HashList<Integer, Client> list) {

            this.inflater = LayoutInflater.from(context); // Layout Inflater
            this.context = context; // Context
            values = getOptionClients(list);
        }

        /**
         * Returns the database list itself when no options are set; otherwise a new list with the
         * selected option rows first, in the fixed order of the three flags, followed by every
         * client.
         */
        private ArrayList<Client> getOptionClients(HashList<Integer, Client> list) {
            if(options == 0)
                return list.getArrayList();
            ArrayList<Client> aux = new ArrayList<>(); // Option rows first, followed by all clients
            if((options & ALL_CLIENTS_OPTION) == ALL_CLIENTS_OPTION) {
                if(totiClienti == null) {
                    Client client = new Client();
                    client.setEditable(false);
                    client.setName(ClientsActivity.this.getResources().getString(R.string.report_local_period_day_toti_clientii));
                    client.setId(0);
                    client.setAlte5("toti");
                    totiClienti = client;
                }
                aux.add(totiClienti);
            }
            if((options & NO_REGISTERED_CLIENTS_OPTION) == NO_REGISTERED_CLIENTS_OPTION) {
                if(faraClienti == null) {
                    Client client = new Client();
                    client.setEditable(false);
                    client.setName(ClientsActivity.this.getResources().getString(R.string.report_local_period_day_fara_clienti));
                    client.setId(0);
                    client.setAlte5("fara");
                    faraClienti = client;
                }
                aux.add(faraClienti);
            }
            if((options & ONLY_REGISTERED_CLIENTS_OPTION) == ONLY_REGISTERED_CLIENTS_OPTION) {
                if(doarClienti == null) {
                    Client client = new Client();
                    client.setEditable(false);
                    client.setName(ClientsActivity.this.getResources().getString(R.string.report_local_period_day_doar_clienti));
                    client.setId(0);
                    client.setAlte5("doar");
                    doarClienti = client;
                }
                aux.add(doarClienti);
            }

            aux.addAll(list.getArrayList());
            return aux;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Client getItem(int i) {
            return values.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are not used by this screen, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_clients_row, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Client cl = getItem(position);
            if(cl != null) {
                // Inactive clients are drawn in grey and active ones in black; the colour is set
                // both ways because recycled row views keep the old colour.
                if(!cl.getActive()) {
                    holder.tv1.setTextColor(Color.GRAY);
                } else {
                    holder.tv1.setTextColor(Color.BLACK);
                }
            }

            holder.tv1.setText(values.get(position).getDisplayLine1());
            holder.tv2.setText(values.get(position).getDisplayLine2());

            // The edit button's tag carries the client id read by the ViewHolder listener; option
            // rows (id 0) get no tag and a hidden button.
            if (values.get(position).getId() == 0) {
                holder.btn.setTag(null);
                holder.btn.setVisibility(View.GONE);
            } else {
                holder.btn.setVisibility(View.VISIBLE);
                holder.btn.setTag(values.get(position).getId());
            }
            return convertView;
        }

        private Filter mFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the Filter's worker thread, so it reads the shared cancelSearch flag
                // rather than touching the UI.
                if (constraint == null) {
                    return null;
                }
                // Clearing the flag here means a keystroke arriving after this point cancels this
                // pass.
                cancelSearch = false;
                FilterResults filterResults = new FilterResults();
                ArrayList<Client> filteredClients = new ArrayList<Client>();
                ArrayList<Client> inactiveClients = new ArrayList<Client>();
                boolean fShowInactiveClients = Manager.getManager().getShowInactiveClients();
                String search = constraint.toString();

                // The query is split into words on whitespace, commas and semicolons; with
                // non-exact options each word may match a different field, for example "ion 0722"
                // matches a client whose name contains "ion" and whose phone contains "0722".
                String[] query = search.split("[\\s,;]+");
                // Keys are the client field ids to search; the boolean value marks a field as
                // exact (whole, case-insensitive equality against the full search text) or partial
                // (case-insensitive substring of one word).
                SparseBooleanArray searchOptions = Manager.getManager().getClientSearchOptions();
                boolean fCancelled = false;

                for (Client client : getOptionClients(Manager.getManager().getDb().getClients())) {
                    // Disabled clients are left out of every result, with or without search text.
                    if(client.getDisabled())
                        continue ;
                    boolean fFound = true;
                    // Empty search text keeps fFound true, so every enabled client and option row
                    // passes.
                    if(search.length() != 0) {
                        // A newer search has begun; results of this pass would be stale, so it
                        // stops and publishes nothing.
                        if (cancelSearch) { // a newer search was started, drop these results
                            fCancelled = true;
                            break;
                        }
                        fFound = false;
                        String field = "";
                        for (int i = 0; i < query.length && !cancelSearch; ++i) {
                            boolean fWordFound = false;
                            for (int j = 0; j < searchOptions.size() && !cancelSearch; ++j) {
                                field = client.getValueField(searchOptions.keyAt(j));
                                if (searchOptions.valueAt(j)) {   // if option is exact
                                    if (field != null && field.equalsIgnoreCase(search)) {
                                        fWordFound = true;
                                        break;
                                    }
                                } else {    // if option is not exact
                                    if (UserFunctions.containsIgnoreCase(field, query[i])) {
                                        fWordFound = true;
                                        break;
                                    }
                                }
                            }

                            if (!fWordFound) {   // every search word must be found in a client field
                                fFound = false;
                                break;
                            }
                            // A word matched, so the client stays a match unless a later word
                            // fails.
                            fFound = true;
                        }
                    }

                    if (fFound) {
                        // When inactive clients are hidden, their matches are kept apart so they
                        // can still be shown if no active client matches.
                        if (fShowInactiveClients || client.getActive()) {  // show all clients or just the active ones
                            filteredClients.add(client);
                        } else {
                            inactiveClients.add(client);
                        }
                    }

                }

                ArrayList<Client> filtered = null;
                if (!fCancelled) {
                    // Fallback: with search text and no visible match, the inactive matches are
                    // shown instead; for example searching a name that only an inactive client has
                    // still lists that client. With empty text an empty result stays empty.
                    if (filteredClients.size() < 1 && !search.equals("")) {
                        filtered = inactiveClients;
                    } else {
                        filtered = filteredClients;
                    }

                    // Sort by position of the search words in the first non-exact field
                    if(Manager.getManager().getClientSearchSortPosition()) {
                        Locale locale = Locale.US;

                        for(int j=0;j<searchOptions.size();j++) {
                            if(searchOptions.valueAt(j)) // if option is exact
                                continue;
                            final int id = searchOptions.keyAt(j);
                            for (int i = query.length - 1; i > -1 && !cancelSearch; i--) {
                                final String word = query[i].toLowerCase(locale);
                                Collections.sort(filtered, new Comparator<Client>() {
                                    public int compare(Client c1, Client c2) {
                                        String f1 = c1.getValueField(id), f2 = c2.getValueField(id);
                                        return Integer.compare(f1 == null ? -1 : f1.toLowerCase(locale).indexOf(word), f2 == null ? -1 : f2.toLowerCase(locale).indexOf(word));
                                    }
                                });
                            }

                            break;
                        }
                    }
                }

                // A cancelled pass returns a null value list, and publishResults then keeps the
                // current rows.
                filterResults.values = filtered;
                filterResults.count = filtered != null ? filtered.size() : 0;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so values is only replaced here and getView never sees a
                // half-built list.
                if (results.values != null) {
                    values = (ArrayList<Client>) results.values;
                    if(enterPressed) {
                        enterPressed = false;
                        // Enter with exactly one visible row picks it if it is active, skipping
                        // the click; an inactive single match just stays shown.
                        if(values.size() == 1) {
                            Client client = clientsAdapter.getItem(0);
                            if(client.getActive()) {
                                Intent intent = new Intent();
                                intent.putExtra("ClientId", client.getId());
                                ClientsActivity.this.setResult(Activity.RESULT_OK, intent);
                                ClientsActivity.this.onBackPressed();
                                return;
                            }
                        }
                    }

                    // Called only for results that were not auto-selected; after an auto-selection
                    // the activity is closing.
                    notifyDataSetChanged(); // update UI
                }
            }

        };

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Caches the row views in the row's tag so recycled rows skip the lookups; the button
         * listener is bound once and reads the current client id from the button's tag.
         */
        class ViewHolder {
            TextView tv1, tv2;
            ImageButton btn;

            ViewHolder(View v) { // Used to initiaze the views to respective Views
                tv1 = (TextView) v.findViewById(R.id.textView1);
                tv2 = (TextView) v.findViewById(R.id.textView2);
                btn = (ImageButton) v.findViewById(R.id.imageButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open the edit screen for this client
                        openClientEdit((Integer) btn.getTag());
                    }
                });
            }
        }
    }

    /**
     * Opens the edit screen for an existing client under ACTION_EDIT_CLIENT, so a RESULT_OK return
     * redraws the list.
     */
    private void openClientEdit(int clientId) {
        Intent intent = new Intent(ClientsActivity.this, ClientEditActivity.class);
        intent.putExtra("id", clientId);
        startActivityForResult(intent, ACTION_EDIT_CLIENT);
    }

}
