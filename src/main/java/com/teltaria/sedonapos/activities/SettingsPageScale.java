/*
 * Lists the configured scales and holds the "use scale" option. Each scale in ScaleService becomes
 * a row with an image, two name lines and a settings button. The add button opens
 * ScaleConfigDialog. A row's button opens ScaleSettingsActivity with that scale's list index.
 * Unchecking "use scale" closes every scale driver at once, but the option is written to Manager
 * only when the fragment is destroyed.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.scale.ScaleConfigDialog;
import com.teltaria.sedonapos.scale.ScaleController;
import com.teltaria.sedonapos.scale.ScaleService;
import com.teltaria.sedonapos.scale.ScaleType;

public class SettingsPageScale extends Fragment {
    /**
     * Request codes for the two screens this page opens. The add request is started from the
     * fragment and the per-scale settings request from the activity, so their results reach
     * different onActivityResult methods.
     */
    static final int SCALE_SETTINGS_RESULT = 25;
    static final int SCALE_ADD_RESULT = 26;

    private SettingsActivity baseActivity;

    private LinearLayout scaleContainer;
    private Button addScaleBtn;
    private CheckBox useScaleCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (SettingsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_settings_page_scale, container, false);

        // Use scale
        useScaleCheckBox = root.findViewById(R.id.settings_account_use_scale_checkbox);
        // Loaded before the listener is attached, so showing a saved "off" value does not close
        // any driver.
        useScaleCheckBox.setChecked(Manager.getManager().getUseScale());
        root.findViewById(R.id.settings_account_use_scale_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useScaleCheckBox.setChecked(!useScaleCheckBox.isChecked());
            }
        });

        useScaleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking acts, by closing the driver of each known scale; checking
                // changes nothing here.
                if (!isChecked){
                    for (ScaleController controller : ScaleService.getScales()){
                        controller.closeDriver();
                    }
                }
            }
        });

        addScaleBtn = root.findViewById(R.id.btnAddScale);
        addScaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scaleSettings = new Intent(baseActivity, ScaleConfigDialog.class);
                startActivityForResult(scaleSettings, SCALE_ADD_RESULT);
            }
        });

        scaleContainer = root.findViewById(R.id.settingsScalesLayout);
        configScales();

        return root;
    }

    /**
     * Package-visible so the page can be rebuilt from outside. Clearing the container first means
     * a second call replaces the rows instead of adding duplicates. The loop index i is passed as
     * the row's index, so the settings screen gets that scale's position in
     * ScaleService.getScales().
     */
    void configScales(){
        scaleContainer.removeAllViews();

        if (ScaleService.getScales().size() > 0){
            for (int i=0; i<ScaleService.getScales().size(); i++){
                ScaleController scale = ScaleService.getScales().get(i);
                new ScaleView(scaleContainer, scale, i, baseActivity, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Uses the checkbox, which onCreateView assigns, to persist the final choice.
        Manager.getManager().setUseScale(useScaleCheckBox.isChecked());
        super.onDestroy();
    }

    /**
     * Builds one scale row and adds it to the parent inside its constructor; callers keep no
     * reference to the object.
     */
    private static class ScaleView{
        private ScaleController scaleController;
        private TextView printerMsgTxt;
        private TextView printerCount;
        private SettingsActivity activity;
        private SettingsPageScale scalePage;

        public ScaleView(final ViewGroup parentView, final ScaleController scale, final int index, final SettingsActivity activity, SettingsPageScale scalePage) {
            this.activity = activity;
            this.scalePage = scalePage;
            this.scaleController = scale;

            LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View scaleView = inflater.inflate(R.layout.activity_settings_page_scale_row, parentView, false);

            ImageView scaleImage = scaleView.findViewById(R.id.scale_image);
            scaleImage.setImageResource(ScaleType.getScaleImage(scale.getScaleType().getType()));

            TextView scaleName1 = scaleView.findViewById(R.id.scale_name_line1);
            scaleName1.setText(scale.getScaleType().getDeviceName());
            TextView scaleName2 = scaleView.findViewById(R.id.scale_name_line2);
            scaleName2.setText(scale.getScaleType().getScaleDescription());

            ImageButton menuButton = scaleView.findViewById(R.id.scale_config_button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent scaleSettings = new Intent(parentView.getContext(), ScaleSettingsActivity.class);
                    // The row's position goes under the "scaleIndex" key for
                    // ScaleSettingsActivity.
                    scaleSettings.putExtra("scaleIndex", index);
                    activity.startActivityForResult(scaleSettings, SCALE_SETTINGS_RESULT);
                }
            });

            parentView.addView(scaleView);
        }
    }
}
