/*
 * TextView that switches to a font loaded from the asset "HelveticaNeueLight.ttf" when created
 * from layout XML; created from code without attributes, it keeps the default typeface.
 */
package com.teltaria.sedonapos.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HelveticaTextView extends TextView {
    public HelveticaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public HelveticaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HelveticaTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        // isInEditMode is true in the layout editor, where the asset font is not loaded.
        if (attrs != null && !isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeueLight.ttf"));
        }
    }
}
