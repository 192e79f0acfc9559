/*
 * Help screen with two tabs on a FragmentTabHost, one for questions and one for licenses. Each
 * tab's fragment builds a WebView that loads a local asset HTML page chosen by the manager's
 * current language, e.g. language "ro" gives help-ro.html or licenses-ro.html. Tapping the header
 * area acts like the back button. Each fragment stores its host activity in onAttach and uses it
 * as the WebView's context, which works because onAttach runs before onCreateView in the fragment
 * lifecycle.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.managers.Manager;

public class HelpActivity extends FragmentActivity {
    public HelpActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.headerArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpActivity.this.onBackPressed();
            }
        });

        // Keeps the soft keyboard hidden while this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab; tab fragments are placed in the
        // android.R.id.tabcontent container.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // The first tab added is the one shown when the screen opens; the name strings are the tab
        // tags.
        setNewTab(tabHost, "questions", R.string.help_title_questions, R.drawable.help_questions_48, QuestionsFragment.class, null);
        setNewTab(tabHost, "licenses", R.string.help_title_licenses, R.drawable.help_licenses_48, LicensesFragment.class, null);
    }

    /**
     * Builds the custom indicator view and registers the fragment class; the tab host creates the
     * fragment with args when its tab is selected.
     */
    private void setNewTab(FragmentTabHost tabHost, String name, int titleId, int iconId, Class<?> fragmentClass, Bundle args){
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(name);
        tabSpec.setIndicator(this.getTabIndicator(tabHost.getContext(), tabHost.getTabWidget(), titleId, iconId));
        tabHost.addTab(tabSpec, fragmentClass, args);
    }

    private View getTabIndicator(Context context, TabWidget tabWidget, int titleId, int iconId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with the tab widget as parent but not attached, so the widget's layout
        // parameters apply while addTab does the attaching.
        View tabIndicator = inflater.inflate(R.layout.activity_records_tab, tabWidget, false);

        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.imageView);
        icon.setImageResource(iconId);
        TextView title = (TextView) tabIndicator.findViewById(R.id.textView);
        title.setText(titleId);

        return tabIndicator;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static class QuestionsFragment  extends Fragment {
        private HelpActivity baseActivity;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Throws ClassCastException if this fragment is hosted by any activity other than
            // HelpActivity.
            baseActivity = (HelpActivity) context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView webView = new WebView(baseActivity);
            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            // The page name is built from the language code only, so locales sharing a language
            // share a page.
            webView.loadUrl("file:///android_asset/html/help-" + Manager.getManager().getCurrentLocale().getLanguage() + ".html");

            return webView;
        }
    }

    public static class LicensesFragment  extends Fragment {
        private HelpActivity baseActivity;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            baseActivity = (HelpActivity) context;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Same pattern as QuestionsFragment, loading the licenses page for the current
            // language instead.
            WebView webView = new WebView(baseActivity);

            webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("file:///android_asset/html/licenses-" + Manager.getManager().getCurrentLocale().getLanguage() + ".html");

            return webView;
        }
    }
}
