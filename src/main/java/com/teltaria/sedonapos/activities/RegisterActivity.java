/*
 * Runs a four-page registration wizard in a ViewPager, with Next and Previous buttons below it.
 * The pages reach one RegisterInfo through getRegisterInfo. Each page implements PageSelected:
 * when a page comes into view, the activity calls its onPageSelected with the index of the page
 * left, and a button press calls beforeLeave on the current page. Next advances only when
 * beforeLeave returns true, and on the last page it finishes with RESULT_OK. Previous on the first
 * page finishes without setting a result. Pages adjust the buttons through setNextEnabled,
 * setPreviousEnabled and setNextText.
 */
package com.teltaria.sedonapos.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.pojos.RegisterInfo;
import com.teltaria.sedonapos.printer.PageSelected;

public class RegisterActivity extends FragmentActivity {

    /**
     * Held for the activity's lifetime and handed to pages through getRegisterInfo.
     */
    private final RegisterInfo registerInfo = new RegisterInfo();
    private ViewPager pager;
    private Button nextButton;
    private Button previousButton;
    /**
     * Index of the page on screen, starting at 0; only the page change listener updates it.
     */
    private int currentPage;
    private RegisterActivityPage1 page1;
    private RegisterActivityPage2 page2;
    private RegisterActivityPage3 page3;
    private RegisterActivityPage4 page4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // After a recreation the FragmentManager has already restored the pages and the pager
        // reuses them instead of calling getItem, so the page fields must point at them.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegisterActivityPage1) {
                page1 = (RegisterActivityPage1) fragment;
            } else if (fragment instanceof RegisterActivityPage2) {
                page2 = (RegisterActivityPage2) fragment;
            } else if (fragment instanceof RegisterActivityPage3) {
                page3 = (RegisterActivityPage3) fragment;
            } else if (fragment instanceof RegisterActivityPage4) {
                page4 = (RegisterActivityPage4) fragment;
            }
        }

        pager = findViewById(R.id.viewPager);
        PagerAdapter adapter = new RegisterPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                ((PageSelected) getPage(position)).onPageSelected(currentPage);
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A page that rejects its input keeps the wizard where it is and shows an alert.
                if (!((PageSelected) getPage(currentPage)).beforeLeave()) {
                    TeltariaPosApp.showAlert(RegisterActivity.this, "Eroare validare");
                } else {
                    // Index 3 is the last of the four pages, so a valid Next there ends the wizard
                    // with RESULT_OK instead of moving on.
                    if (currentPage == 3) {
                        setResult(RESULT_OK);
                        finish();
                    } else
                        moveNext();
                }
            }
        });

        previousButton = findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PageSelected) getPage(currentPage)).beforeLeave();
                // The beforeLeave result is ignored so that going back is never blocked; the call
                // only lets the page store whatever input its checks allow.
                movePrevious();
            }
        });
    }

    private class RegisterPagerAdapter extends FragmentPagerAdapter {
        public RegisterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four pages, matching the four cases in getPage.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached page, so the fragment the pager shows is the same object getPage
            // gives the button and page listeners.
            return (Fragment) getPage(position);
        }
    }

    /**
     * Each page getter creates its page on first use and caches it in its field.
     */
    private RegisterActivityPage1 getPage1() {
        if (page1 == null) {
            page1 = new RegisterActivityPage1();
        }
        return page1;
    }

    private RegisterActivityPage2 getPage2() {
        if (page2 == null) {
            page2 = new RegisterActivityPage2();
        }
        return page2;
    }

    private RegisterActivityPage3 getPage3() {
        if (page3 == null) {
            page3 = new RegisterActivityPage3();
        }
        return page3;
    }

    private RegisterActivityPage4 getPage4() {
        if (page4 == null) {
            page4 = new RegisterActivityPage4();
        }
        return page4;
    }

    /**
     * Maps positions 0 to 3 onto the four pages; any other position gives null.
     */
    public Object getPage(int position) {

        switch (position) {
            case 0:
                return getPage1();
            case 1:
                return getPage2();
            case 2:
                return getPage3();
            case 3:
                return getPage4();
            default:
                return null;
        }
    }

    public void moveNext() {
        int currentItem = pager.getCurrentItem();
        if (currentItem < pager.getAdapter().getCount()) {
            pager.setCurrentItem(currentItem + 1, true);
        }
    }

    public void movePrevious() {
        int currentItem = pager.getCurrentItem();
        // Going back from the first page closes the wizard.
        if (currentItem == 0) {
            finish();
        } else if (currentItem > 0) {
            pager.setCurrentItem(currentItem - 1, true);
        }
    }

    public RegisterInfo getRegisterInfo() {
        return registerInfo;
    }

    public void setNextEnabled(boolean value) {
        nextButton.setEnabled(value);
    }

    public void setPreviousEnabled(boolean value) {
        previousButton.setEnabled(value);
    }

    public void setNextText(int value) {
        nextButton.setText(value);
    }
}
