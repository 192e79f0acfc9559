/*
 * An EditText that can ignore the hardware Enter key through a custom XML attribute, and that
 * makes the soft keyboard offer an action key. Both constructors that take attributes read
 * enable-enter-key, which defaults to true. onCreateInputConnection replaces a missing IME action
 * with NEXT and clears the no-enter-action flag, while onKeyDown consumes Enter key presses when
 * the attribute is false.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.teltaria.sedonapos.R;

public class CustomEditText extends EditText {
    /**
     * When false, onKeyDown swallows Enter presses so they never reach the default EditText
     * handling.
     */
    private boolean enableEnterKey = true;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be recycled after reading, which the line after the loop does.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        int ic = array.getIndexCount();
        if (ic > 0) {
            for (int i = 0, len = array.getIndexCount(); i < len; i++) {
                int attr = array.getIndex(i);
                switch (attr) {
                    // enable-enter-key attribute
                    case 0:
                        enableEnterKey = array.getBoolean(attr, true);
                        break;
                }
            }
        }
        array.recycle();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        int ic = array.getIndexCount();
        if (ic > 0) {
            for (int i = 0, len = array.getIndexCount(); i < len; i++) {
                int attr = array.getIndex(i);
                switch (attr) {
                    // enable-enter-key attribute
                    case 0:
                        enableEnterKey = array.getBoolean(attr, true);
                        break;
                }
            }
        }
        array.recycle();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection c = super.onCreateInputConnection(outAttrs);
        // Keeps only the action bits of imeOptions, without the flag bits, so the comparison below
        // sees the action alone.
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (imeActions == EditorInfo.IME_ACTION_NONE) {
            // clear the existing action
            outAttrs.imeOptions ^= imeActions;
            // set the NEXT action
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Clearing this flag lets the keyboard show the action key (e.g. NEXT) instead of a plain
        // Enter.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return c;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the event as handled, so the Enter key has no effect in this field.
        if (!enableEnterKey && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
