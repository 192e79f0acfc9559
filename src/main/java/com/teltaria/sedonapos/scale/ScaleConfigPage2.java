/*
 * Instruction page of the scale wizard. It reuses the printer wizard's page layout and views to
 * show the selected scale's image and instructions.
 */
package com.teltaria.sedonapos.scale;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.printer.PageSelected;

public class ScaleConfigPage2 extends Fragment implements PageSelected
{
	private ScaleConfigDialog baseActivity;
	private ImageView printerImage;
	private TextView printerInstructions;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		baseActivity = (ScaleConfigDialog)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_settings_printer_config_page2, container, false);

		printerImage = (ImageView)rootView.findViewById(R.id.fiscal_printer_image);
		printerInstructions = (TextView)rootView.findViewById(R.id.fiscal_printer_label);

		return rootView;
	}

	/**
	 * Refilled on every selection rather than in onCreateView, because the scale type chosen on
	 * page 0 can change while this fragment stays alive. The views from onCreateView must already
	 * exist. Both buttons are enabled here, and Next gets its label.
	 */
	@Override
	public void onPageSelected(int currentPage)
	{
		printerImage.setImageResource(baseActivity.getScaleImage());
		printerInstructions.setText(baseActivity.getScaleInstructions());
		baseActivity.setNextText(R.string.fiscal_printer_config_next_button);

		baseActivity.setPreviousEnabled(true);
		baseActivity.setNextEnabled(true);
	}

	@Override
	public boolean beforeLeave()
	{
		return false;
	}
}
