/*
 * Callback told which of four positions around a view was clicked.
 */
package com.teltaria.sedonapos.activities;

public interface DrawableClickListener {

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);

}
