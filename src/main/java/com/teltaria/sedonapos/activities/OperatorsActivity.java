/*
 * Operator selection screen: it lists the active operators, lets the user pick a default Gestiune
 * and Pos through two spinners, and shows the sync status reported by SyncManager. Tapping an
 * operator opens a NumericKeyboardDialog that checks the PIN, then steps through up to two more
 * pages to choose the current Gestiune and Pos before it opens BasketActivity. Defaults can also
 * come from the Manager's base URL params, which setDefaultAdminAndPos parses on create and again
 * on each idle sync refresh. SyncManager reports back through WeakRefHandler, whose messages
 * refresh either the sync panel or the operator list. All chosen defaults and current selections
 * are stored on the Manager singleton rather than in this activity.
 */
package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.library.UserFunctions;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.managers.SyncManager;
import com.teltaria.sedonapos.pojos.Gestiune;
import com.teltaria.sedonapos.pojos.Operator;
import com.teltaria.sedonapos.pojos.Pos;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OperatorsActivity extends Activity {

	/**
	 * Created once by setAdapter; later calls only notify it, and it always reads the
	 * activeOperators field, so replacing that list is enough to refresh the rows.
	 */
	private BaseAdapter lvAdapter = null;
	private ArrayList<Operator> activeOperators;
	/**
	 * Active Gestiune objects in spinner order, offset by one from the spinner rows because row 0
	 * is the "none" placeholder, so spinner position p maps to gestiuni.get(p - 1).
	 */
	private ArrayList<Gestiune> gestiuni = new ArrayList<Gestiune>();
	/**
	 * Same layout as gestiuni but for Pos rows; the Pos page of the PIN dialog also lists these
	 * directly.
	 */
	private ArrayList<Pos> posuri = new ArrayList<Pos>();
	private ListView LV;
	
	/**
	 * Formats the last sync date; Locale.US keeps the digits and separators fixed whatever locale
	 * the app switches to.
	 */
	private SimpleDateFormat dfd;
	private Handler handler;
	private TextView lastSyncDate, lastSyncError, syncProgressMessage,
			currentServerAddressTxtView;
	private ProgressBar syncProgressBar;
	private SyncManager syncManager;		 
	private ImageButton changeServerAddressBtn;
	private Spinner adminSpinner, posSpinner;
	private Integer adminIdParam, posIdParam;	
	ArrayAdapter<String> adminAdapter, posAdapter;
	/**
	 * True when the base URL params contain both "admin=" and "pos="; it forces a Gestiune and a
	 * Pos to be chosen before any operator can proceed, and it allows the change-server button
	 * after a failed sync.
	 */
	private boolean hasUrlParams;

	/**
	 * Backing list of adminAdapter: the placeholder first, then one name per entry of gestiuni.
	 */
	List<String> adminNameList = new ArrayList<String>();
	List<String> posNameList = new ArrayList<String>();
	
	
	
	/**
	 * Unregisters the handler so SyncManager no longer posts updates to this activity once it is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		if (syncManager != null && handler != null) {
			syncManager.removeHandler(handler);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Compares only the language part of the locales; when it differs, the default locale and
		// the base context resources are switched to the Manager's current locale.
		if(getResources().getConfiguration().locale.getLanguage().compareTo(Manager.getManager().getCurrentLocale().getLanguage()) != 0){
			Locale.setDefault(Manager.getManager().getCurrentLocale());
			Configuration config  = new Configuration(); 
			config.locale = Manager.getManager().getCurrentLocale();
			getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operators);

		// The pattern yields values such as "05.03.2024 14:07:09" for the last-sync label.
		dfd = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

		LV = (ListView) findViewById(R.id.operator_list);
		LV.setEmptyView(findViewById(android.R.id.empty));

		lastSyncDate = (TextView) findViewById(R.id.sync_last_sync_date);
		lastSyncError = (TextView) findViewById(R.id.sync_last_sync_status);
		Button syncNowButton = (Button) findViewById(R.id.sync_now_button);
		syncNowButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The sync button does not start the sync itself; it hands syncRun to
				// askReadPhonePermission together with this activity.
				TeltariaPosApp.askReadPhonePermission(OperatorsActivity.this, false, syncRun);

			}
		});

		syncProgressBar = (ProgressBar) findViewById(R.id.sync_progress);
		syncProgressMessage = (TextView) findViewById(R.id.sync_progress_message);

		syncManager = SyncManager.getInstance();
		
		final LinearLayout syncPageLayout = (LinearLayout) findViewById(R.id.sync_page_layout);
		final LinearLayout defaultOptionsTable = (TableLayout) findViewById(R.id.default_options_table );
		LinearLayout settingsTitle = (LinearLayout) findViewById(R.id.settings_title_layout);
		
		// Runs before the spinners are filled so that any defaults taken from the URL params are
		// already on the Manager when the lists pick their selected rows.
		setDefaultAdminAndPos();				
		currentServerAddressTxtView = (TextView) findViewById(R.id.account_current_server_label);
		upadateServerAddress();
		
		adminSpinner = (Spinner) findViewById(R.id.administration_spinner);
		adminAdapter = new ArrayAdapter<String>(OperatorsActivity.this, R.layout.simple_spinner_item, adminNameList);
		adminSpinner.setAdapter(adminAdapter);
		// Fills the list after the adapter is attached; the placeholder row and the selection of
		// the current default are set inside.
		prepareAdminSpinnerList();
		adminAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		adminSpinner.setFocusable(true);
		adminSpinner.setFocusableInTouchMode(true);
		// Returning false lets the spinner still handle the touch normally; the listener only
		// moves focus to the spinner on a press.
		adminSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	adminSpinner.requestFocus();
		        }
		        return false;
			}
		});
		adminSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int itemPosition, long arg3) {
				// Row 0 is the placeholder, so choosing it stores null as the default; row 2, for
				// example, stores gestiuni.get(1).
				Gestiune itemAdmin = (itemPosition > 0) ? gestiuni.get(itemPosition - 1) : null; 
				Manager.getManager().setDefaultAdmininistration(itemAdmin);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		posSpinner = (Spinner) findViewById(R.id.pos_spinner);
		posAdapter = new ArrayAdapter<String>(OperatorsActivity.this, R.layout.simple_spinner_item, posNameList);
		posSpinner.setAdapter(posAdapter);
		preparePosSpinnerList();
		posAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		posSpinner.setFocusable(true);
		posSpinner.setFocusableInTouchMode(true);
		posSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN) { 
		        	posSpinner.requestFocus();
		        }
		        return false;
			}
		});
		posSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int itemPosition, long arg3) {
				// Same mapping as the Gestiune spinner: row 0 clears the default Pos, and row p
				// stores posuri.get(p - 1).
				Pos itemPos = (itemPosition > 0) ? posuri.get(itemPosition - 1) : null; 
				Manager.getManager().setDefaultPos(itemPos);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		// A downward fling (the start Y is above the end Y) hides the sync panel and the defaults
		// table, and an upward fling shows them again; a fling with no vertical change does
		// nothing.
		class AppGestDetector extends GestureDetector.SimpleOnGestureListener {
			 @Override
			 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				    
				 if (e1.getY() < e2.getY()) {
						syncPageLayout.setVisibility(View.GONE);
						defaultOptionsTable.setVisibility(View.GONE);
					}
					if (e1.getY() > e2.getY()) {
						syncPageLayout.setVisibility(View.VISIBLE);
						defaultOptionsTable.setVisibility(View.VISIBLE);
					}
					return false;
			 }
		 }
		 
		final GestureDetector gestureDetect = new GestureDetector(OperatorsActivity.this, new AppGestDetector());
		// Feeds every touch to the gesture detector but returns false, so click handling on the
		// same views, such as the title toggle below, still runs.
		View.OnTouchListener tlistener = new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        gestureDetect.onTouchEvent(event);
		        return false;
		    }
		};
		settingsTitle.setOnTouchListener(tlistener);
		syncPageLayout.setOnTouchListener(tlistener);
		
		settingsTitle.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Toggles both panels together, using the sync panel's visibility as the state of
				// the pair.
				int visibility = (syncPageLayout.getVisibility() == View.GONE)?View.VISIBLE:View.GONE;
				syncPageLayout.setVisibility(visibility);
				defaultOptionsTable.setVisibility(visibility);				
			}
		});
		
		// Registers for sync updates before the list is built; a message of type 1 later calls
		// setAdapter again to refresh the rows.
		addHandler();
		setAdapter();
	}
	
	/**
	 * Reads "admin=<id>&pos=<id>" (either order) from the base URL params and, when the ids exist
	 * locally, makes them the defaults and marks them as current. For "admin=3&pos=7", andPos is
	 * 7, the left part "admin=3" gives admId 3, and the right part "pos=7" gives posId 7. Nothing
	 * happens unless both local tables have rows and an '&' is present.
	 */
	private void setDefaultAdminAndPos(){
		String baseUrlParams = Manager.getManager().getBaseURLParams();
		hasUrlParams = baseUrlParams.contains("admin=") && baseUrlParams.contains("pos=");
		
		if(hasUrlParams){
			if(Manager.getManager().getDb().getAdministrations().size() > 0 && 
					Manager.getManager().getDb().getPosTerminals().size() > 0){
				int andPos = baseUrlParams.indexOf('&');
				if(andPos > -1){
					try{
						String admStr = null;
						String posStr = null;
						admStr = baseUrlParams.substring(0, andPos);					
						Integer admId = 0;
						Integer posId = 0;
						if(admStr.startsWith("admin=")){
							// Skips the six characters of "admin=" and trims, so "admin= 3 "
							// parses to 3; a non-numeric value throws, and the catch below reports
							// it.
							admStr = admStr.substring(6, admStr.length()).trim();
							admId = Integer.parseInt(admStr);
						}
						else if(admStr.startsWith("pos=")){ 
							posStr =  admStr.substring(4, admStr.length()).trim();
							posId = Integer.parseInt(posStr);
						}                       
                    	
						posStr = baseUrlParams.substring(andPos + 1, baseUrlParams.length());
						if(posStr.startsWith("admin=")){
							admStr = posStr.substring(6, posStr.length()).trim();
							admId = Integer.parseInt(admStr);
						}
						else if(posStr.startsWith("pos=")){
							posStr = posStr.substring(4, posStr.length()).trim();
							posId = Integer.parseInt(posStr);
						}   
						
						// An id is applied only when it is a known key and updateDocsNullAdminId
						// succeeds; otherwise it is reset to 0 so the check below reports a
						// failure.
						if(admId != 0){
							if(Manager.getManager().getDb().getAdministrations().containsKey(admId) && 
									Manager.getManager().getDb().updateDocsNullAdminId(admId)){
								Manager.getManager().setDefaultAdmininistrationId(admId);
								Manager.getManager().setDefaultAdminAsCurrent(true);
							}
							else admId = 0;
						}
						if(posId != 0){
							if(Manager.getManager().getDb().getPosTerminals().containsKey(posId) && 
									Manager.getManager().getDb().updateDocsNullPosId(posId)){
								Manager.getManager().setDefaultPosId(posId);
								Manager.getManager().setDefaultPosAsCurrent(true);
							}
							else posId = 0;
						}						
						
						// Only when both ids were applied are the params cleared, so on a partial
						// failure they stay and the parse is tried again on the next idle sync
						// refresh.
						if(admId != 0 && posId != 0){
							Manager.getManager().setBaseURLParams("");
						}
						else{
							// The alert adds the database's last SQL error message when there is
							// one, or an empty second line otherwise.
							TeltariaPosApp.showAlert(OperatorsActivity.this, String.format("%s\n%s", getString(R.string.activity_operators_eroare_setari_gestiune_si_pos_implicite),
									(Manager.getManager().getDb().getLastSqlException() != null) ? Manager.getManager().getDb().getLastSqlException().getMessage() : ""));
						}						
					}catch(Exception e){
						TeltariaPosApp.showAlert(OperatorsActivity.this, String.format("%s\n%s", getString(R.string.activity_operators_eroare_setari_gestiune_si_pos_implicite), e.getMessage()));
					}                       
                }
			}			
		}	
	}	

	/**
	 * Builds a new list of the operators whose active flag is set, keeping the database order.
	 */
	private ArrayList<Operator> getActiveOperators() {
		ArrayList<Operator> postOp = new ArrayList<Operator>();
		ArrayList<Operator> operatori = Manager.getManager().getDb().getOperators().getArrayList();
		for (Operator op : operatori) {
			if (op.getActive())
				postOp.add(op);
		}
		return postOp;
	}
	
	/**
	 * Rebuilds the Gestiune spinner from the active entries. When an entry is the same object as
	 * the current default, the selection is set to gestiuni.size(), which is that entry's row
	 * because of the placeholder: the third active entry is at row 3. If the default is not among
	 * the active entries, the selection stays at 0 and the default is cleared on the Manager.
	 */
	private void prepareAdminSpinnerList(){
		gestiuni.clear();
		adminNameList.clear();
		adminNameList.add(getResources().getString(R.string.activity_operators_fara_gestiune));
		adminSpinner.setSelection(0);
		Gestiune defAdmin = Manager.getManager().getDefaultAdministration();
		ArrayList<Gestiune> adminArray = Manager.getManager().getDb().getAdministrations().getArrayList();
		for(int i = 0; i < adminArray.size(); i++){
			if(adminArray.get(i).getActiv()){
				gestiuni.add(adminArray.get(i));
				adminNameList.add(adminArray.get(i).getNume());
				// Compares by reference, so the default must be the very object held by the
				// database cache for a match.
				if(defAdmin == adminArray.get(i)){
					adminSpinner.setSelection(gestiuni.size());
				}
			}
		}
		if(defAdmin != null && adminSpinner.getSelectedItemPosition() == 0){
			Manager.getManager().setDefaultAdmininistration(null);
		}
		adminAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same rebuild as prepareAdminSpinnerList, applied to the Pos terminals and the default Pos.
	 */
	private void preparePosSpinnerList(){
		posuri.clear();
		posNameList.clear();
		posNameList.add(getResources().getString(R.string.activity_operators_fara_pos));
		posSpinner.setSelection(0);		
		Pos defPos = Manager.getManager().getDefaultPos();
		ArrayList<Pos> posArray = Manager.getManager().getDb().getPosTerminals().getArrayList();
		for(int i = 0; i < posArray.size(); i++){
			if(posArray.get(i).getActiv()){
				posuri.add(posArray.get(i));
				posNameList.add(posArray.get(i).getNume());
				if(defPos == posArray.get(i)){
					posSpinner.setSelection(posuri.size());
				}				
			}
		}
		if(defPos != null && posSpinner.getSelectedItemPosition() == 0){
			Manager.getManager().setDefaultPos(null);
		}
		posAdapter.notifyDataSetChanged();
	}	

	/**
	 * Always reloads the active operators; the adapter and the click listener are created on the
	 * first call only, and later calls just notify the existing adapter.
	 */
	private void setAdapter() {
		
		activeOperators = getActiveOperators();
		if (lvAdapter == null) {
			lvAdapter = new BaseAdapter() {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					if (convertView == null)
						convertView = LayoutInflater.from(OperatorsActivity.this).inflate(
								R.layout.activity_operators_row, parent, false);

					TextView tv = (TextView) convertView
							.findViewById(android.R.id.text1);
					tv.setText(((Operator) this.getItem(position)).getNume());
							
					return convertView;
				}

				public long getItemId(int position) {
					return activeOperators.get(position).getId();
				}

				public Object getItem(int position) {
					return activeOperators.get(position);
				}

				public int getCount() {
					return activeOperators.size();
				}
			};

			LV.setAdapter(lvAdapter);

			LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				// Current page of whichever PIN dialog is open: 0 is the PIN, 1 is the Gestiune
				// list and 2 is the Pos list. It is reset on each tap because one listener serves
				// every dialog.
				private int pageIndex;		
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					pageIndex = 0;
					
					final Operator currentOp = (Operator) arg0.getItemAtPosition(position);
					
					// Blocks the tap when a default Gestiune is required (URL params, or the flag
					// to use the default as current while Gestiune rows exist) but none is set.
					if((hasUrlParams || 
							(Manager.getManager().getDb().getAdministrations().size() > 0 && Manager.getManager().getDefaultAdminAsCurrent())) && 
							Manager.getManager().getDefaultAdministration() == null){
						TeltariaPosApp.showAlert(OperatorsActivity.this, getString(R.string.activity_operators_gestiune_niciuna));
						return;
					}
					
					if((hasUrlParams || 
							(Manager.getManager().getDb().getPosTerminals().size() > 0 && Manager.getManager().getDefaultPosAsCurrent())) && 
							Manager.getManager().getDefaultPos() == null){
						TeltariaPosApp.showAlert(OperatorsActivity.this, getString(R.string.activity_operators_pos_niciunul));
						return;
					}					
					
					// When the default Gestiune will be used as current, an operator without
					// permission for it is stopped here, before any PIN is asked.
					if(Manager.getManager().getDefaultAdminAsCurrent()){
						if(Manager.getManager().getDefaultAdministration() != null
								&& !currentOp.hasPermissionForAdministration(Manager.getManager().getDefaultAdministration())){
							TeltariaPosApp.showAlert(OperatorsActivity.this, String.format(getString(R.string.activity_operators_gestiune_interzisa), 
								currentOp.getNume(),
								Manager.getManager().getDefaultAdministration().getNume()));
							return;
						}
					}
						
					
					final NumericKeyboardDialog dlg = new NumericKeyboardDialog(
							OperatorsActivity.this, R.style.ThemeDialogCustom);					
					
					dlg.setContentView(R.layout.activity_operators_pin);
					
					dlg.configKeys();
					
					Button okButton = (Button) dlg.findViewById(R.id.okButton);
					Button cancelButton = (Button) dlg
							.findViewById(R.id.cancelButton);
					final LinearLayout pinLayout = (LinearLayout)dlg.findViewById(R.id.pin_page_layout);
					final LinearLayout adminLayout = (LinearLayout)dlg.findViewById(R.id.admin_page_layout);					
					final LinearLayout posLayout = (LinearLayout)dlg.findViewById(R.id.pos_page_layout);
					final ListView adminLV = (ListView)dlg.findViewById(R.id.admin_listView);
					final ListView posLV = (ListView)dlg.findViewById(R.id.pos_listView);
					final TextView errorTxt = (TextView) dlg.findViewById(R.id.errorTextView);
					final TextView adminErrorTxtView = (TextView) dlg.findViewById(R.id.errorAdminTextView);
					final TextView posErrorTxtView = (TextView) dlg.findViewById(R.id.errorPosTextView);
					final EditText pinEdit = (EditText)dlg.findViewById(R.id.pin_pin_editText);
					
					// TYPE_NULL keeps the system soft keyboard away, so digits only arrive through
					// the dialog's own keys as dispatched key events.
					pinEdit.setInputType(InputType.TYPE_NULL);
					
					pinEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pinEdit.selectAll();
						}
					});
					pinEdit.addTextChangedListener(new TextWatcher() {
				
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}						
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}						
						// Clears the wrong-PIN message as soon as new input arrives, but not when
						// the field is emptied.
						public void afterTextChanged(Editable s) {
							if(s.toString().length() > 0){
								errorTxt.setText("");
							}
						}
					});					
					
					// Each press first checks that the operator is still active and hashes the PIN
					// field with md5 against getParola. The PIN text stays in the hidden field, so
					// presses on the list pages pass this check again. The switch then falls
					// through its cases: a page that needs no choice (empty table or default used
					// as current) stores the default and drops straight into the next case. For
					// example, with Gestiune rows, no default as current and no Pos rows, the
					// first press shows the Gestiune list, and the second press stores the choice,
					// skips the Pos page and opens BasketActivity.
					okButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							if(!currentOp.getActive()){
								TeltariaPosApp.showAlert(OperatorsActivity.this,
										String.format(getString(R.string.operators_sync_activity_no_longer_active),
												currentOp.getNume()));
								dlg.dismiss();
								return;
							}
							
							if (UserFunctions
									.md5(pinEdit.getText().toString()).equals(
											currentOp.getParola())) {

								// The current operator is stored as soon as the PIN matches,
								// before the checks on the default Gestiune and Pos that may still
								// cancel the dialog.
								Manager.getManager().setCurrentOperatorId(
										currentOp.getId());
								
								if(Manager.getManager().getDefaultAdministration() != null
										&& !Manager.getManager().getDefaultAdministration().getActiv()){									
									dlg.cancel();
									TeltariaPosApp.showAlert(OperatorsActivity.this, String.format(getString(R.string.activity_operators_gestiune_inactiva),								
											Manager.getManager().getDefaultAdministration().getNume()));
									return;
								}
								
								if(Manager.getManager().getDefaultPos() != null
										&& !Manager.getManager().getDefaultPos().getActiv()){
									dlg.cancel();
									TeltariaPosApp.showAlert(OperatorsActivity.this, String.format(getString(R.string.activity_operators_pos_inactiv), Manager.getManager().getDefaultPos().getNume()));
									return;
								}
								
								switch(pageIndex){
								case 0:									
									pageIndex++;
									pinLayout.setVisibility(LinearLayout.GONE);
									if(Manager.getManager().getDb().getAdministrations().size() > 0){
										if(!Manager.getManager().getDefaultAdminAsCurrent()){ // daca nu este setata o gestiune implicita	
											final ArrayList<Gestiune> gestiuniOperator;
											// An operator with no permitted Gestiune entries may
											// use all active ones; otherwise only the active
											// entries in its permitted list are offered.
											if(currentOp.getGestiuniPermise().size() > 0){
												gestiuniOperator = new ArrayList<Gestiune>();
												for(Gestiune administratie : gestiuni){
													if(currentOp.getGestiuniPermise().contains(administratie))
														gestiuniOperator.add(administratie);
												}
											}
											else{
												gestiuniOperator = gestiuni; // daca nu sunt administratii setate pe operator sunt permise toate
											}											
											final BaseAdapter adminAdapter = new BaseAdapter(){
												@Override
												public View getView(int position, View convertView, ViewGroup parent) {
													if (convertView == null)
														convertView = LayoutInflater.from(OperatorsActivity.this).inflate(R.layout.activity_operators_admin_row, parent, false);
													
													((TextView)convertView.findViewById (android.R.id.text1)).setText(((Gestiune)this.getItem(position)).getNume());
													
													return convertView;										
												}
												
												@Override
												public long getItemId(int position) {
													return gestiuniOperator.get(position).getId();
												}
												
												@Override
												public Object getItem(int position) {
													return gestiuniOperator.get(position);
												}
												
												@Override
												public int getCount() {
													return gestiuniOperator.size();
												}
												};		
												
											adminLV.setAdapter(adminAdapter);
											
											// Pre-checks the current default when it appears in
											// the operator's list, matched by reference.
											if(Manager.getManager().getDefaultAdministration() != null){
												for(int i = 0; i < adminAdapter.getCount(); i++){
													if(adminAdapter.getItem(i) == Manager.getManager().getDefaultAdministration()){
														adminLV.setItemChecked(i, true);
														adminLV.setSelection(i);
														break;
													}
												}									
											}
																					
											adminLayout.setVisibility(LinearLayout.VISIBLE);
											// Stops here and waits for the next OK press to
											// validate the chosen row in case 1.
											break;
										}else{											
											Manager.getManager().setCurrentAdmininistration(Manager.getManager().getDefaultAdministration());
										}
									}
								case 1:
									if(Manager.getManager().getDb().getAdministrations().size() > 0 && !Manager.getManager().getDefaultAdminAsCurrent()){
										// Stays on the page with an error when nothing is checked
										// or the checked entry has become inactive; pageIndex is
										// not advanced, so the next press retries case 1.
										if(adminLV.getCheckedItemCount() == 0){
											adminErrorTxtView.setText(getResources().getText(R.string.activity_operators_selectare_gestiune));
											break;
										}
										Gestiune gestiune = (Gestiune)adminLV.getAdapter().getItem(adminLV.getCheckedItemPosition());
										if(!gestiune.getActiv()){
											adminErrorTxtView.setText(getResources().getText(R.string.activity_operators_selectare_gestiune_inactiva));
											break;
										}
										Manager.getManager().setCurrentAdmininistration(gestiune);
									}
									pageIndex++;
									adminLayout.setVisibility(LinearLayout.GONE);
									if(Manager.getManager().getDb().getPosTerminals().size() > 0){
										if(!Manager.getManager().getDefaultPosAsCurrent()){ // daca nu este setat un POS implicit
											// Unlike the Gestiune page, this list is not filtered
											// by operator and shows every active Pos.
											BaseAdapter posAdapter = new BaseAdapter(){
												@Override
												public View getView(int position, View convertView, ViewGroup parent) {
													if (convertView == null)
														convertView = LayoutInflater.from(OperatorsActivity.this).inflate(R.layout.activity_operators_admin_row, parent, false);
													
													((TextView)convertView.findViewById (android.R.id.text1)).setText(((Pos)this.getItem(position)).getNume());
													
													return convertView;										
												}
												
												@Override
												public long getItemId(int position) {
													return posuri.get(position).getId();
												}
												
												@Override
												public Object getItem(int position) {
													return posuri.get(position);
												}
												
												@Override
												public int getCount() {
													return posuri.size();
												}
											};
												
											posLV.setAdapter(posAdapter);
											if(Manager.getManager().getDefaultPos() != null){
												for(int i = 0; i < posAdapter.getCount(); i++){
													if(posAdapter.getItem(i) == Manager.getManager().getDefaultPos()){
														posLV.setItemChecked(i, true);
														posLV.setSelection(i);
														break;
													}
												}
											}
											posLayout.setVisibility(LinearLayout.VISIBLE);
													break;
										}
										else{																						
											Manager.getManager().setCurrentPos(Manager.getManager().getDefaultPos());
										}
									}
								case 2:
									// Same checks as case 1, applied to the Pos list; a failure
									// leaves pageIndex at 2.
									if(Manager.getManager().getDb().getPosTerminals().size() > 0 && !Manager.getManager().getDefaultPosAsCurrent()){
										if(posLV.getCheckedItemCount() == 0){
											posErrorTxtView.setText(getResources().getText(R.string.activity_operators_selectare_pos));
											break;
										}
										Pos pos = (Pos)posLV.getAdapter().getItem(posLV.getCheckedItemPosition());
										if(!pos.getActiv()){
											posErrorTxtView.setText(getResources().getText(R.string.activity_operators_selectare_pos_inactiv));
											break;
										}
										Manager.getManager().setCurrentPos(pos);										
									}									
									dlg.dismiss();
									Intent intent = new Intent(getApplicationContext(), BasketActivity.class);		 
									// CLEAR_TOP together with finish() keeps this screen off the
									// back stack once BasketActivity opens.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();	
								}
							} else {
								Log.i("Wrong pin", "PIN mismatch");
								errorTxt
										.setText(R.string.operators_toast_wrong_pin);
								// A wrong PIN clears the field and keeps the dialog on the PIN
								// page.
								pinEdit.setText("");
							}
						}

					});

					cancelButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							dlg.cancel();
						}
					});
					
					dlg.show();
					
				}
			});

		} else
			lvAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts a sync on the shared SyncManager; it is run from the permission request made by the
	 * sync button.
	 */
	private Runnable syncRun = new Runnable() {

		public void run() {
			syncManager.StartSync();
		}
	};
	
	private	void upadateServerAddress(){
		currentServerAddressTxtView.setText(String.format(getString(R.string.account_current_server_label), 
				Manager.getManager().getBaseURL()));
	}

	/**
	 * Sync state 0 is handled as idle: it shows the last sync date and result, hides the progress
	 * views, reparses the URL defaults and rebuilds both spinners from the current tables. Any
	 * other state shows the progress bar and the manager's progress text instead.
	 */
	private void getSyncState() {

		if (syncManager.getSyncState() == 0) {
			if (syncManager.getLastSyncDate() != null) {
				lastSyncDate.setText(dfd.format(syncManager.getLastSyncDate()));
			} else {
				lastSyncDate.setText(getString(R.string.sync_activity_last_sync_unknown));
			}

			if (syncManager.getLastSyncSuccess()) {
				lastSyncError.setText(getString(R.string.operators_sync_activity_no));
			} else {
				lastSyncError.setText(syncManager.getLastSyncError());
				// The change-server button is wired and shown at most once per activity, and only
				// after a failed sync when URL params are present; after a server change the
				// address label is refreshed.
				if(hasUrlParams && changeServerAddressBtn == null){
					changeServerAddressBtn = (ImageButton) findViewById(R.id.settings_account_change_server_btn);			
					changeServerAddressBtn.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							TeltariaPosApp.showChangeSeverDialog(OperatorsActivity.this, true, new Runnable() {								
								@Override
								public void run() {
									upadateServerAddress();
									
								}
							});
						}
					});
					changeServerAddressBtn.setVisibility(View.VISIBLE);
				}				
			}

			syncProgressBar.setVisibility(View.GONE);
			syncProgressMessage.setVisibility(View.GONE);
			syncProgressMessage.setText(null);
			
			setDefaultAdminAndPos();
			prepareAdminSpinnerList();
			preparePosSpinnerList();
			
		} else if (syncManager.getSyncState() != 0) {
			lastSyncDate.setText(getString(R.string.sync_activity_in_progress));
			lastSyncError.setText("...");

			syncProgressBar.setVisibility(View.VISIBLE);
			syncProgressMessage.setVisibility(View.VISIBLE);
			syncProgressMessage.setText(syncManager.getSyncProgress());
		}
	}

	/**
	 * Holds the activity only weakly, so a message that arrives after the activity has been
	 * collected is dropped. Message 0 refreshes the sync panel and message 1 reloads the operator
	 * list; other codes are ignored.
	 */
	private static class WeakRefHandler extends Handler {
		private WeakReference<OperatorsActivity> ref;

		WeakRefHandler(OperatorsActivity ref) {
			this.ref = new WeakReference<OperatorsActivity>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			OperatorsActivity ma = ref.get();
			if (ma == null) {
				return;
			}

			switch (msg.what) {
			case 0:
				ma.getSyncState();
				break;
			case 1:
				ma.setAdapter();
				Log.d("OPERATORS", "Sync completed");
				break;
			}
		}
	};

	/**
	 * The first call creates and registers the handler; any later call only refreshes the sync
	 * panel from the manager's current state.
	 */
	private void addHandler() {
		if (handler != null) {
			getSyncState();
		} else {
			handler = new WeakRefHandler(this);
			syncManager.addHandler(handler);
		}
	}
	
	/**
	 * Dialog with an on-screen digit pad; configKeys must be called after setContentView, because
	 * it looks up the keys in the dialog's content view.
	 */
	class NumericKeyboardDialog extends Dialog{
		
		private TableLayout keys;
		EditText pinEdit;
		Button decimalButton;

		NumericKeyboardDialog(Context context, int theme){
	        super(context, theme);
	    }
		
		/**
		 * Every key, including back and the decimal key, shares btnClick, which maps the clicked
		 * view's id to a key code.
		 */
		void configKeys(){
			pinEdit = (EditText)findViewById(R.id.pin_pin_editText);
			keys = (TableLayout)findViewById(R.id.keyboard);	  
			
			Button key0 = (Button)keys.findViewById(R.id.key_0);
			key0.setOnClickListener(btnClick);
			
			Button key1 = (Button)keys.findViewById(R.id.key_1);
			key1.setOnClickListener(btnClick);
			
			Button key2 = (Button)keys.findViewById(R.id.key_2);
			key2.setOnClickListener(btnClick);
			
			Button key3 = (Button)keys.findViewById(R.id.key_3);
			key3.setOnClickListener(btnClick);
			
			Button key4 = (Button)keys.findViewById(R.id.key_4);
			key4.setOnClickListener(btnClick);
			
			Button key5 = (Button)keys.findViewById(R.id.key_5);
			key5.setOnClickListener(btnClick);
			
			Button key6 = (Button)keys.findViewById(R.id.key_6);
			key6.setOnClickListener(btnClick);
			
			Button key7 = (Button)keys.findViewById(R.id.key_7);
			key7.setOnClickListener(btnClick);
			
			Button key8 = (Button)keys.findViewById(R.id.key_8);
			key8.setOnClickListener(btnClick);
			
			Button key9 = (Button)keys.findViewById(R.id.key_9);
			key9.setOnClickListener(btnClick);
			
			decimalButton = (Button)keys.findViewById(R.id.key_decimal);
			decimalButton.setOnClickListener(btnClick);
			
			Button keyBack = (Button)keys.findViewById(R.id.key_back);
			keyBack.setOnClickListener(btnClick);
		}		
		
		/**
		 * Maps a key's view id to a key code; the decimal key clears the PIN field before it
		 * returns DEL, and an unknown id yields 0, which is KeyEvent.KEYCODE_UNKNOWN.
		 */
		private int getKeyCode(int viewId){
		    int keyCode = 0; 
		    switch (viewId) {
		    case R.id.key_0:
		    	keyCode = KeyEvent.KEYCODE_0;
		    	break;
		    case R.id.key_1:
		    	keyCode = KeyEvent.KEYCODE_1;
		    	break;
		    case R.id.key_2:
		    	keyCode = KeyEvent.KEYCODE_2;
		    	break;
		    case R.id.key_3:
		    	keyCode = KeyEvent.KEYCODE_3;
		    	break;
		    case R.id.key_4:
		    	keyCode = KeyEvent.KEYCODE_4;
		    	break;
		    case R.id.key_5:
		    	keyCode = KeyEvent.KEYCODE_5;
		    	break;
		    case R.id.key_6:
		    	keyCode = KeyEvent.KEYCODE_6;
		    	break;
		    case R.id.key_7:
		    	keyCode = KeyEvent.KEYCODE_7;
		    	break;
		    case R.id.key_8:
		    	keyCode = KeyEvent.KEYCODE_8;
		    	break;
		    case R.id.key_9:
		    	keyCode = KeyEvent.KEYCODE_9;
		    	break;
		    case R.id.key_decimal:
		    	pinEdit.setText("");
		    	keyCode = KeyEvent.KEYCODE_DEL;
		    	break;
		    case R.id.key_back:
		    	keyCode = KeyEvent.KEYCODE_DEL;
		    	break;
		    default:
		    	break;
		    }
		    return keyCode;
		}		
		
		/**
		 * Sends only an ACTION_DOWN event to the view that has focus in the dialog, and does
		 * nothing when no view has focus.
		 */
		private View.OnClickListener btnClick = new View.OnClickListener() {
		       public void onClick(View v) {
		            View focusCurrent = NumericKeyboardDialog.this.getCurrentFocus();
		            if( focusCurrent == null )
		                return;
		            
		            int  keyCode = getKeyCode( v.getId() );
		            
		            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);	            	
		            focusCurrent.dispatchKeyEvent(down);
		        }
	    };
	    
	}
}
