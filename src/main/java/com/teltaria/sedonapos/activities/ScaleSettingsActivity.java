package com.teltaria.sedonapos.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.scale.ScaleController;
import com.teltaria.sedonapos.scale.ScaleService;
import com.teltaria.sedonapos.scale.ScaleType;

/**
 * Edits the one scale chosen by the "scaleIndex" extra, the scale counterpart of
 * PrintersSettingsActivity. The driver's options are saved when the user goes back; the scale can
 * also be removed. Either way the drivers are rebuilt and result code 1 tells SettingsActivity to
 * redraw the scale page, whose rows still point at the old drivers.
 */
public class ScaleSettingsActivity extends Activity {

    private int scaleIndex;
    private ScaleType scaleType;
    private ScaleController scaleController;
    private LinearLayout optionsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_settings);

        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //get scale from scale service
        scaleIndex = getIntent().getIntExtra("scaleIndex", -1);

        if (scaleIndex > -1) {
            scaleController = ScaleService.getScales().get(scaleIndex);
            scaleType = scaleController.getScaleType();
        } else {
            finish();
            return;
        }

        //set scale image
        ImageView image = (ImageView) findViewById(R.id.scale_settings_image);
        image.setImageResource(ScaleType.getScaleImage(scaleType.getType()));

        //set scale name, address and description
        TextView scaleName = (TextView) findViewById(R.id.scale_settings_name);
        scaleName.setText(scaleType.getDeviceName());

        TextView scaleAddress = (TextView) findViewById(R.id.scale_settings_device_address);
        scaleAddress.setText(scaleType.getDeviceAddress());

        TextView scaleDescr = (TextView) findViewById(R.id.scale_settings_description);
        scaleDescr.setText(scaleType.getScaleDescription());

        //driver options
        optionsLayout = (LinearLayout) findViewById(R.id.scale_settings_options_layout);
        ScaleService.configureOptionsLayout(optionsLayout, scaleController);

        //remove scale
        findViewById(R.id.scale_settings_remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scale leaves the saved list and that list is persisted before the drivers
                // are rebuilt without it. This path does not pass through onBackPressed, so option
                // changes are not saved.
                Manager.getManager().getScales().remove(scaleType);
                Manager.getManager().saveScales();
                ScaleService.configScales();
                setResult(1);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The options panel's fields are found from its container. Clicking the header also ends
        // here, since it calls onBackPressed.
        ScaleService.saveOptionsFromLayout(optionsLayout, scaleController);
        Manager.getManager().saveScales();
        ScaleService.configScales();
        setResult(1);

        super.onBackPressed();
    }
}
