/*
 * Shows the printer image and instruction text for page 2 of the setup wizard, both computed by
 * the hosting PrinterConfigDialog from its current printer and connection settings.
 */
package com.teltaria.sedonapos.printer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.sedonapos.R;

public class PrinterConfigPage2 extends Fragment implements PageSelected {

	private PrinterConfigDialog baseActivity;
	/**
	 * Assigned in onCreateView and filled in onPageSelected.
	 */
	private ImageView printerImage;
	private TextView printerInstructions;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		baseActivity = (PrinterConfigDialog) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.activity_settings_printer_config_page2, container, false);

		printerImage = (ImageView) root.findViewById(R.id.fiscal_printer_image);
		printerInstructions = (TextView) root.findViewById(R.id.fiscal_printer_label);
		
		return root;
	}

	/**
	 * Refreshes on every visit because the choices may change between visits. It needs
	 * onCreateView to have run first, since both views are assigned there.
	 */
	@Override
	public void onPageSelected(int previousPage) {

		printerImage.setImageResource(baseActivity.getPrinterImage());
		printerInstructions.setText(baseActivity.getPrinterInstructions());

		baseActivity.setNextText(R.string.fiscal_printer_config_next_button);

		baseActivity.setPreviousEnabled(true);
		baseActivity.setNextEnabled(true);
	}

	@Override
	public boolean beforeLeave() {
		return false;
	}

}
