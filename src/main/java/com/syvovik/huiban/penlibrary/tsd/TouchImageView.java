package com.syvovik.huiban.penlibrary.tsd;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view that shows the bitmap of a page drawn by TstudyDrawView.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }
}
