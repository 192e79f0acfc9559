/*
 * Drives a four-page printer setup wizard inside a ViewPager: position 0 chooses the printer
 * model, position 1 the connection type, position 2 shows a printer image with instructions, and
 * position 3 is the last page, where Next closes the activity. The page fragments call back into
 * this activity to store printerType and connType and to enable or relabel the Previous and Next
 * buttons. The activity's fields are therefore the state that all pages share. moveNext and
 * movePrevious choose the target page, skipping the connection type page or the instructions page
 * depending on the chosen printer and connection. Each newly shown page is told which page was
 * current before it.
 */
package com.teltaria.sedonapos.printer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;

/**
 * This class prepreseents the printer confuguration using a multipage dialog.
 */
public class PrinterConfigDialog extends FragmentActivity {

	private ViewPager pager;
	private Button previousButton;
	private Button nextButton;
	/**
	 * The page fragments are cached here so the adapter and the page change listener work on the
	 * same instances, and the getters below fill these fields lazily.
	 */
	private PrinterConfigPage1 page1;
	private PrinterConfigPage2 page2;
	private PrinterConfigPage3 page3;
	private PrinterConfigPageConnType pageConnType;
	/**
	 * Position last reported by the page change listener; the Next handler reads it to decide
	 * between finishing and calling moveNext.
	 */
	private int currentPage = 0;

	/**
	 * Shared wizard state, package-visible for the pages. This class only ever compares connType
	 * with 1 and 4, and once useFpApp is true getPrinterInstructions chooses text by printerType
	 * and ignores connType.
	 */
	int printerType = PrinterType.DP25;
	int connType = 1;
	boolean useFpApp;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_printer_config);

		pager = (ViewPager) findViewById(R.id.viewPager);
		PrinterConfigPagerAdapter pagerAdapter =  new PrinterConfigPagerAdapter(getSupportFragmentManager()); 
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				((PageSelected)getPage(pos)).onPageSelected(currentPage);
				currentPage = pos;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int pos, float offset, int offsetPixels) {
			}
			
		});
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Position 3 is the last of the adapter's four pages, so Next there closes the
				// activity; on other pages moveNext may jump over a page.
				if (currentPage == 3) {
					finish();
				} else {
					moveNext();
				}
			}
		});
		previousButton = (Button) findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				movePrevious();
			}
		});
	}

	/**
	 * FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>.
	 * After the activity is recreated, the fragment manager already holds those fragments and the
	 * pager reuses them. Looking them up keeps the cached fields pointing at the instances on
	 * screen rather than at new, unattached ones.
	 */
	private Fragment findRestoredPage(int pos) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pos);
	}

	/**
	 * Uses the restored fragment first and creates a new instance second. The position each getter
	 * passes to findRestoredPage must match where getPage places that page.
	 */
	private PrinterConfigPage1 getPage1() {
		if (page1 == null) {
			page1 = (PrinterConfigPage1) findRestoredPage(0);
		}
		if (page1 == null) {
			page1 = new PrinterConfigPage1();
		}
		return page1;
	}

	private PrinterConfigPage2 getPage2() {
		if (page2 == null) {
			page2 = (PrinterConfigPage2) findRestoredPage(2);
		}
		if (page2 == null) {
			page2 = new PrinterConfigPage2();
		}
		return page2;
	}

	private PrinterConfigPage3 getPage3() {
		if (page3 == null) {
			page3 = (PrinterConfigPage3) findRestoredPage(3);
		}
		if (page3 == null) {
			page3 = new PrinterConfigPage3();
		}
		return page3;
	}

	/**
	 * The connection type page sits at position 1 and PrinterConfigPage2 at position 2, so class
	 * numbers and pager positions differ.
	 */
	private PrinterConfigPageConnType getPageConnType() {
		if (pageConnType == null) {
			pageConnType = (PrinterConfigPageConnType) findRestoredPage(1);
		}
		if (pageConnType == null) {
			pageConnType = new PrinterConfigPageConnType();
		}
		return pageConnType;
	}

	private class PrinterConfigPagerAdapter extends FragmentPagerAdapter {

		
		public PrinterConfigPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return (Fragment) getPage(pos);
		}

		@Override
		public int getCount() {
			return 4;
		}
	}

	/**
	 * Any position outside 0 to 3 yields null; the pager only asks for positions below getCount,
	 * which is 4.
	 */
	public Object getPage(int pos) {
		
		Object page = null; 
		switch (pos) {
		case 0:
			page = getPage1();
			break;

		case 1: 
			page = getPageConnType();
			break;
		case 2: 
			page = getPage2();
			break;
		case 3: 
			page = getPage3();
			break;
			
		}

		return page;
	}
	
	
	/**
	 * Returns the image resource id that PrinterType maps to printerType; page 2 hands it to
	 * setImageResource.
	 */
	public int getPrinterImage() {

		return PrinterType.getPrinterImage(printerType);
	}

	/**
	 * With useFpApp set, only printerType decides. Otherwise connType 4 gives the tcpip text for
	 * any printer, connType 1 chooses by printerType, and any other connType or unlisted type
	 * leaves the empty string. Example: DPP350 with connType 1 and useFpApp false gets the dpp250
	 * text. FP700, which moveNext gives connType 4 and useFpApp true, gets the fp700 text.
	 */
	public String getPrinterInstructions() {

		String instructions = "";
		if (useFpApp) {
			switch (printerType) {

			case PrinterType.WP50:
			case PrinterType.WP500:
			case PrinterType.DP150:
			case PrinterType.DP45GPRS:
			case PrinterType.DP25GPRS:
			case PrinterType.DP05GPRS:
				instructions = getString(R.string.fiscal_printer_wp50fp_instructions);
				break;

			case PrinterType.FMP350:
				instructions = getString(R.string.fiscal_printer_fmp350fp_instructions);
				break;

			case PrinterType.FP700:
			case PrinterType.FP800:
			case PrinterType.FP650:
			case PrinterType.CK3F:
			case PrinterType.CQ3XF:
			case PrinterType.CBIGPLUS:
			case PrinterType.TRM20:
			case PrinterType.PR200:
			case PrinterType.PR600:
				instructions = getString(R.string.fiscal_printer_fp700_instructions);
				break;
			}
		} else {
			switch (connType) {
	
			case 4:
				instructions = getString(R.string.fiscal_printer_tcpip_instructions);
				break;
	
			case 1:
				switch (printerType) {
	
				case PrinterType.DP25:
				case PrinterType.DP05:
				case PrinterType.DP45:
					instructions = getString(R.string.fiscal_printer_dp25_instructions);
					break;
	
				case PrinterType.FMP10:
					instructions = getString(R.string.fiscal_printer_fmp10_instructions);
					break;

				case PrinterType.FMP350:
					instructions = getString(R.string.fiscal_printer_fmp350_instructions);
					break;
	
				case PrinterType.DPP250:
				case PrinterType.DPP350:
					instructions = getString(R.string.fiscal_printer_dpp250_instructions);
					break;

				case PrinterType.DPP450:
					instructions = getString(R.string.fiscal_printer_dpp450_instructions);
					break;
	
				case PrinterType.BIRCHPOS:
				case PrinterType.ZEBRARW420:
				case PrinterType.ZEBRAIMZ320:
				case PrinterType.TELTARIA58BT:
				case PrinterType.RONGTARPP200:
					instructions = getString(R.string.fiscal_printer_zebra_instructions);
					break;

				case PrinterType.TELTARIA_POS:
					instructions = getString(R.string.fiscal_printer_sedonapos_instructions);
					break;

				case PrinterType.WP50:
				case PrinterType.WP500:
				case PrinterType.DP150:
				case PrinterType.DP45GPRS:
				case PrinterType.DP25GPRS:
				case PrinterType.DP05GPRS:
					instructions = getString(R.string.fiscal_printer_wp50_instructions);
					break;
	
				}
				break;
			}
		}

		return instructions;
	}

	/**
	 * Returns an empty string for types not listed, such as BPT3 or an unknown id.
	 */
	public String getPrinterPrinterConnectedReady() {

		String instructions = "";

		// Only printerType is consulted; connType and useFpApp do not change the result.
		switch (printerType) {

		case PrinterType.DP25:
		case PrinterType.DP05:
		case PrinterType.DP45:
			instructions = getString(R.string.fiscal_printer_dp25_connect_ready);
			break;

		case PrinterType.FMP10:
			instructions = getString(R.string.fiscal_printer_fmp10_connect_ready);
			break;

		case PrinterType.DPP250:
		case PrinterType.DPP350:
		case PrinterType.BIRCHPOS:
		case PrinterType.ZEBRARW420:
		case PrinterType.ZEBRAIMZ320:
		case PrinterType.TELTARIA58BT:
		case PrinterType.RONGTARPP200:
		case PrinterType.FP700:
		case PrinterType.WP50:
		case PrinterType.WP500:
		case PrinterType.DP150:
		case PrinterType.FP800:
		case PrinterType.FP650:
		case PrinterType.DP45GPRS:
		case PrinterType.DP25GPRS:
		case PrinterType.DP05GPRS:
		case PrinterType.FMP350:
		case PrinterType.ODP333:
		case PrinterType.CK3F:
		case PrinterType.CQ3XF:
		case PrinterType.CBIGPLUS:
		case PrinterType.TRM20:
		case PrinterType.PR200:
		case PrinterType.PR600:
		case PrinterType.DPP450:
		case PrinterType.DAISYPM:
			instructions = getString(R.string.fiscal_printer_dpp250_connect_ready);
			break;

		case PrinterType.TELTARIA_POS:
			instructions = getString(R.string.fiscal_printer_sedonapos_ready);
			break;
		}
		return instructions;
	}

	/**
	 * pageToSet is the page treated as just completed, and the pager moves to pageToSet + 1, so
	 * raising it skips a page. Example: FMP350 chosen on page 0 sets pageToSet to 1 and lands
	 * on page 2, past the connection type page.
	 */
	public void moveNext() {

		int pageToSet = pager.getCurrentItem();

		// Page 0 shortcuts: these types get their connection settings fixed here instead of on the
		// connection type page. The two checks after this one repeat pageToSet == 0, so once one
		// shortcut has raised it to 1 the others are skipped.
		if (pageToSet == 0) {
			// Printer Selected
			switch (printerType) {
			case PrinterType.FP700:
			case PrinterType.FP650:
			case PrinterType.FP800:
			case PrinterType.CK3F:
			case PrinterType.CQ3XF:
				connType = 4;
				useFpApp = true;
				pageToSet = 1;
				break;
			}
		}

		if (pageToSet == 0) {

			if (printerType == PrinterType.FMP350) {

				connType = 1;
				useFpApp = true;

				pageToSet = 1;
			}
		}

		if (pageToSet == 0) {

			if (printerType == PrinterType.TELTARIA_POS) {

				connType = 1;
				useFpApp = false;

				pageToSet = 1;
			}
		}
		
		// Non-COM connections of printers not driven through the fiscal print app skip the next page
		if (pageToSet == 1) {
			// Example: DPP250 with connType 4, leaving page 1, gets pageToSet 2 and lands on
			// page 3.
			if ((connType != 1) && 
					((printerType != PrinterType.CK3F)
					&& (printerType != PrinterType.CQ3XF)
					&& (printerType != PrinterType.FMP350)
					&& (printerType != PrinterType.FP700)
					&& (printerType != PrinterType.FP650)
					&& (printerType != PrinterType.FP800)
					) ) {
				// The fiscal app types are excluded because the page 0 shortcut also brings them
				// here with pageToSet 1 and connType 4. Without the exclusion, FP700 would jump
				// from page 0 straight to page 3, past its instructions.
				pageToSet = 2;
			}
		}
		
		// When the fiscal print app is needed but not installed, the user is prompted to get it.
		// The method then returns before setCurrentItem, so the pager stays on the current page.
		if (pageToSet == 2) {
			if (useFpApp) {
				
				boolean installed = 
						TeltariaPosApp.checkIfAppInstalled(this, "com.teltaria.fiscalprint2");
				
				
				if (!installed) {

					TeltariaPosApp.showConfirmAlert(this, 
							getResources().getString(R.string.fiscal_printer_config_no_fiscal_print_app),
							new Runnable() {
						
								@Override
								public void run() {
									// Start the play store.
									try {
										
										// Tries the store app's market scheme first; if no
										// activity handles it, the catch opens the store's web
										// page instead.
										Intent intent = new Intent(Intent.ACTION_VIEW, 
												Uri.parse("market://details?id=com.teltaria.fiscalprint2"));
										startActivity(intent);
										
									} catch (ActivityNotFoundException e) {
										
										Intent intent = new Intent(Intent.ACTION_VIEW, 
												Uri.parse("https://play.google.com/store/apps/details?id=com.teltaria.fiscalprint2"));
										startActivity(intent);
										
									}
								}
						});
					
					return;
				}
			}
		}		
		
		// Moves one page past pageToSet. On page 3 the Next handler finishes the activity instead
		// of calling this method.
		if (pageToSet < pager.getAdapter().getCount()) {
			pager.setCurrentItem(pageToSet + 1, true);
		}
	}

	public void movePrevious() {

		int pageToSet = pager.getCurrentItem();

		// Previous on the first page leaves the wizard.
		if (pageToSet == 0) {
			finish();
			return;
		}

		// These types and TELTARIA_POS bypassed page 1 going forward, so going back from page 2 lands
		// on page 0.
		if (pageToSet == 2) {
			
			if ((printerType == PrinterType.FMP350) 
					|| (printerType == PrinterType.FP700) 
					|| (printerType == PrinterType.FP650)
					|| (printerType == PrinterType.FP800)
					|| (printerType == PrinterType.CK3F)
					|| (printerType == PrinterType.CQ3XF)) {

				pageToSet = 1;
			}
		}
		
		if (pageToSet == 2) {
			if (printerType == PrinterType.TELTARIA_POS) {
				pageToSet = 1;
			}
		}
		
		// Mirrors the forward skip: a connection other than 1 for a type outside the fiscal app
		// list bypassed page 2, so going back from page 3 lands on page 1. Example: DPP250 with
		// connType 4 goes from page 3 to page 1, while FP700 goes from page 3 to page 2.
		if (pageToSet == 3) {

			if ((connType != 1) 
					&& ((printerType != PrinterType.FMP350)
					&& (printerType != PrinterType.FP700)
					&& (printerType != PrinterType.FP650)
					&& (printerType != PrinterType.FP800)
					&& (printerType != PrinterType.CK3F)
					&& (printerType != PrinterType.CQ3XF)
					) ) {

				pageToSet = 2; 
			} 
		}

		if (pageToSet > 0) {
			pager.setCurrentItem(pageToSet - 1, true);
		}
	}

	/**
	 * The pages call these button setters from onPageSelected to allow or block moves; setNextText
	 * takes a string resource id.
	 */
	public void setNextEnabled(boolean next) {
		nextButton.setEnabled(next);
	}

	public void setPreviousEnabled(boolean previous) {
		previousButton.setEnabled(previous);
	}

	public void setNextText(int text) {
		nextButton.setText(text);
	}

	/**
	 * The page 0 buttons call this just before moveNext, which reads printerType to choose a
	 * shortcut.
	 */
	public void setPrinterType(int printerType) {
		this.printerType = printerType;
	}

	public int getPrinterType() {

		return printerType;
	}

	public void setConnectionType(int connectionType) {
		this.connType = connectionType;
	}

	public int getConnectionType() {

		return connType;
	}
}
