/*
 * First wizard page: its only button records SWS as the scale type and advances, and Next stays
 * disabled so that a type must be picked.
 */
package com.teltaria.sedonapos.scale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.printer.PageSelected;

public class ScaleConfigPage1 extends Fragment implements PageSelected
{
	private ScaleConfigDialog baseActivity;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Works only when hosted by ScaleConfigDialog; the cast fails otherwise.
		baseActivity = (ScaleConfigDialog)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_settings_scale_config_page1, container, false);

		Button swsBtn = (Button)rootView.findViewById(R.id.printer_button_sws);
		swsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The type is set before moveNext so that the following pages read the new choice.
				baseActivity.setScaleType(ScaleType.SWS);
				baseActivity.moveNext();
			}
		});

		return rootView;
	}

	@Override
	public void onPageSelected(int currentPage)
	{
		// Enable/disable the buttons
		baseActivity.setPreviousEnabled(true);
		// Next is off here because pressing a type button is what advances.
		baseActivity.setNextEnabled(false);
	}

	@Override
	public boolean beforeLeave()
	{
		return false;
	}
}
