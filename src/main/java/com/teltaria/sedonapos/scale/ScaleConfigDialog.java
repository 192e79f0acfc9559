/*
 * Runs the four-step scale setup wizard in a ViewPager. Page 0 picks the scale type, page 1 the
 * connection type, page 2 shows instructions for the chosen scale, and Next on page 3 ends the
 * flow. The pages are fragments that call back into this activity to store their choice in
 * scaleType and connType and to set up the shared Previous and Next buttons in onPageSelected.
 * Only a Bluetooth connection (code 1) passes through page 2; other codes jump between pages 1 and
 * 3 in both directions.
 */
package com.teltaria.sedonapos.scale;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.TeltariaPosApp;
import com.teltaria.sedonapos.printer.PageSelected;

public class ScaleConfigDialog extends FragmentActivity
{
	/**
	 * Selected scale type, SWS by default. The instruction and ready-text getters return empty
	 * text for any other type.
	 */
	public int scaleType = ScaleType.SWS;
	/**
	 * Connection code chosen on the connection page: 1 Bluetooth, 2 HTTP, 4 WebSocket, 8 USB
	 * serial, 32 USB HID, 64 UART. It stays 1 until a choice is made.
	 */
	int connType = 1;

	private Button nextButton;
	private Button previousButton;

	private ViewPager pager;
	/**
	 * Index of the page last reported by onPageSelected; the Next button uses it to finish on page
	 * 3.
	 */
	private int currentPage;

	private ScaleConfigPage1 page1;
	private ScaleConfigPage2 page2;
	private ScaleConfigPage3 page3;
	private ScaleConfigPageConnType pageConnType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_printer_config);
		// After a recreation the fragment manager has already restored the pages, and the pager
		// reuses them instead of calling getItem, so the cached fields must point at them.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ScaleConfigPage1) {
				page1 = (ScaleConfigPage1)fragment;
			}
			else if (fragment instanceof ScaleConfigPageConnType) {
				pageConnType = (ScaleConfigPageConnType)fragment;
			}
			else if (fragment instanceof ScaleConfigPage2) {
				page2 = (ScaleConfigPage2)fragment;
			}
			else if (fragment instanceof ScaleConfigPage3) {
				page3 = (ScaleConfigPage3)fragment;
			}
		}

		TextView headerLabel = (TextView)findViewById(R.id.headerLabel);
		headerLabel.setText(R.string.scale_config_title);

		pager = (ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(new ScaleConfigPagerAdapter(getSupportFragmentManager()));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Notify the newly selected page, passing the page that was shown before
				((PageSelected)getPage(position)).onPageSelected(currentPage);
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		nextButton = (Button)findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentPage == 3) {
					ScaleConfigDialog.this.finish();
				}
				else {
					moveNext();
				}
			}
		});

		previousButton = (Button)findViewById(R.id.previous_button);
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ScaleConfigDialog.this.movePrevious();
			}
		});
	}

	/**
	 * Each page getter creates its fragment once and otherwise returns the one restored in
	 * onCreate or made earlier.
	 */
	private ScaleConfigPage1 getPage1()
	{
		if(page1 == null) {
			page1 = new ScaleConfigPage1();
		}
		return page1;
	}

	private ScaleConfigPage2 getPage2()
	{
		if(page2 == null) {
			page2 = new ScaleConfigPage2();
		}
		return page2;
	}

	private ScaleConfigPage3 getPage3()
	{
		if(page3 == null) {
			page3 = new ScaleConfigPage3();
		}
		return page3;
	}

	private ScaleConfigPageConnType getPageConnType()
	{
		if (pageConnType == null) {
			pageConnType = new ScaleConfigPageConnType();
		}
		return pageConnType;
	}

	/**
	 * Maps positions 0 to 3 to the scale type, connection type, instruction and final pages; any
	 * other position gives null.
	 */
	public Object getPage(int position)
	{
		switch(position) {
			case 0: return getPage1();
			case 1: return getPageConnType();
			case 2: return getPage2();
			case 3: return getPage3();
			default: return null;
		}
	}

	public int getScaleImage()
	{
		return ScaleType.getScaleImage(scaleType);
	}

	public String getScaleInstructions()
	{
		switch (scaleType) {
			case ScaleType.SWS:
				return getString(R.string.scale_sws_instructions);
			default:
				return "";
		}
	}

	public String getScaleConnectedReady()
	{
		switch (scaleType) {
			case ScaleType.SWS:
				return getString(R.string.scale_sws_connect_ready);
			default:
				return "";
		}
	}

	/**
	 * From the connection page, Bluetooth requires a present and enabled adapter before moving to
	 * page 2; otherwise an alert is shown and the pager does not move. Any other code starts from
	 * 2 and so lands on page 3, skipping the instructions. Example: on page 1 with connType 8,
	 * next becomes 2 and the pager moves to 3.
	 */
	public void moveNext()
	{
		int next = pager.getCurrentItem();
		if (next == 1) {
			if (connType == 1) {
				BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
				if(mAdapter == null) {
					TeltariaPosApp.showAlert(this, getString(R.string.printer_no_bluetooth_adapter));
					return;
				}
				else if(!mAdapter.isEnabled()) {
					TeltariaPosApp.showAlert(this, getString(R.string.printer_bluetooth_not_enabled));
					return;
				}
			}
			else {
				next = 2;
			}
		}
		if (next < pager.getAdapter().getCount()) {
			pager.setCurrentItem(next + 1, true);
		}
	}

	/**
	 * Mirrors moveNext. Previous on page 0 closes the wizard, and from page 3 a non-Bluetooth
	 * setup goes back to page 1 because page 2 was skipped.
	 */
	public void movePrevious()
	{
		int previous = pager.getCurrentItem();
		if (previous == 0) {
			finish();
			return;
		}
		if (previous == 3 && connType != 1) {
			previous = 2;
		}
		if (previous > 0) {
			pager.setCurrentItem(previous - 1, true);
		}
	}

	public void setNextEnabled(boolean enabled)
	{
		nextButton.setEnabled(enabled);
	}

	public void setPreviousEnabled(boolean enabled)
	{
		previousButton.setEnabled(enabled);
	}

	public void setNextText(int text)
	{
		nextButton.setText(text);
	}

	public void setScaleType(int type)
	{
		scaleType = type;
	}

	public void setConnectionType(int type)
	{
		connType = type;
	}

	public int getConnectionType()
	{
		return connType;
	}

	private class ScaleConfigPagerAdapter extends FragmentPagerAdapter
	{
		public ScaleConfigPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			return (Fragment)ScaleConfigDialog.this.getPage(i);
		}

		@Override
		public int getCount()
		{
			// Must match the positions handled by getPage.
			return 4;
		}
	}
}
