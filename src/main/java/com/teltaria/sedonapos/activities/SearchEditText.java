package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltaria.sedonapos.activities.DrawableClickListener.DrawablePosition;

/**
 * Search field whose compound drawables (for example a clear icon on the right) can be tapped. A
 * touch that ends inside a drawable is reported to the DrawableClickListener with that drawable's
 * side, and is then not handled as a tap on the text.
 */
public class SearchEditText extends CustomEditText {
    private DrawableClickListener clickListener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawablePosition target = getTouchedDrawable((int) event.getX(), (int) event.getY());
            if (target != null) {
                clickListener.onClick(target);
                // The field sees a cancelled touch, so it neither moves the cursor nor opens the
                // keyboard for the tap on the drawable.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the side whose drawable holds the point, or null. The areas are where TextView draws
     * the compound drawables: left and right ones centred in the height between the compound
     * paddings, top and bottom ones centred in the width.
     */
    private DrawablePosition getTouchedDrawable(int x, int y) {
        // left, top, right, bottom
        Drawable[] drawables = getCompoundDrawables();
        int width = getWidth();
        int height = getHeight();
        int vspace = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        int hspace = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        Rect area = new Rect();

        if (drawables[0] != null) {
            Rect bounds = drawables[0].getBounds();
            int top = getCompoundPaddingTop() + (vspace - bounds.height()) / 2;
            area.set(getPaddingLeft(), top, getPaddingLeft() + bounds.width(), top + bounds.height());
            if (area.contains(x, y)) {
                return DrawablePosition.LEFT;
            }
        }
        if (drawables[2] != null) {
            Rect bounds = drawables[2].getBounds();
            int top = getCompoundPaddingTop() + (vspace - bounds.height()) / 2;
            area.set(width - getPaddingRight() - bounds.width(), top, width - getPaddingRight(), top + bounds.height());
            if (area.contains(x, y)) {
                return DrawablePosition.RIGHT;
            }
        }
        if (drawables[1] != null) {
            Rect bounds = drawables[1].getBounds();
            int left = getCompoundPaddingLeft() + (hspace - bounds.width()) / 2;
            area.set(left, getPaddingTop(), left + bounds.width(), getPaddingTop() + bounds.height());
            if (area.contains(x, y)) {
                return DrawablePosition.TOP;
            }
        }
        if (drawables[3] != null) {
            Rect bounds = drawables[3].getBounds();
            int left = getCompoundPaddingLeft() + (hspace - bounds.width()) / 2;
            area.set(left, height - getPaddingBottom() - bounds.height(), left + bounds.width(), height - getPaddingBottom());
            if (area.contains(x, y)) {
                return DrawablePosition.BOTTOM;
            }
        }
        return null;
    }
}
