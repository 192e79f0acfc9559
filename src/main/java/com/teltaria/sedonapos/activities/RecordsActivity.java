/*
 * Shows stored documents in six tabs: all documents, fiscal receipts, invoices, cash receipts,
 * notices and orders. The user can narrow the list by number, date range, client, administration
 * and POS terminal, and can reprint, invoice, export or e-mail a chosen document. onCreate hides
 * the list behind a sync layout; an AsyncTask waits until the sync state is no longer 2, calls the
 * document getters in the background and only then adds the tabs. Each filter control writes its
 * value into a field of this activity and ends in a debounced Timer task that calls setFilter on
 * the current tab's FilterableFragment. Reprints open a copies dialog and pass the printers to
 * TeltariaPosApp.checkPrintersPermissionsAndRun, with a callback that saves the document after
 * printing. Export actions store a Runnable in afterPermissionRun and ask for storage permission;
 * onRequestPermissionsResult runs that Runnable once the first result is granted.
 */
package com.teltaria.sedonapos.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.PrinterRunnable;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.DatabaseManager;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.Aviz;
import com.teltaria.sedonapos.pojos.Bon;
import com.teltaria.sedonapos.pojos.Chitanta;
import com.teltaria.sedonapos.pojos.Client;
import com.teltaria.sedonapos.pojos.Comanda;
import com.teltaria.sedonapos.pojos.Document;
import com.teltaria.sedonapos.pojos.Factura;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.Pos;
import com.teltaria.sedonapos.printer.FiscalPrinterController;
import com.teltaria.sedonapos.printer.PrinterController;
import com.teltaria.sedonapos.printer.PrinterService;
import com.teltaria.sedonapos.printer.SaveAvizCallBack;
import com.teltaria.sedonapos.printer.SaveBonCallBack;
import com.teltaria.sedonapos.printer.SaveChitantaCallBack;
import com.teltaria.sedonapos.printer.SaveComandaCallBack;
import com.teltaria.sedonapos.printer.SaveFacturaCallBack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the filter state and the document actions that the tab fragments share. It registers itself
 * with Manager for as long as it is alive, so code holding the Manager can call syncRefresh on it.
 */
public class RecordsActivity extends FragmentActivity {

    /**
     * The receipt waiting for a client choice. addFacturaToBon sets it before starting
     * ClientsActivity with request 998, and onActivityResult clears it after an OK result. A
     * cancelled pick leaves it set until the next request overwrites it.
     */
    private Bon currentBon = null;

    /**
     * Contract for tab fragments that this activity can drive. Fragments that do not implement it
     * are skipped by resetFilter, by the search watcher and by syncRefresh.
     */
    interface FilterableFragment {
        /**
         * Called from a Timer thread, not the UI thread, by both the search debounce and
         * resetFilter.
         */
        void setFilter();
        /**
         * Called from syncRefresh after the background reload has finished and the list layout is
         * visible again.
         */
        void syncRefresh();
    }

    TextView totalDocNrTextBox;
    TextView totalValueTextBox;
    LinearLayout totalValueLayout;
    /**
     * Text of the number search box. The debounced task assigns it on the Timer thread 500 ms
     * after the last edit, so it stays null until the first edit has settled.
     */
    String serialNr;

    /**
     * Start of the date interval; null means no lower bound. It is built with getDate(..., false),
     * while the end date uses true, and the pickers keep start no later than end.
     */
    Date dataInceput;
    Date dataSfarsit;
    private FragmentTabHost mTabHost;
    /**
     * Fragments keyed by tab index, the value returned by mTabHost.getCurrentTab(). This class
     * creates the map and only reads from it; every lookup is checked for null before use.
     */
    HashMap<Integer, Fragment> fragments;

    /**
     * Together with clientId this encodes the client filter: useClient false means all clients,
     * true with clientId null means documents without a client, true with 0 means only documents
     * with a client, and true with a positive id means that one client.
     */
    boolean useClient;
    Integer clientId;
    private TextView clientTextView;

    /**
     * Stay null until a spinner reports a selection or after onNothingSelected. Picking the
     * synthetic first "all" entry sets them to 0.
     */
    Integer adminId = null;
    Integer posId = null;

    /**
     * Written on the UI thread when a filter changes and cleared on the Timer thread when the
     * delayed task starts, hence volatile. It is true from the moment an edit arrives until its
     * debounced filter begins.
     */
    volatile boolean cancelSearch = false;

    /**
     * Shared by the search box and resetFilter, so a new change from either cancels whichever task
     * is still pending. A cancelled Timer cannot schedule again, so each change creates a new one.
     */
    private Timer timer = new Timer();
    /**
     * Formats the date labels as day.month.year with two-digit day and month, for example day 5 of
     * month 3 shows as "05.03." followed by the four-digit year.
     */
    private SimpleDateFormat dfd = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    SearchEditText searchEdit;

    /**
     * Swapped by the sync task: the records layout is hidden and the sync layout shown while
     * documents are being reloaded, then the reverse.
     */
    private LinearLayout recordsLayout;
    private RelativeLayout syncLayout;

    /**
     * Builds all views and listeners first, then starts the sync task. The tabs are only added
     * when that task finishes, so no fragment exists while the documents are still loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);

        recordsLayout = (LinearLayout) findViewById(R.id.records_layout);
        syncLayout = (RelativeLayout) findViewById(R.id.sync_layout);

        fragments = new HashMap<>();

        DatabaseManager db = Manager.getManager().getDb();
        db.getDepartments(false);

        //header goes back to the previous screen
        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // date interval filter
        dataInceput = null;
        dataSfarsit = null;

        // Tabs
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Not run here; it is passed to the sync task and runs from onPostExecute. The progress
        // message it sets is seen the next time syncRefresh shows the sync layout.
        Runnable tabsRunnable = new Runnable() {
            @Override
            public void run() {
                // The order of these calls fixes the tab indexes used as keys into fragments, from
                // 0 for "all" to 5 for "order". The tag "all" is also what findFragmentByTag looks
                // up later.
                setNewTab(mTabHost, "all", R.string.activity_records_all_documents,
                        R.drawable.doc_all_48, RecordsGeneralFragment.class, null);
                setNewTab(mTabHost, "fiscal_receipt", R.string.activity_records_fiscal_receipts,
                        R.drawable.doc_fiscal_receipt_48, RecordsFiscalReceiptFragment.class, null);
                setNewTab(mTabHost, "invoice", R.string.activity_records_invoices,
                        R.drawable.doc_invoice_48, RecordsInvoiceFragment.class, null);
                setNewTab(mTabHost, "cash_receipt", R.string.activity_records_cash_receipts,
                        R.drawable.doc_cash_receipt_48, RecordsCashReceiptFragment.class, null);
                setNewTab(mTabHost, "notice", R.string.activity_records_notices,
                        R.drawable.doc_notice_48, RecordsNoticeFragment.class, null);
                setNewTab(mTabHost, "order", R.string.activity_records_orders,
                        R.drawable.doc_order_48, RecordsOrderFragment.class, null);
                ((TextView) findViewById(R.id.progress_message)).setText(R.string.activity_records_waiting_synchronization);
            }
        };

        // create the textboxes that hold the totals
        totalDocNrTextBox = (TextView) findViewById(R.id.numarBonuri);
        totalValueLayout = (LinearLayout) findViewById(R.id.total_value_container);
        totalValueTextBox = (TextView) findViewById(R.id.totaluriBonuri);

        //search box for documents number
        searchEdit = (SearchEditText) findViewById(R.id.number_search);
        // Debounces typing: each edit restarts a 500 ms wait, and only the last edit of a burst
        // filters. Typing "1" and then "2" within half a second cancels the first task, so
        // setFilter runs once with serialNr "12".
        searchEdit.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable searchedName) {
                cancelSearch = true;
                // The fragment is captured when the edit happens. If the user switches tabs during
                // the delay, the tab that was current at the edit gets filtered.
                final Fragment crFragment = fragments.get(mTabHost.getCurrentTab());
                // Cancelling drops any pending search or filter task. A fresh Timer is needed
                // because the cancelled one rejects schedule calls.
                timer.cancel();
                final Timer searchTimer = new Timer();
                timer = searchTimer;
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, so serialNr is written and
                                // setFilter is called off the UI thread.
                                serialNr = searchedName.toString();
                                cancelSearch = false;
                                if (crFragment != null && crFragment instanceof FilterableFragment) {
                                    ((FilterableFragment) crFragment).setFilter();
                                }
                                // The task cancels its own Timer after the single run so that the
                                // Timer's thread ends.
                                searchTimer.cancel();
                            }
                        },
                        DELAY
                );
            }
        });

        // The right-hand drawable clears the box. setText(null) fires afterTextChanged, so
        // clearing also schedules a filter with an empty serialNr.
        searchEdit.setDrawableClickListener(new DrawableClickListener() {

            public void onClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        searchEdit.setText(null);
                        break;
                    default:
                        break;
                }

            }

        });

        final TextView dataInceputTextView = (TextView) findViewById(R.id.rap_op_day_data_inceput_text);
        final TextView dataSfarsitTextView = (TextView) findViewById(R.id.rap_op_day_data_sfarsit_text);

        // data inceput
        dataInceputTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the current interval dates
                Calendar calendar = Calendar.getInstance();
                // Opens the picker on the current start date, or on today when no start is set.
                calendar.setTime(dataInceput == null ? new Date() : dataInceput);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                TeltariaPosApp.showDatePicker(RecordsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are 0-based, so 1 is added before getDate; March
                        // arrives as 2 and is passed as 3.
                        dataInceput = UserFunctions.getDate(year, monthOfYear+1, dayOfMonth, false);
                        // When the new start falls after the current end, the end moves to the
                        // same picked day (built with true), so the interval never ends up
                        // inverted. With the end on the 10th, picking the 15th as start moves the
                        // end to the 15th.
                        if (dataSfarsit != null) {
                        //fix interval if needed
                            if (dataInceput.compareTo(dataSfarsit) > 0) {
                                dataSfarsit = UserFunctions.getDate(year, monthOfYear+1, dayOfMonth, true);
                                dataSfarsitTextView.setText(dfd.format(dataSfarsit));
                            }
                        }
                        dataInceputTextView.setText(dfd.format(dataInceput));
                        // Refiltering is scheduled only after both labels are updated, so the
                        // fragment sees the corrected pair.
                        resetFilter();
                    }
                }, year, month, day);
            }
        });

        // Clears the start date after confirmation, which removes the lower bound. Returning true
        // consumes the long press so no ordinary click follows it.
        dataInceputTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TeltariaPosApp.showConfirmAlert(RecordsActivity.this, getResources().getString(R.string.activity_records_reset_datetime), new Runnable() {
                    @Override
                    public void run() {
                        dataInceput = null;
                        dataInceputTextView.setText(R.string.general_notset);
                        resetFilter();
                    }
                });
                return true;
            }
        });

        // data sfarsit
        dataSfarsitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the current interval dates
                Calendar calendar = Calendar.getInstance();
                // Same as the start picker: opens on the current end date, or on today when none
                // is set.
                calendar.setTime(dataSfarsit == null ? new Date() : dataSfarsit);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                TeltariaPosApp.showDatePicker(RecordsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // The end is built with the last argument true and the start with false.
                        // If the new end falls before the start, the start moves to the picked day
                        // so the pair stays ordered.
                        dataSfarsit = UserFunctions.getDate(year, monthOfYear+1, dayOfMonth, true);
                        if (dataInceput != null) {
                            //fix interval if needed
                            if (dataSfarsit.compareTo(dataInceput) < 0) {
                                dataInceput = UserFunctions.getDate(year, monthOfYear+1, dayOfMonth, false);
                                dataInceputTextView.setText(dfd.format(dataInceput));
                            }
                        }
                        dataSfarsitTextView.setText(dfd.format(dataSfarsit));
                        resetFilter();
                    }
                }, year, month, day);

            }
        });

        // Clears the end date after confirmation, leaving the interval open at the top. Returning
        // true consumes the long press.
        dataSfarsitTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TeltariaPosApp.showConfirmAlert(RecordsActivity.this, getResources().getString(R.string.activity_records_reset_datetime), new Runnable() {
                    @Override
                    public void run() {
                        dataSfarsit = null;
                        dataSfarsitTextView.setText(R.string.general_notset);
                        resetFilter();
                    }
                });
                return true;
            }
        });

        // client
        clientTextView = (TextView) findViewById(R.id.rap_op_period_client_text);
        // Starts the client picker with request code 997; onActivityResult decodes the answer.
        // Nothing happens while the current tab has no fragment in the map.
        clientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent clientsIntent = new Intent(RecordsActivity.this, ClientsActivity.class);
                Fragment crFragment = fragments.get(mTabHost.getCurrentTab());
                if (crFragment == null) {
                    return;
                }
                // The general and fiscal-receipt tabs pass the literal option 7, and every other
                // tab passes ALL_CLIENTS_OPTION.
                clientsIntent.putExtra("Options", crFragment instanceof RecordsGeneralFragment || crFragment instanceof RecordsFiscalReceiptFragment ?
                        7 : ClientsActivity.ALL_CLIENTS_OPTION);
                startActivityForResult(clientsIntent, 997);
            }
        });

        // The administration filter exists only while an administration is current; otherwise its
        // row is hidden and adminId stays null.
        if (Manager.getManager().getCurrentAdministration() == null) {
            findViewById(R.id.rap_op_period_gestiune_layout).setVisibility(View.GONE);
        } else {
            final Spinner gestiuneSpinner = (Spinner) findViewById(R.id.rap_op_period_gestiune_spinner);
            // A synthetic first entry with id 0 and the "all" label heads the list, so choosing it
            // sets adminId to 0.
            final ArrayList<Gestiune> gestiuniOperator = new ArrayList<>();
            Gestiune admin = new Gestiune();
            admin.setId(0);
            admin.setNume(getResources().getString(R.string.report_local_period_day_toate));
            gestiuniOperator.add(admin);

            // Uses the operator's permitted administrations when that list is non-empty, and
            // otherwise every administration from the database.
            gestiuniOperator.addAll(Manager.getManager().getCurrentOperator().getGestiuniPermise().size() > 0 ?
                    Manager.getManager().getCurrentOperator().getGestiuniPermise() : Manager.getManager().getDb().getAdministrations().getArrayList());

            gestiuneSpinner.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return gestiuniOperator.size();
                }

                @Override
                public Object getItem(int i) {
                    return gestiuniOperator.get(i);
                }

                // Reports the Gestiune id as the row id, so the synthetic first row has id 0.
                @Override
                public long getItemId(int i) {
                    return gestiuniOperator.get(i).getId();
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    View row;
                    // Reuses the recycled row when the spinner supplies one and inflates a new row
                    // only otherwise.
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) RecordsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.activity_reports_admin_row, viewGroup, false);
                    } else {
                        row = view;
                    }

                    TextView gestiuneText = (TextView) row.findViewById(android.R.id.text1);
                    gestiuneText.setText(((Gestiune) getItem(i)).getNume());

                    return row;
                }
            });

            // A Spinner reports its initial selection once it is laid out, so position 0 is
            // normally delivered at start; that sets adminId to 0 and schedules one filter.
            gestiuneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Gestiune dept = (Gestiune) gestiuneSpinner.getItemAtPosition(position);
                    adminId = dept.getId();
                    resetFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    adminId = null;
                    resetFilter();
                }

            });
        }

        // Same pattern for POS terminals: the row is hidden when there is no current POS,
        // otherwise the list starts with a synthetic id 0 "all" entry followed by every terminal
        // from the database.
        if (Manager.getManager().getCurrentPos() == null) {
            findViewById(R.id.rap_op_period_pos_layout).setVisibility(View.GONE);
        } else {
            final Spinner posSpinner = (Spinner) findViewById(R.id.rap_op_period_terminal_spinner);
            final ArrayList<Pos> posuri = new ArrayList<>();
            Pos pos = new Pos();
            pos.setId(0);
            pos.setNume(getResources().getString(R.string.report_local_period_day_toate));
            posuri.add(pos);

            // Unlike the administration list, this one is not limited by the operator; it always
            // lists every terminal from the database.
            posuri.addAll(Manager.getManager().getDb().getPosTerminals().getArrayList());

            posSpinner.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return posuri.size();
                }

                @Override
                public Object getItem(int i) {
                    return posuri.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return posuri.get(i).getId();
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    View row;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) RecordsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.activity_reports_admin_row, viewGroup, false);
                    } else {
                        row = view;
                    }

                    TextView posText = (TextView) row.findViewById(android.R.id.text1);
                    posText.setText(((Pos) getItem(i)).getNume());

                    return row;
                }
            });

            // As with the administration spinner, the initial selection sets posId to 0 and
            // schedules a filter; onNothingSelected sets it back to null.
            posSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Pos pos = (Pos) posSpinner.getItemAtPosition(position);
                    posId = pos.getId();
                    resetFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    posId = null;
                    resetFilter();
                }

            });
        }

        // The sync task comes last so that all views it toggles already exist. Registering with
        // the Manager lets other code reach this activity until onDestroy clears it.
        getSyncAsyncTask(tabsRunnable).execute();
        Manager.getManager().setRecordsActivity(this);
    }

    /**
     * Returns a new task on every call because an AsyncTask can be executed only once. The
     * callback runs on the UI thread after the list layout has been shown again.
     */
    private AsyncTask<Object, Object, Object> getSyncAsyncTask(final Runnable callback) {
        return new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute already runs on the UI thread, so runOnUiThread here runs the swap
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordsLayout.setVisibility(View.GONE);
                        syncLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                //wait for a running synchronization to finish
                while (SyncManager.getInstance().getSyncState() == 2) {}
                //try refreshing local documents
                Manager.getManager().getDb().getReceipts();
                Manager.getManager().getDb().getFacturi();
                Manager.getManager().getDb().getChitante();
                Manager.getManager().getDb().getAvize();
                Manager.getManager().getDb().getComenzi();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                //show tabs if they are hidden
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncLayout.setVisibility(View.GONE);
                        recordsLayout.setVisibility(View.VISIBLE);
                    }
                });
                // At this point the list is visible again, so the callback can add tabs or refresh
                // fragments.
                if (callback != null) {
                    callback.run();
                }
            }
        };
    }

    /**
     * Reloads through a new sync task and then asks every FilterableFragment in the map, not only
     * the current one, to refresh. It does not add tabs again, since only onCreate passes the
     * tab-building Runnable.
     */
    public void syncRefresh() {
        getSyncAsyncTask(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : fragments.values()) {
                    if (fragment instanceof FilterableFragment) {
                        ((FilterableFragment) fragment).syncRefresh();
                    }
                }
            }
        }).execute();
    }

    /**
     * Same debounce as the search box, with a 5 ms delay instead of 500 ms. It shares the timer
     * field, so it replaces any task the search box left pending, and the fragment is the one
     * current when it is called.
     */
    private void resetFilter() {
        cancelSearch = true;
        final Fragment crFragment = fragments.get(mTabHost.getCurrentTab());
        timer.cancel();
        final Timer filterTimer = new Timer();
        timer = filterTimer;
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        cancelSearch = false;
                        if (crFragment != null && crFragment instanceof FilterableFragment) {
                            ((FilterableFragment) crFragment).setFilter();
                        }
                        // Cancels its own Timer after the single run so that the Timer thread
                        // ends.
                        filterTimer.cancel();
                    }
                },
                5
        );
    }

    /**
     * Parses the copies field. Text that is not a whole number gives 1 copy.
     */
    private static int parseCopies(String copiesString) {
        try {
            // Negative text such as "-4" parses to -4, and empty text throws and gives 1; the
            // callers turn values below 1 into 1.
            return Integer.parseInt(copiesString);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * The fragment class is handed to FragmentTabHost, which creates it when the tab is first
     * selected. No bundle is passed by any call here, so fragments get no arguments.
     */
    private void setNewTab(FragmentTabHost mTabHost, String tag, int titleRes, int drawableRes, Class<?> onTabClass, Bundle bundle) {
        TabHost.TabSpec mTab = mTabHost.newTabSpec(tag);
        mTab.setIndicator(getTabIndicator(mTabHost.getContext(), mTabHost.getTabWidget(), titleRes, drawableRes));
        mTabHost.addTab(mTab, onTabClass, bundle);
    }

    /**
     * Inflates with the TabWidget as parent but without attaching, so the row's layout parameters
     * apply and addTab can attach it.
     */
    private View getTabIndicator(Context context, TabWidget tabWidget, int textRes, int drawableRes) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_records_tab, tabWidget, false);
        ImageView img = (ImageView) view.findViewById(R.id.imageView);
        img.setImageResource(drawableRes);
        TextView txt = (TextView) view.findViewById(R.id.textView);
        txt.setText(textRes);
        return view;
    }

    /**
     * The activity unregisters from the Manager before the superclass tears it down, so the
     * Manager does not hold a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Manager.getManager().setRecordsActivity(null);
        super.onDestroy();
    }

    /**
     * Dispatches by request code: 997 comes from the client filter, 998 from the client pick in
     * addFacturaToBon, and 999 from the cash receipt flow in addChitantaToFactura.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 997) {
            // A cancelled pick or a result without extras changes nothing, and no refilter runs.
            if (resultCode != RESULT_OK) {
                return;
            }

            Bundle extras = resultIntent.getExtras();
            if (extras == null){
                return;
            }

            // ALL_CLIENTS_OPTION clears the client filter. NO_REGISTERED_CLIENTS_OPTION keeps only
            // documents without a client (clientId null), and ONLY_REGISTERED_CLIENTS_OPTION keeps
            // only documents with a client (clientId 0). Any other option sets useClient and
            // leaves clientId as it was.
            if (extras.containsKey("Option")) {
                int optionSelected = extras.getInt("Option");
                if (optionSelected == ClientsActivity.ALL_CLIENTS_OPTION) {
                    useClient = false;
                    clientId = null;
                } else { //documents without a client or only documents with a client
                    useClient = true;
                    if (optionSelected == ClientsActivity.NO_REGISTERED_CLIENTS_OPTION) {
                        clientId = null;
                    } else if (optionSelected == ClientsActivity.ONLY_REGISTERED_CLIENTS_OPTION) {
                        clientId = 0;
                    }
                }
            } else {
                //get only documents of a specific client
                if (extras.containsKey("ClientId")) {
                    useClient = true;
                    clientId = resultIntent.getIntExtra("ClientId", 0);
                }
            }

            // Picks the label from the same state the filter uses. With useClient true and
            // clientId 42, the name of client 42 is looked up in the database's client map.
            clientTextView.setText(
                    !useClient ? getString(R.string.report_local_period_day_toti_clientii) :
                            clientId == null ? getString(R.string.report_local_period_day_fara_clienti) : (
                                    (clientId == 0 ? getString(R.string.report_local_period_day_doar_clienti) :
                                            Manager.getManager().getDb().getClients().get(clientId).getName())
                            )
            );
            // Refilters after the label is updated, whichever branch changed the state.
            resetFilter();
        } else if (requestCode == 998) {
            // A picked client id of 0 means none was chosen, so no invoice is made; currentBon is
            // cleared either way once the result is OK.
            if (resultCode == RESULT_OK) {
                int clientId = resultIntent.getIntExtra("ClientId", 0);
                if (clientId != 0) {
                    printFactura(currentBon, clientId);
                }
                currentBon = null;
            }
        } else if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                // Only the general tab, found by its tag "all", receives the new cash receipt,
                // looked up in the database by the returned IdChitanta, and only when that
                // fragment exists.
                Fragment crFragment = getSupportFragmentManager().findFragmentByTag("all");
                if (crFragment != null && crFragment instanceof RecordsGeneralFragment) {
                    ((RecordsGeneralFragment) crFragment).addDocument(
                            (Document) Manager.getManager().getDb().getChitante().get(resultIntent.getIntExtra("IdChitanta", 0))
                    );
                }
            }
        }
    }

    //callback used when asking for write permission
    Runnable afterPermissionRun;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The stored action runs only when the first result is granted. A denial does nothing.
        if (requestCode == TeltariaPosApp.PERMISSIONS_REQUEST_USE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // savePdf and sendEmail store their action just before asking, so the action run here
            // is always the most recently requested one.
            if (afterPermissionRun != null) {
                afterPermissionRun.run();
            }
            return;
        }
    }

    /**
     * Runs the checks in order and shows the first failing reason: the invoice was made from a
     * receipt, it has already been collected, its administration differs, or cash receipts are not
     * enabled. The administration check compares the objects themselves with !=, not their ids.
     */
    public void addChitantaToFactura(Factura factura) {
        if (factura.getFrom_bon()) {
            TeltariaPosApp.showAlert(this, getString(R.string.activity_records_factura_asociata_bon));
        } else if (factura.incasata()) {
            TeltariaPosApp.showAlert(this, getString(R.string.activity_records_factura_deja_incasata));
        } else if (Manager.getManager().getCurrentAdministration() != factura.getGestiune()) {
            TeltariaPosApp.showAlert(this, getString(R.string.activity_records_gestiune_diferita_factura));
        } else if (!Manager.getManager().getCashReceiptActive()) {
            TeltariaPosApp.showAlert(this, getString(R.string.basket_no_cash_receipt_permission));
        } else {
            // The new cash receipt comes back through request 999, and onActivityResult adds it to
            // the general tab.
            Intent intent = new Intent(this, FacturareActivity.class);
            intent.putExtra("Action", FacturareActivity.ACTION_FROM_RECORDS_CHITANTA_FOR_FACTURA);
            intent.putExtra("IdFactura", factura.getId());
            startActivityForResult(intent, 999);
        }
    }

    /**
     * Refuses a receipt that already has an invoice, one from another administration (compared as
     * objects with !=), or any receipt when invoices are not enabled. Otherwise it asks for
     * confirmation and then invoices with the receipt's own client, or first lets the user pick a
     * client through request 998.
     */
    public void addFacturaToBon(final Bon item) {
        if (item.getId_factura() != null) {
            TeltariaPosApp.showAlert(this, getString(R.string.activity_records_bon_deja_are_factura));
        } else if (Manager.getManager().getCurrentAdministration() != item.getGestiune()) {
            TeltariaPosApp.showAlert(this, getString(R.string.activity_records_gestiune_diferita_bon));
        } else if (!Manager.getManager().getInvoiceActive()) {
            TeltariaPosApp.showAlert(this, getString(R.string.basket_no_invoice_permission));
        } else {
            TeltariaPosApp.showConfirmAlert(this, getString(R.string.activity_records_bon_factura_confirm), new Runnable() {
                @Override
                public void run() {
                    // With no client on the receipt it is parked in currentBon, because the client
                    // only arrives later in onActivityResult.
                    if (item.getClient() == null) {
                        currentBon = item;
                        Intent intent = new Intent(RecordsActivity.this, ClientsActivity.class);
                        startActivityForResult(intent, 998);
                    } else {
                        printFactura(item, item.getId_client());
                    }
                }
            });
        }
    }

    /**
     * Reprints a receipt. In the one-printer fiscal case it checks before showing the dialog
     * whether the receipt is queued or already printed, and hides the copies field. Every other
     * case shows the copies field pre-filled with the receipt copy setting.
     */
    void printBon(final Bon item, final View view) {
        final ArrayList<PrinterController> bonPrinters = PrinterService.getPrinters(Document.DOC_BON);
        if (bonPrinters.size() == 0) {
            TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_pay_no_fiscal_receipt_printer));
        } else {
            final Dialog alert = new Dialog(RecordsActivity.this, R.style.ThemeDialogCustom);
            alert.setContentView(R.layout.activity_records_reprint_dialog);
            final EditText copiesEdit = (EditText) alert.findViewById(R.id.copiesEditTxt);
            // The field accepts a sign and decimals, so text such as "-2" or "1.5" can reach
            // parseCopies; "1.5" gives 1.
            copiesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // True when the setting to also print a non-fiscal receipt is off.
            final boolean doNotPrintNonFiscalReceipt = !Manager.getManager().getBonPrintNonFiscalReceipt();
            final boolean onlyFiscal;
            // onlyFiscal is chosen only with exactly one printer that is fiscal and with
            // non-fiscal printing off; in that case exactly one copy is printed.
            if (bonPrinters.size() == 1 && bonPrinters.get(0).getPrinterType().fiscal && doNotPrintNonFiscalReceipt) {
                onlyFiscal = true;
                // A receipt already queued on the fiscal printer, or one whose getPrintStatus
                // returns 2, shows an alert and no dialog opens.
                if (bonPrinters.get(0) instanceof FiscalPrinterController && ((FiscalPrinterController)bonPrinters.get(0)).isReceiptInQueue(item.getId())) {
                    TeltariaPosApp.showAlert(this, getString(R.string.activity_records_fiscal_receipt_in_queue));
                    return;
                } else if (item.getPrintStatus() == 2) {
                    TeltariaPosApp.showAlert(this, getString(R.string.activity_records_fiscal_receipt_printed));
                    return;
                } else {
                    ((TextView)
                            alert.findViewById(R.id.alertMsg)
                    ).setText(R.string.activity_records_fiscal_reprint_receipt);
                    alert.findViewById(R.id.copiesLayout).setVisibility(View.GONE);
                }
            } else {
                ((TextView)
                        alert.findViewById(R.id.alertMsg)
                ).setText(R.string.activity_records_reprint_fiscal_receipt);
                // In this case the dialog asks for the number of copies, starting from
                // getBonCopies.
                onlyFiscal = false;
                copiesEdit.setText(String.valueOf(Manager.getManager().getBonCopies()));
            }

            alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                // These flags live as long as this OK listener. After an alert has been shown
                // once, the same check is skipped in later run calls, so the next one goes on to
                // print.
                boolean shownReceiptInQueue = false;
                boolean shownReceiptPrinted = false;

                @Override
                public void onClick(View v) {
                    String copiesString = copiesEdit.getText().toString();
                    // Empty text or the onlyFiscal case gives 1; otherwise parseCopies decides, so
                    // "3" gives 3 and "abc" gives 1.
                    final int copies = onlyFiscal || copiesString.length() == 0 ? 1 : parseCopies(copiesString);

                    TeltariaPosApp.checkPrintersPermissionsAndRun(bonPrinters, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printerController) {
                            String validationResult = printerController.validate(item);
                            if (validationResult != null) {
                                TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                            } else {
                                // A printer counts as fiscal if this is the onlyFiscal case or its
                                // printer type says so.
                                boolean isFiscalPrinter = onlyFiscal || printerController.getPrinterType().fiscal;
                                //for fiscal bon printers, check if the receipt is already in queue or printed
                                if (isFiscalPrinter && doNotPrintNonFiscalReceipt) {
                                    if (!shownReceiptInQueue && printerController instanceof FiscalPrinterController &&
                                            ((FiscalPrinterController)printerController).isReceiptInQueue(item.getId())) {
                                        TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_records_fiscal_receipt_in_queue));
                                        shownReceiptInQueue = true;
                                        return;
                                    } else if (!shownReceiptPrinted && item.getPrintStatus() == 2) {
                                        TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_records_fiscal_receipt_printed));
                                        shownReceiptPrinted = true;
                                        return;
                                    }
                                    // The fiscal path ignores the entered copies and always prints
                                    // one.
                                    item.setCopies(1);
                                } else {
                                    // Other printers use the entered count, with zero and
                                    // negatives raised to 1: "0" becomes 1 and "4" stays 4.
                                    item.setCopies(copies >= 1 ? copies : 1);
                                }
                                // The printer calls onSave with the outcome, and the receipt is
                                // stored through saveBon with the printer's completed and toServer
                                // flags and a fixed true as the last argument.
                                printerController.print(item, new SaveBonCallBack() {
                                    @Override
                                    public boolean onSave(Bon item, boolean completed, boolean toServer) {
                                        return Manager.getManager().getDb().saveBon(item, completed, toServer, true);
                                    }
                                });
                            }
                        }
                    }, null);
                    // The dialog closes right after the printers are handed over; it does not wait
                    // for printing to finish.
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Reprints an existing invoice. The copy count is read once and set on the invoice before any
     * printer runs, so every printer uses the same count; empty, unparsable, zero or negative text
     * all give 1.
     */
    void printFactura(final Factura item, View view) {
        final ArrayList<PrinterController> facturaPrinters = PrinterService.getPrinters(Document.DOC_FACTURA);
        if (facturaPrinters.size() == 0) {
            TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_facturare_no_invoice_printer));
        } else {
            final Dialog alert = new Dialog(RecordsActivity.this, R.style.ThemeDialogCustom);
            alert.setContentView(R.layout.activity_records_reprint_dialog);
            ((TextView)
                alert.findViewById(R.id.alertMsg)
            ).setText(R.string.activity_records_reprint_invoice);
            final EditText copiesEdit = (EditText) alert.findViewById(R.id.copiesEditTxt);
            copiesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            copiesEdit.setText(String.valueOf(Manager.getManager().getFacturaCopies()));
            alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String copiesString = copiesEdit.getText().toString();
                    int copies = copiesString.length() == 0 ? 1 : parseCopies(copiesString);
                    // For example "-2" parses to -2 and is stored as 1, while "2" is stored as 2.
                    item.setCopies(copies <= 0 ? 1 : copies);

                    TeltariaPosApp.checkPrintersPermissionsAndRun(facturaPrinters, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printerController) {
                            String validationResult = printerController.validate(item);
                            if (validationResult != null) {
                                TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                            } else {
                                // After printing, the invoice is saved with the printer's
                                // completed flag and true as the last argument.
                                printerController.print(item, new SaveFacturaCallBack() {
                                    @Override
                                    public boolean onSave(Factura item, boolean completed) {
                                        return Manager.getManager().getDb().saveFactura(item, completed, true);
                                    }
                                });
                            }
                        }
                    }, null);
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Same flow for a notice; the copies field starts from getFacturaCopies, the invoice copy
     * setting.
     */
    void printAviz(final Aviz item, View view) {
        final ArrayList<PrinterController> avizePrinters = PrinterService.getPrinters(Document.DOC_AVIZ);
        if (avizePrinters.size() == 0) {
            TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_aviz_no_printer));
        } else {
            final Dialog alert = new Dialog(RecordsActivity.this, R.style.ThemeDialogCustom);
            alert.setContentView(R.layout.activity_records_reprint_dialog);
            ((TextView)
                alert.findViewById(R.id.alertMsg)
            ).setText(R.string.activity_records_reprint_notice);
            final EditText copiesEdit = (EditText) alert.findViewById(R.id.copiesEditTxt);
            copiesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            copiesEdit.setText(String.valueOf(Manager.getManager().getFacturaCopies()));
            alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String copiesString = copiesEdit.getText().toString();
                    int copies = copiesString.length() == 0 ? 1 : parseCopies(copiesString);
                    // Values below 1, including unparsable text, end up as one copy.
                    item.setCopies(copies <= 0 ? 1 : copies);

                    TeltariaPosApp.checkPrintersPermissionsAndRun(avizePrinters, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printerController) {
                            String validationResult = printerController.validate(item);
                            if (validationResult != null) {
                                TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                            } else {
                                printerController.print(item, new SaveAvizCallBack() {
                                    @Override
                                    public boolean onSave(Aviz item, boolean completed) {
                                        // The save callback passes only the item and the printer's
                                        // completed flag to saveAviz.
                                        return Manager.getManager().getDb().saveAviz(item, completed);
                                    }
                                });
                            }
                        }
                    }, null);
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Same flow for a cash receipt, with the copies field starting from getChitantaCopies.
     */
    void printChitanta(final Chitanta item, View view) {
        final ArrayList<PrinterController> chitantaPrinters = PrinterService.getPrinters(Document.DOC_CHITANTA);
        if (chitantaPrinters.size() == 0) {
            TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_facturare_no_cash_receipt_printer));
        } else {
            final Dialog alert = new Dialog(RecordsActivity.this, R.style.ThemeDialogCustom);
            alert.setContentView(R.layout.activity_records_reprint_dialog);
            ((TextView)
                alert.findViewById(R.id.alertMsg)
            ).setText(R.string.activity_records_reprint_cash_receipt);
            final EditText copiesEdit = (EditText) alert.findViewById(R.id.copiesEditTxt);
            copiesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            copiesEdit.setText(String.valueOf(Manager.getManager().getChitantaCopies()));

            alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String copiesString = copiesEdit.getText().toString();
                    int copies = copiesString.length() == 0 ? 1 : parseCopies(copiesString);
                    item.setCopies(copies <= 0 ? 1 : copies);

                    TeltariaPosApp.checkPrintersPermissionsAndRun(chitantaPrinters, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printerController) {
                            String validationResult = printerController.validate(item);
                            if (validationResult != null) {
                                TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                            } else {
                                printerController.print(item, new SaveChitantaCallBack() {
                                    @Override
                                    public boolean onSave(Chitanta item) {
                                        return Manager.getManager().getDb().saveChitanta(item, true);
                                    }
                                });
                            }
                        }
                    }, null);
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Same flow for an order, with the copies field starting from getComandaCopies.
     */
    void printComanda(final Comanda item, View view) {
        final ArrayList<PrinterController> comandaPrinters = PrinterService.getPrinters(Document.DOC_COMANDA);
        if (comandaPrinters.size() == 0) {
            TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_comanda_no_printer));
        } else {
            final Dialog alert = new Dialog(RecordsActivity.this, R.style.ThemeDialogCustom);
            alert.setContentView(R.layout.activity_records_reprint_dialog);
            ((TextView)
                alert.findViewById(R.id.alertMsg)
            ).setText(R.string.activity_records_reprint_order);
            final EditText copiesEdit = (EditText) alert.findViewById(R.id.copiesEditTxt);
            copiesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            copiesEdit.setText(String.valueOf(Manager.getManager().getComandaCopies()));

            alert.findViewById(R.id.alertAnulBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            alert.findViewById(R.id.alertOkBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String copiesString = copiesEdit.getText().toString();
                    int copies = copiesString.length() == 0 ? 1 : parseCopies(copiesString);
                    item.setCopies(copies <= 0 ? 1 : copies);

                    TeltariaPosApp.checkPrintersPermissionsAndRun(comandaPrinters, 0, new PrinterRunnable() {
                        @Override
                        public void run(PrinterController printerController) {
                            String validationResult = printerController.validate(item);
                            if (validationResult != null) {
                                TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                            } else {
                                printerController.print(item, new SaveComandaCallBack() {
                                    @Override
                                    public boolean onSave(Comanda item, boolean completed) {
                                        // Saves the order with the printer's completed flag only.
                                        return Manager.getManager().getDb().saveComanda(item, completed);
                                    }
                                });
                            }
                        }
                    }, null);
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Creates a new invoice for a receipt and the given client. It uses the current
     * administration, POS and next invoice number, marks the invoice as made from a receipt, and
     * records one payment equal to the receipt total. Saving, linking the receipt and showing it
     * in the general tab follow.
     */
    private void printFactura(final Bon bon, final Integer clientId) {
        final Factura factura = new Factura();
        factura.setGestiune(Manager.getManager().getCurrentAdministration());
        factura.setPos(Manager.getManager().getCurrentPos());
        factura.setFrom_bon(true);
        factura.setFrom_aviz(false);
        factura.setId_client(clientId);
        factura.setNumar(Manager.getManager().getFacturaCurrentNumber());
        // The receipt is attached before the total is calculated and before the payment is added.
        factura.getBonuri().add(bon);
        factura.calculateTotalFactura();
        factura.addIncasare(bon, bon.getTotal());
        factura.setCopies(Manager.getManager().getFacturaCopies());

        ArrayList<PrinterController> printers = PrinterService.getPrinters(Document.DOC_FACTURA);
        // With printers, every printer validates the new invoice first; the first failure shows
        // its message and returns before anything is saved.
        if (printers.size() > 0) {
            for (PrinterController printerController : printers) {
                String validationResult = printerController.validate(factura);
                if (validationResult != null) {
                    TeltariaPosApp.showAlert(RecordsActivity.this, validationResult);
                    return;
                }
            }

            // The invoice is saved before its id is copied into the receipt, and a failed save
            // stops before the receipt is touched.
            if (!Manager.getManager().getDb().saveFactura(factura, true, false)) {
                TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.controller_eroare_salvare_factura));
                return;
            }

            // The receipt is linked to the invoice and client and saved with false as the last
            // argument; the last argument is true in the branch without printers.
            bon.setId_factura(factura.getId());
            bon.setId_client(clientId);
            if (!Manager.getManager().getDb().saveBon(bon, false, false, false)) {
                TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.controller_eroare_salvare_bon));
                return;
            }

            // Printing happens only after both records are saved; the print callback saves the
            // invoice again with the printer's completed flag.
            TeltariaPosApp.checkPrintersPermissionsAndRun(printers, 0, new PrinterRunnable() {
                @Override
                public void run(PrinterController printerController) {
                    printerController.print(factura, new SaveFacturaCallBack() {
                        @Override
                        public boolean onSave(Factura item, boolean completed) {
                            return Manager.getManager().getDb().saveFactura(item, completed, true);
                        }
                    });
                }
            }, null);
        } else {
            // Without printers the invoice and the receipt are still saved, so the invoice exists
            // even though nothing was printed.
            if (!Manager.getManager().getDb().saveFactura(factura, true, false)) {
                TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.controller_eroare_salvare_factura));
                return;
            }

            bon.setId_factura(factura.getId());
            bon.setId_client(clientId);
            if (!Manager.getManager().getDb().saveBon(bon, false, false, true)) {
                TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.controller_eroare_salvare_bon));
                return;
            }

            // When the missing-printer warning is enabled, the invoice is added to the general tab
            // only from the warning's Runnable, and the method returns so it is not added twice.
            if (Manager.getManager().getFacturaPrinterWarning()) {
                TeltariaPosApp.showNoPrinterAlert(RecordsActivity.this, getString(R.string.activity_facturare_no_invoice_printer_confirm), Document.DOC_FACTURA, new Runnable() {
                    @Override
                    public void run() {
                        Fragment crFragment = getSupportFragmentManager().findFragmentByTag("all");
                        if (crFragment != null && crFragment instanceof RecordsGeneralFragment) {
                            ((RecordsGeneralFragment) crFragment).addDocument(factura);
                        }
                    }
                });
                return;
            }
        }
        // Reached after the printers were handed over, or when there are no printers and no
        // warning. Only the general tab receives the invoice, and only if it exists.
        Fragment crFragment = getSupportFragmentManager().findFragmentByTag("all");
        if (crFragment != null && crFragment instanceof RecordsGeneralFragment) {
            ((RecordsGeneralFragment) crFragment).addDocument(factura);
        }
    }

    /**
     * Writes the document as JSON to <external storage>/TeltariaPOS/export/<type
     * label>_<serie>_<numar>.json. Types 1, 2 and 5 include the series; types 4 and 3 have none.
     * Any other type returns null. An existing file with the same name is overwritten.
     */
    private File getJsonFile(Document doc){
        try {
            File jsonFile = null;
            if(doc.getDocumentType() == Document.DOC_FACTURA) {
                jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_factura) + "_" + ((Factura)doc).getSerie() + "_" + doc.getNumar() + ".json");
            } else if(doc.getDocumentType() == Document.DOC_CHITANTA) {
                jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_chitanta) + "_" + ((Chitanta)doc).getSerie() + "_" + doc.getNumar() + ".json");
            } else if(doc.getDocumentType() == Document.DOC_AVIZ) {
                jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_aviz) + "_" + ((Aviz)doc).getSerie() + "_" + doc.getNumar() + ".json");
            } else if(doc.getDocumentType() == Document.DOC_COMANDA) {
                jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_comanda) + "_" + doc.getNumar() + ".json");
            } else if(doc.getDocumentType() == Document.DOC_BON) {
                jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_bon) + "_" + doc.getNumar() + ".json");
            } else {
                return null;
            }

            // Creates the export directory when needed. If that fails, the alert is shown and
            // nothing is written.
            if (!checkFileWrite(jsonFile)) {
                return null;
            }

            PrintWriter out = new PrintWriter(jsonFile);
            // Dates are written with a numeric zone offset, such as +0200 at the end of each
            // timestamp, rather than Gson's default format.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            out.println(gson.toJson(doc));
            out.close();

            return jsonFile;
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only makes sure the parent directory exists. It returns true when the directory is already
     * there or mkdirs succeeds, and it does not test whether the file itself can be written.
     */
    private boolean checkFileWrite(File file) {
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                TeltariaPosApp.showAlert(this, getString(R.string.sd_write_error));
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a PDF next to the JSON export, using the same name with a .pdf extension; the local
     * named jsonFile holds the .pdf path. Invoices, cash receipts, notices and orders are handled,
     * while fiscal receipts and any other type return null.
     */
    private File getPdfDocument(Document doc) {
        try {
            if(doc.getDocumentType() == Document.DOC_FACTURA) {
                File jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_factura) + "_" + ((Factura)doc).getSerie() + "_" + doc.getNumar() + ".pdf");
                if (!checkFileWrite(jsonFile)) {
                    return null;
                }
                // The Manager writes the PDF into this stream, and the stream is closed afterwards
                // to flush the buffer into the file.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(jsonFile));
                Manager.getManager().writeFacturaPdfFormat((Factura)doc, os);
                os.close();
                return jsonFile;
            } else if(doc.getDocumentType() == Document.DOC_CHITANTA) {
                File jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_chitanta) + "_" + ((Chitanta)doc).getSerie() + "_" + doc.getNumar() + ".pdf");
                if (!checkFileWrite(jsonFile)) {
                    return null;
                }
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(jsonFile));
                Manager.getManager().writeChitantaPdfFormat((Chitanta)doc, os);
                os.close();
                return jsonFile;
            } else if(doc.getDocumentType() == Document.DOC_AVIZ) {
                File jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_aviz) + "_" + ((Aviz)doc).getSerie() + "_" + doc.getNumar() + ".pdf");
                if (!checkFileWrite(jsonFile)) {
                    return null;
                }
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(jsonFile));
                Manager.getManager().writeAvizPdfFormat((Aviz)doc, os);
                os.close();
                return jsonFile;
            } else if(doc.getDocumentType() == Document.DOC_COMANDA) {
                File jsonFile = new File(Environment.getExternalStorageDirectory() + "/TeltariaPOS/export/" + getString(R.string.settings_page_documents_comanda) + "_" + doc.getNumar() + ".pdf");
                if (!checkFileWrite(jsonFile)) {
                    return null;
                }
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(jsonFile));
                Manager.getManager().writeComandaPdfFormat((Comanda)doc, os);
                os.close();
                return jsonFile;
            } else {
                return null;
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the PDF and opens it in a viewer once storage permission is granted;
     * onRequestPermissionsResult runs the stored action after a grant. A null file, for example
     * from a fiscal receipt, does nothing.
     */
    public void savePdf(final Document doc) {
        afterPermissionRun = new Runnable() {
            @Override
            public void run() {
                File file = getPdfDocument(doc);
                if (file != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // FileProvider turns the file into a content URI; this authority string has to
                    // match the provider declared in the manifest.
                    Uri uri = FileProvider.getUriForFile(RecordsActivity.this, "com.teltaria.sedonapos.fileProvider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    // Gives the viewer read access to that one URI; without the flag it could not
                    // open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_records_no_app));
                    }
                }
            }
        };
        TeltariaPosApp.askStoragePermission(this, false, afterPermissionRun);
    }

    /**
     * E-mails the document with its JSON export and PDF attached, once storage permission is
     * granted and external storage is mounted.
     */
    public void sendEmail(final Document doc, final String title, final String message, final String copyEmail) {
        afterPermissionRun = new Runnable() {
            @Override
            public void run() {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.sdcard_unavailable));
                } else {
                    // The client's e-mail, when present, replaces copyEmail as the recipient; when
                    // both are null no recipient is filled in.
                    String sendTo = copyEmail;
                    if (doc.getClient() != null && doc.getClient().getEmail() != null) {
                        sendTo = doc.getClient().getEmail();
                    }
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // The message/rfc822 type narrows the chooser to apps that handle e-mail.
                    emailIntent.setType("message/rfc822");
                    if (sendTo != null) {
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { sendTo });
                    }
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                    // Each file is attached only if it was created and can be read. A fiscal
                    // receipt gets only the JSON because getPdfDocument returns null for it, and
                    // if both files fail the mail is sent with no attachment.
                    ArrayList<Uri> uris = new ArrayList<>();

                    File jsonFile = getJsonFile(doc);
                    if(jsonFile != null && jsonFile.exists() && jsonFile.canRead()) {
                        Uri uri = FileProvider.getUriForFile(RecordsActivity.this, "com.teltaria.sedonapos.fileProvider", jsonFile);
                        uris.add(uri);
                    }
                    File pdfFile = getPdfDocument(doc);
                    if(pdfFile != null && pdfFile.exists() && pdfFile.canRead()) {
                        Uri uri = FileProvider.getUriForFile(RecordsActivity.this, "com.teltaria.sedonapos.fileProvider", pdfFile);
                        uris.add(uri);
                    }

                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    try {
                        // The chooser has an empty title; a missing mail app shows the same alert
                        // as savePdf.
                        startActivity(Intent.createChooser(emailIntent, ""));
                    } catch(ActivityNotFoundException e) {
                        TeltariaPosApp.showAlert(RecordsActivity.this, getString(R.string.activity_records_no_app));
                    }
                }
            }
        };
        TeltariaPosApp.askStoragePermission(this, false, afterPermissionRun);
    }
}
