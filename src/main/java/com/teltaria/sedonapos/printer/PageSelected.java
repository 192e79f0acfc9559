package com.teltaria.sedonapos.printer;

/**
 * This is implemented by pages that react to being selected and can refuse to be left.
 */
public interface PageSelected {
    void onPageSelected(int page);
    //true => se permite schimbarea
    //false => schimbare nepermisa
    boolean beforeLeave();
}
