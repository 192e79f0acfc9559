/*
 * Provides page 0 of the printer setup wizard: a tab host with a fiscal tab and an operational
 * tab, each a nested fragment holding printer buttons. Each button stores one PrinterType code on
 * the hosting PrinterConfigDialog and then calls its moveNext. moveNext uses that code to decide
 * whether the connection type page is shown or skipped. All three fragments take the dialog from
 * onAttach, so they can only run inside that activity. While this page is shown Next is disabled,
 * so a printer button is the only way forward.
 */
package com.teltaria.sedonapos.printer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class PrinterConfigPage1 extends Fragment implements PageSelected {

	/**
	 * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so
	 * tabHost.setup receives a non-null context.
	 */
	private PrinterConfigDialog baseActivity;
	
	/**
	 * FragmentTabHost creates tab fragments from their class, so this must stay a public static
	 * class with a public no-argument constructor.
	 */
	public static class FiscalFragment extends Fragment {

		private PrinterConfigDialog baseActivity;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			
			// A nested fragment's context is the hosting activity, so this cast holds only when
			// the wizard activity hosts the page; any other host throws ClassCastException here.
			baseActivity = (PrinterConfigDialog) context;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Every id looked up below must exist in this layout, because each result is used
			// without a null check.
			View root = inflater.inflate(R.layout.activity_settings_printer_config_page1_fiscal, container, false);
			
			// Several variable names here don't match their button; the id and the code passed to
			// setPrinterType are what count. WP50, WP500, DP150 and the three GPRS codes take no
			// page 0 shortcut and go on to the connection type page. Their instructions later
			// depend on useFpApp.
			final Button teltariaPrinter = (Button) root.findViewById(R.id.printer_button_wp50);
			teltariaPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					// setPrinterType has to run before moveNext, since moveNext reads printerType
					// on page 0 to pick a shortcut.
					baseActivity.setPrinterType(PrinterType.WP50);
					baseActivity.moveNext();
				}
	
			});

			final Button fp700Printer = (Button) root.findViewById(R.id.printer_button_wp500);
			fp700Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.WP500);
					baseActivity.moveNext();
				}
	
			});

			final Button dp150Printer = (Button) root.findViewById(R.id.printer_button_dp150);
			dp150Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.DP150);
					baseActivity.moveNext();
				}
	
			});

			final Button dp05gprsPrinter = (Button) root.findViewById(R.id.printer_button_dp05gprs);
			dp05gprsPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.DP05GPRS);
					baseActivity.moveNext();
				}
	
			});

			final Button dp25gprsPrinter = (Button) root.findViewById(R.id.printer_button_dp25gprs);
			dp25gprsPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.DP25GPRS);
					baseActivity.moveNext();
				}
	
			});

			final Button dp45gprsPrinter = (Button) root.findViewById(R.id.printer_button_dp45gprs);
			dp45gprsPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.DP45GPRS);
					baseActivity.moveNext();
				}
	
			});

			// moveNext fixes FMP350 to connType 1 with the fiscal print app, so the connection
			// type page is skipped.
			final Button fmp350Printer = (Button) root.findViewById(R.id.printer_button_fmp350);
			fmp350Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.FMP350);
					baseActivity.moveNext();
				}
	
			});

			// moveNext fixes FP650, FP700, FP800, CK3F and CQ3XF to connType 4 with the fiscal print
			// app, so the connection type page is skipped.
			final Button fp650Printer = (Button) root.findViewById(R.id.printer_button_fp650);
			fp650Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.FP650);
					baseActivity.moveNext();
				}
	
			});

			final Button fp700Printer2 = (Button) root.findViewById(R.id.printer_button_fp700);
			fp700Printer2.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.FP700);
					baseActivity.moveNext();
				}
	
			});

			final Button fp800Printer = (Button) root.findViewById(R.id.printer_button_fp800);
			fp800Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.FP800);
					baseActivity.moveNext();
				}
	
			});

			// PR200, PR600 and CBIGPLUS are in none of the skip lists, so they go through the
			// connection type page.
			final Button pr200Printer = (Button) root.findViewById(R.id.printer_button_pr200);
			pr200Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.PR200);
					baseActivity.moveNext();
				}
	
			});

			final Button pr600Printer = (Button) root.findViewById(R.id.printer_button_pr600);
			pr600Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.PR600);
					baseActivity.moveNext();
				}
	
			});

			final Button customFpPrinter = (Button) root.findViewById(R.id.printer_button_custom_k3f);
			customFpPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.CK3F);
					baseActivity.moveNext();
				}

			});

			final Button customFp2Printer = (Button) root.findViewById(R.id.printer_button_custom_q3xf);
			customFp2Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.CQ3XF);
					baseActivity.moveNext();
				}

			});

			final Button customFp3Printer = (Button) root.findViewById(R.id.printer_button_custom_big_plus);
			customFp3Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.CBIGPLUS);
					baseActivity.moveNext();
				}

			});

			// DAISYPM also takes no shortcut and goes through the connection type page.
			final Button dpmPrinter = (Button) root.findViewById(R.id.printer_button_dpm);
			dpmPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					baseActivity.setPrinterType(PrinterType.DAISYPM);
					baseActivity.moveNext();
				}

			});

			// DP45, DP25 and DP05 share the dp25 instruction text under connType 1, and FMP10 has
			// its own; all four pass through the connection type page.
			final Button dp45Printer = (Button) root.findViewById(R.id.printer_button_dp45);
			dp45Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DP45);
					baseActivity.moveNext();
				}
	
			});

			final Button dp25Printer = (Button) root.findViewById(R.id.printer_button_dp25);
			dp25Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DP25);
					baseActivity.moveNext();
				}
	
			});

			final Button dp05Printer = (Button) root.findViewById(R.id.printer_button_dp05);
			dp05Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DP05);
					baseActivity.moveNext();
				}
	
			});

			final Button fmp10Printer = (Button) root.findViewById(R.id.printer_button_fmp10);
			fmp10Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.FMP10);
					baseActivity.moveNext();
				}
	
			});

			// TELTARIA_POS is offered on both tabs. moveNext fixes it to connType 1 without the fiscal
			// print app.
			final Button teltariaPosPrinter = (Button) root.findViewById(R.id.printer_button_TeltariaPos);
			teltariaPosPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.TELTARIA_POS);
					baseActivity.moveNext();
				}
	
			});

			return root;
		}
	}

	/**
	 * The same construction rules as FiscalFragment apply here. Apart from TELTARIA_POS, every
	 * code on this tab goes through the connection type page.
	 */
	public static class OperationalFragment extends Fragment {

		/**
		 * Set in onAttach like the fiscal tab's field, and read only inside the click handlers.
		 */
		private PrinterConfigDialog baseActivity;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			
			baseActivity = (PrinterConfigDialog) context;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View root = inflater.inflate(R.layout.activity_settings_printer_config_page1_operational, container, false);
			
			// DPP250 and DPP350 share the dpp250 instruction text under connType 1, and DPP450 has
			// its own; none of them has a page 0 shortcut.
			final Button dpp250Printer = (Button) root.findViewById(R.id.printer_button_dpp250);
			dpp250Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DPP250);
					baseActivity.moveNext();
				}
	
			});

			final Button dpp350Printer = (Button) root.findViewById(R.id.printer_button_dpp350);
			dpp350Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DPP350);
					baseActivity.moveNext();
				}
	
			});

			final Button dpp450Printer = (Button) root.findViewById(R.id.printer_button_dpp450);
			dpp450Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.DPP450);
					baseActivity.moveNext();
				}
	
			});

			// BIRCHPOS, RONGTARPP200, TELTARIA58BT and both Zebra codes share the zebra
			// instruction text under connType 1.
			final Button birchPrinter = (Button) root.findViewById(R.id.printer_button_birch);
			birchPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.BIRCHPOS);
					baseActivity.moveNext();
				}
	
			});

			final Button rongtaPrinter = (Button) root.findViewById(R.id.printer_button_rongta);
			rongtaPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.RONGTARPP200);
					baseActivity.moveNext();
				}
	
			});
			
			final Button teltaria58btPrinter = (Button) root.findViewById(R.id.printer_button_teltaria58bt);
			teltaria58btPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.TELTARIA58BT);
					baseActivity.moveNext();
				}
	
			});

			final Button zebraRw420Printer = (Button) root.findViewById(R.id.printer_button_zebrarw420);
			zebraRw420Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.ZEBRARW420);
					baseActivity.moveNext();
				}
	
			});

			final Button zebraImz320Printer = (Button) root.findViewById(R.id.printer_button_zebraimz320);
			zebraImz320Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.ZEBRAIMZ320);
					baseActivity.moveNext();
				}
	
			});

			// ODP333 gets the shared dpp250 connected-ready message from the dialog.
			final Button aures333Printer = (Button) root.findViewById(R.id.printer_button_auresodp333);
			aures333Printer.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.ODP333);
					baseActivity.moveNext();
				}
	
			});

			// Same code as the fiscal tab's button, so both tabs leave identical settings.
			final Button teltariaPosPrinter = (Button) root.findViewById(R.id.printer_button_TeltariaPos);
			teltariaPosPrinter.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					baseActivity.setPrinterType(PrinterType.TELTARIA_POS);
					baseActivity.moveNext();
				}
	
			});
			
			return root;
		}
	}
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Same cast as in the tab fragments; attaching this page to any other activity throws
		// ClassCastException.
		baseActivity = (PrinterConfigDialog) context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout must contain views with the framework ids tabhost and tabcontent, which the
		// lookup and setup below rely on.
		View root = inflater.inflate(R.layout.activity_settings_printer_config_page1, container, false);

		FragmentTabHost tabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);
		// getChildFragmentManager keeps the tab fragments nested in this page rather than beside
		// the pager's fragments in the activity's manager. setup has to come before any addTab.
		tabHost.setup(baseActivity, getChildFragmentManager(), android.R.id.tabcontent);
		
		// The first tab added is the one shown first. Passing null arguments gives the tab
		// fragments no Bundle.
		setNewTab(tabHost, "fiscal", R.string.activity_printers_settings_fiscal, FiscalFragment.class, null);
		setNewTab(tabHost, "operational", R.string.activity_printers_settings_operational, OperationalFragment.class, null);
		
		return root;
	}

	/**
	 * Pairs a custom indicator view with the fragment class that FragmentTabHost instantiates when
	 * the tab is selected.
	 */
	private void setNewTab(FragmentTabHost tabHost, String tabId, int titleId, 
			Class<?> fragmentClass, Bundle arguments) {
		
		TabHost.TabSpec tab = tabHost.newTabSpec(tabId);
		tab.setIndicator(getTabIndicator(tabHost.getContext(), titleId));
		tabHost.addTab(tab, fragmentClass, arguments);
	}

	/**
	 * Builds the tab label as a centred 20sp white TextView over the tab_indicator2 drawable,
	 * using the tab host's context.
	 */
	private View getTabIndicator(Context context, int title) {

		TextView view = new TextView(context);
		view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_indicator2));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		view.setTextColor(context.getResources().getColor(android.R.color.white));
		view.setGravity(Gravity.CENTER);
		view.setText(title);
		
		return view;
	}
	
	/**
	 * previousPage is unused. The button states are reset on every visit because other pages, such
	 * as page 2, enable Next.
	 */
	@Override
	public void onPageSelected(int previousPage) {
		baseActivity.setPreviousEnabled(true);
		baseActivity.setNextEnabled(false);
	}

	@Override
	public boolean beforeLeave() {
		return false;
	}
}
