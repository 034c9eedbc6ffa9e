package com.zalnovo.romania.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a home pager page.
 */
public class ImageViewCustom extends ImageView {

    public ImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
