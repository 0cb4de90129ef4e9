package com.calverex.yoke.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The bottom menu grid of the main screen, inflated from XML.
 */
public class DispatchTouchGridView extends GridView {

    public DispatchTouchGridView(Context context) {
        super(context);
    }

    public DispatchTouchGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DispatchTouchGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
