package com.zalnovo.romania.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A strip that scrolls its content sideways.
 */
public class MarqueeView extends HorizontalScrollView {

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
