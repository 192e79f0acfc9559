/*
 * Builds the general settings page, offering a choice between Romanian and English through two
 * radio buttons primed from Manager's current locale. Checking one calls resetLocale, which
 * switches the locale only when the language differs from the activity's current configuration,
 * then reloads this page's label and notifies SettingsActivity so it can relabel itself.
 */
package com.teltaria.sedonapos.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;

import java.util.Locale;

public class SettingsPageGeneral extends Fragment {
	/**
	 * Kept so its text can be reloaded in the new language after a switch.
	 */
	private TextView languageLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
	                         
	    View rootView = inflater.inflate(R.layout.activity_settings_page_general, container, false);

	    this.languageLabel = (TextView) rootView.findViewById(R.id.general_laguage_label);
	    
	    RadioButton romaniaBox = (RadioButton)rootView.findViewById(R.id.general_lang_romana);
		Locale currentLocale = Manager.getManager().getCurrentLocale(); 
		// Only the language code is compared, so any Romanian locale ticks this box whatever its
		// country; the state is set before the listener, so loading does not call resetLocale.
		romaniaBox.setChecked(currentLocale.getLanguage().compareTo("ro") == 0);
		romaniaBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A button being unchecked fires with isChecked false and is ignored; only the
				// newly checked button acts.
				if (isChecked) resetLocale(new Locale("ro", "RO"));
			}
		});
		
	    RadioButton engleaBox = (RadioButton)rootView.findViewById(R.id.general_lang_engleza);
		engleaBox.setChecked(currentLocale.getLanguage().compareTo("en") == 0);
		engleaBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) resetLocale(new Locale("en", "US"));
			}
		});
	    
	    return rootView;
	}
	
	private void resetLocale(Locale locale) {
		SettingsActivity activity = (SettingsActivity)getActivity();
		// Compares against the activity's resource configuration rather than Manager, so choosing
		// the language already shown does nothing; only the language is compared, so en-US and
		// en-GB count as the same.
		Locale currentLocale = activity.getResources().getConfiguration().locale;
		if (currentLocale.getLanguage().compareTo(locale.getLanguage()) != 0) {
			Manager.getManager().setCurrentLocale(locale);
			// Updates both the JVM default and the base context's resources, so later string
			// lookups resolve in the new language.
			Locale.setDefault(Manager.getManager().getCurrentLocale());
			Configuration config = new Configuration();
			config.locale = Manager.getManager().getCurrentLocale();
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
			
			// This page's label is reloaded first, then the activity refreshes its own views.
			this.OnLanguageChanged();
			activity.OnLanguageChanged();
		}
	}

	private void OnLanguageChanged() {
		this.languageLabel.setText(R.string.account_lang_label);
	}
}
