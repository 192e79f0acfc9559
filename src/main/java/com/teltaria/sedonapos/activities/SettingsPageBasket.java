/*
 * Builds the basket settings page: checkboxes that read and write preferences on the shared
 * Manager singleton, plus an editable list of barcode patterns. configBasketOptions, called from
 * onCreateView, primes each checkbox from Manager before attaching its listener, and makes each
 * label toggle its box so both paths run the same listener. Some toggles also raise flags on the
 * current basket so it rebuilds cached lists or re-applies price rules. Barcode patterns live in
 * Manager's list, and the add, edit and remove dialogs change that list, call saveBarcodePatterns,
 * and keep the on-screen rows and the empty-list label in step.
 */
package com.teltaria.sedonapos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.OperatorPermission;
import com.teltaria.sedonapos.pojos.PermissionFlag;

import java.util.ArrayList;

public class SettingsPageBasket extends Fragment {
	/**
	 * Holds one inflated row per barcode pattern; it is assigned in configBasketOptions before any
	 * row is added, both addBarcodeView overloads append to it, and the remove handler takes rows
	 * out of it.
	 */
	private LinearLayout barcodeViewList;
	/**
	 * Host activity captured in onAttach; it supplies the context and the localized message for
	 * the remove confirmation.
	 */
	private SettingsActivity baseActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The cast throws ClassCastException if this fragment is attached to any activity other
		// than SettingsActivity.
		this.baseActivity = (SettingsActivity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.activity_settings_page_basket, container, false);

	    // Runs after onAttach, so getActivity() and baseActivity are available to the handlers
	    // wired here.
	    this.configBasketOptions(rootView);
	                                                         
	    return rootView;
	}

	private void configBasketOptions(View view) {

		// Each option follows the same order: set the box from Manager first, then attach the
		// listener, so restoring the stored value neither fires the listener nor raises basket
		// flags.
		final CheckBox allowPriceChange = (CheckBox) view.findViewById(R.id.settings_layout_basket_price_check);
		allowPriceChange.setChecked(Manager.getManager().getAllowProductPriceChange());
		allowPriceChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setAllowProductPriceChange(isChecked);
				// Marks the current basket so it re-applies the price-change rule; the service
				// price box below sets the same flag.
				Manager.getManager().getCurrentBasket().setUpdateAllowPriceChange(true);
			}
		});
		// Without the permission the label gets no click handler, and both box and label are
		// disabled and greyed, so the operator sees the stored value but cannot change it here.
		if (OperatorPermission.hasPermission(PermissionFlag.PERMISSION_CHANGE_BASKET_PRICE))
			view.findViewById(R.id.settings_layout_basket_price_label).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// setChecked fires the box's change listener, so a label click saves the
					// setting exactly as a direct tap on the box does.
					allowPriceChange.setChecked(!allowPriceChange.isChecked());
				}
			});
		else {
			allowPriceChange.setEnabled(false);
			TextView priceLblView = (TextView)view.findViewById(R.id.settings_layout_basket_price_label);
			priceLblView.setEnabled(false);
			priceLblView.setTextColor(Color.GRAY);
		}

		final CheckBox allowServicePriceChange = (CheckBox) view.findViewById(R.id.settings_layout_basket_service_price_check);
		allowServicePriceChange.setChecked(Manager.getManager().getAllowServicePriceChange());
		allowServicePriceChange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setAllowServicePriceChange(isChecked);
				Manager.getManager().getCurrentBasket().setUpdateAllowPriceChange(true);
			}
		});
		// Unlike the product price box, this one has no permission check and stays enabled for
		// every operator.
		view.findViewById(R.id.settings_layout_basket_service_price_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				allowServicePriceChange.setChecked(!allowServicePriceChange.isChecked());
			}
		});
		
		final CheckBox allowMultiple = (CheckBox) view.findViewById(R.id.settings_layout_basket_allow_multiple);
		allowMultiple.setChecked(Manager.getManager().getAllowMultipleProduct());
		allowMultiple.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setAllowMultipleProduct(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_allow_multiple_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				allowMultiple.setChecked(!allowMultiple.isChecked());
			}
		});
		
		final CheckBox askQuantity = (CheckBox) view.findViewById(R.id.settings_layout_basket_ask_quantity);
		askQuantity.setChecked(Manager.getManager().getAskQuantity());
		askQuantity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setAskQuantity(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_ask_quantity_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askQuantity.setChecked(!askQuantity.isChecked());
			}
		});
		
		final CheckBox askPrice = (CheckBox) view.findViewById(R.id.settings_layout_basket_ask_price);
		askPrice.setChecked(Manager.getManager().getAskPrice());
		askPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setAskPrice(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_ask_price_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askPrice.setChecked(!askPrice.isChecked());
			}
		});
		
		final CheckBox showInactiveClients = (CheckBox) view.findViewById(R.id.settings_layout_basket_show_inactive_clients);
		showInactiveClients.setChecked(Manager.getManager().getShowInactiveClients());
		showInactiveClients.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setShowInactiveClients(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_show_inactive_clients_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInactiveClients.setChecked(!showInactiveClients.isChecked());
			}
		});
		
		final CheckBox showInactive = (CheckBox) view.findViewById(R.id.settings_layout_basket_show_inactive);
		showInactive.setChecked(Manager.getManager().getShowInactiveProds());
		showInactive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setShowInactiveProds(isChecked);
				// Changing product visibility asks the basket to rebuild its visible product list;
				// the out-of-stock box below does the same.
				Manager.getManager().getCurrentBasket().setResetVisibleProductList(true);
			}
		});
		view.findViewById(R.id.settings_layout_basket_show_inactive_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInactive.setChecked(!showInactive.isChecked());
			}
		});
		
		final CheckBox showOutOfStock = (CheckBox) view.findViewById(R.id.settings_layout_basket_show_out_of_stock);
		showOutOfStock.setChecked(Manager.getManager().getShowOutOfStockProds());
		showOutOfStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setShowOutOfStockProds(isChecked);
				Manager.getManager().getCurrentBasket().setResetVisibleProductList(true);
			}
		});
		view.findViewById(R.id.settings_layout_basket_show_out_of_stock_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOutOfStock.setChecked(!showOutOfStock.isChecked());
			}
		});
		
		final CheckBox showInactiveDept = (CheckBox) view.findViewById(R.id.settings_layout_basket_show_inactive_dept);
		showInactiveDept.setChecked(Manager.getManager().getShowInactiveDepts());
		showInactiveDept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setShowInactiveDepts(isChecked);
				
				// Only the department list is flagged for rebuild here; the unit-of-measure box
				// below raises no basket flag.
				Manager.getManager().getCurrentBasket().setResetVisibleDepartmentList(true);
			}
		});
		view.findViewById(R.id.settings_layout_basket_show_inactive_dept_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInactiveDept.setChecked(!showInactiveDept.isChecked());
			}
		});
		
		final CheckBox showInactiveUm = (CheckBox) view.findViewById(R.id.settings_layout_basket_show_inactive_um);
		showInactiveUm.setChecked(Manager.getManager().getShowInactiveUm());
		showInactiveUm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setShowInactiveUm(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_show_inactive_um_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInactiveUm.setChecked(!showInactiveUm.isChecked());
			}
		});
		
		final CheckBox negativeStock = (CheckBox) view.findViewById(R.id.settings_layout_basket_allow_negative_sale);
		negativeStock.setChecked(Manager.getManager().getNegativeStockSale());
		negativeStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setNegativeStockSale(isChecked);
			}
		});
		// Negative-stock selling stays editable only when all of these hold: an administration is
		// loaded and allows it, the point of sale is absent or also allows it, and the operator
		// has the permission. A missing point of sale counts as allowing it, a missing
		// administration as forbidding it.
		if (Manager.getManager().getCurrentAdministration() != null
				&& Manager.getManager().getCurrentAdministration().getVanzareCuStocNegativ() 
				&& (Manager.getManager().getCurrentPos() == null || Manager.getManager().getCurrentPos().getVanzareCuStocNegativ())
				&& OperatorPermission.hasPermission(PermissionFlag.PERMISSION_NEGATIVE_STOCK_SALE))
			view.findViewById(R.id.settings_layout_basket_allow_negative_sale_label).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeStock.setChecked(!negativeStock.isChecked());
				}
			});
		else {
			// In this disabled branch the box still shows the value stored in Manager.
			negativeStock.setEnabled(false);
			TextView salePriceView = (TextView)view.findViewById(R.id.settings_layout_basket_allow_negative_sale_label);
			salePriceView.setEnabled(false);
			salePriceView.setTextColor(Color.GRAY);
		}
		
		final CheckBox noInactiveDeptSelling = (CheckBox) view.findViewById(R.id.settings_layout_basket_no_inactive_dept_selling);
		noInactiveDeptSelling.setChecked(Manager.getManager().getSellingInactiveProds());
		noInactiveDeptSelling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setSellingInactiveProds(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_no_inactive_dept_selling_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noInactiveDeptSelling.setChecked(!noInactiveDeptSelling.isChecked());
			}
		});
		final CheckBox noInactiveClientChoice = (CheckBox) view.findViewById(R.id.settings_layout_basket_no_inactive_client_choice);
		noInactiveClientChoice.setChecked(Manager.getManager().getChoosingInactiveClients());
		noInactiveClientChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Manager.getManager().setChoosingInactiveClients(isChecked);
			}
		});
		view.findViewById(R.id.settings_layout_basket_no_inactive_client_choice_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noInactiveClientChoice.setChecked(!noInactiveClientChoice.isChecked());
			}
		});
		
		// Its visibility is first decided from the pattern list when the view is built. The add
		// and remove handlers below update it as the list changes.
		final TextView patternNoLabel = (TextView)view.findViewById(R.id.settings_basket_no_pattern_label);
		
		view.findViewById(R.id.settings_basket_barcode_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a fresh dialog from the pattern layout; the edit button in
				// addBarcodeView reuses the same layout.
				final Dialog editBarcode = new Dialog(getActivity(), R.style.ThemeDialogCustom);
				editBarcode.setContentView(R.layout.activity_settings_page_basket_codepattern);
				final TextView patternText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_pattern);
				final TextView quantityText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_quantity);
				final TextView priceText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_price);
				editBarcode.findViewById(R.id.alertOkBtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty pattern field leaves the dialog open and adds nothing.
						if (patternText.length() == 0) return;
						
						BarcodePattern bp = new BarcodePattern(); 
						// Patterns are stored upper-cased, so typing "ab12" saves and shows
						// "AB12".
						bp.setPattern(patternText.getText().toString().toUpperCase());
						// The decimal counts fall back to 3 for quantity and 2 for price when a
						// field is empty or not an integer; for example "x" gives 3, while "4"
						// gives 4.
						int quantityDecimals = 3;
						
						try {
							quantityDecimals = Integer.parseInt(quantityText.getText().toString());
						} catch (NumberFormatException e) {}
						int priceDecimals = 2;
						try {
							priceDecimals = Integer.parseInt(priceText.getText().toString());
						} catch (NumberFormatException e) {}
						
						bp.setQuantityDecimals(quantityDecimals);
						bp.setPriceDecimals(priceDecimals);
						
						// Adds to the shared list, persists it, then draws a row for the same
						// object, so the screen mirrors the stored list.
						Manager.getManager().getBarcodePatterns().add(bp);
						Manager.getManager().saveBarcodePatterns();

						addBarcodeView(bp);
						// After an add the list cannot be empty, so the no-pattern label is
						// hidden.
						patternNoLabel.setVisibility(View.GONE);

						editBarcode.dismiss();
					}
				});
				
				editBarcode.findViewById(R.id.alertAnulBtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						editBarcode.dismiss();
					}
				});

				editBarcode.show();
			}
		});

		// Must be assigned before the loop below, since addBarcodeView inflates rows against this
		// layout and appends them to it.
		barcodeViewList = (LinearLayout)view.findViewById(R.id.settings_layout_format_list);
		ArrayList<BarcodePattern> patternList = Manager.getManager().getBarcodePatterns();
		
		// Decides the label's initial visibility; the loop draws one row per stored pattern, in
		// list order.
		if (patternList.size() > 0) {
			patternNoLabel.setVisibility(View.GONE);
			
			// One inflater is fetched for the whole loop rather than one per row.
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			for (BarcodePattern pattern: patternList)
				addBarcodeView(inflater, pattern);
		}
		else patternNoLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * Used by the add dialog, which has no inflater at hand; it fetches one from the activity and
	 * delegates to the two-argument overload.
	 */
	private void addBarcodeView(BarcodePattern pattern) {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addBarcodeView(inflater, pattern);
	}

	/**
	 * Each row's remove and edit handlers capture this row view and this pattern object, so they
	 * act on exactly that entry.
	 */
	private void addBarcodeView(LayoutInflater inflater, final BarcodePattern barcodePattern) {
		// Inflates with barcodeViewList as parent only for layout parameters, without attaching;
		// the row is attached by addView at the end, after its handlers are set.
		final View barcodeLineView = inflater.inflate(R.layout.activity_settings_page_basket_barcode_row, barcodeViewList, false);

		final TextView listPatternText = (TextView) barcodeLineView.findViewById(R.id.settings_basket_pattern_name);
		listPatternText.setText(barcodePattern.getPattern());
		final TextView listQuantityText = (TextView) barcodeLineView.findViewById(R.id.settings_basket_pattern_price);
		listQuantityText.setText(String.valueOf(barcodePattern.getQuantityDecimals()));
		final TextView listPriceText = (TextView) barcodeLineView.findViewById(R.id.settings_basket_pattern_quantiy);
		listPriceText.setText(String.valueOf(barcodePattern.getPriceDecimals()));

		View removeButton = barcodeLineView.findViewById(R.id.settings_layout_basket_remove_button);
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is removed unless the confirm alert runs the Runnable; the message is
				// the localized format string filled with the pattern text.
				TeltariaPosApp.showConfirmAlert(SettingsPageBasket.this.baseActivity, String.format(SettingsPageBasket.this.baseActivity.getString(R.string.settings_layout_basket_barcode_remove_message), barcodePattern.getPattern()), new Runnable() {
					@Override
					public void run() {
						// Drops this row's view and removes the first list element equal to this
						// pattern from Manager's list, then persists the list.
						barcodeViewList.removeView(barcodeLineView);
						Manager.getManager().getBarcodePatterns().remove(barcodePattern);
						Manager.getManager().saveBarcodePatterns();
						// When the last pattern goes, the no-pattern label is looked up again from
						// the fragment's root view and shown.
						if (Manager.getManager().getBarcodePatterns().isEmpty())
							getView().findViewById(R.id.settings_basket_no_pattern_label).setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		View editButton = barcodeLineView.findViewById(R.id.settings_layout_basket_edit_button);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog editBarcode = new Dialog(getActivity(), R.style.ThemeDialogCustom);
				editBarcode.setContentView(R.layout.activity_settings_page_basket_codepattern);
				final TextView patternText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_pattern);
				final TextView quantityText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_quantity);
				final TextView priceText = (TextView) editBarcode.findViewById(R.id.settings_basket_barcode_price);
				// Pre-fills the dialog with the pattern's current values.
				patternText.setText(barcodePattern.getPattern());
				quantityText.setText(String.valueOf(barcodePattern.getQuantityDecimals()));
				priceText.setText(String.valueOf(barcodePattern.getPriceDecimals()));
				editBarcode.findViewById(R.id.alertOkBtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (patternText.length() == 0) return;
						
						// Edits the stored object in place; Manager's list holds this same
						// reference, so saving afterwards persists the change without replacing
						// any list entry.
						barcodePattern.setPattern(patternText.getText().toString().toUpperCase());
						
						// Same fallbacks as when adding: 3 quantity decimals and 2 price decimals
						// when a field does not parse.
						int quantityDecimals = 3;
						try {
							quantityDecimals = Integer.parseInt(quantityText.getText().toString());
						} catch (NumberFormatException e) {}
						int priceDecimals = 2;
						try {
							priceDecimals = Integer.parseInt(priceText.getText().toString());
						} catch (NumberFormatException e) {}
						
						barcodePattern.setQuantityDecimals(quantityDecimals);
						barcodePattern.setPriceDecimals(priceDecimals);
						Manager.getManager().saveBarcodePatterns();

						// Refreshes only this row's text views, which were captured when the row
						// was built.
						listPatternText.setText(barcodePattern.getPattern());
						listQuantityText.setText(String.valueOf(barcodePattern.getQuantityDecimals()));
						listPriceText.setText(String.valueOf(barcodePattern.getPriceDecimals()));

						editBarcode.dismiss();
					}
				});
				
				editBarcode.findViewById(R.id.alertAnulBtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						editBarcode.dismiss();
					}
				});
				
				editBarcode.show();
			}
		});
		
		barcodeViewList.addView(barcodeLineView);
	}
}
