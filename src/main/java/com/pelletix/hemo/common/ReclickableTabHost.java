/*
 * Extends TabHost so that selecting the tab that is already current calls a single optional
 * re-click listener instead of switching tabs; any other index switches normally.
 */
package com.pelletix.hemo.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost
{
    private OnReClickListener reClickListener = null;

    public interface OnReClickListener { public void onReClick(); }

    public ReclickableTabHost(Context context, AttributeSet attrs){super(context, attrs);}

    @Override
    public void setCurrentTab (int index){
        // For example, with tab 2 current, setCurrentTab(2) fires onReClick and skips super, so no
        // tab-change callbacks run.
        if (index == getCurrentTab()) {
            if (reClickListener != null) {
                reClickListener.onReClick();
            }
        }else{
            super.setCurrentTab(index);//only call super if tab changed.
        }
    }

    public void setOnReClickListener(OnReClickListener listener)
    {
        reClickListener = listener;
    }

    public void clearReClickListener(){
        reClickListener=null;
    }

    public OnReClickListener getListener(){
        return reClickListener;
    }
}
