/*
 * Extends ScrollView with a ScrollListener callback. After the base scroll handling, each scroll
 * position change is forwarded to scrollListener when that field is non-null.
 */
package com.pelletix.hemo.quicktour;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private ScrollListener scrollListener = null;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        if (scrollListener != null) {
            scrollListener.onScrolled(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    interface ScrollListener {
        void onScrolled(CustomScrollView customScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
