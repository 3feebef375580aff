package com.pelletix.hemo.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures itself at its full content height, for use inside scrolling containers.
 */
public class CustomListView extends ListView
{

	public CustomListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// AT_MOST with the largest size a MeasureSpec can carry makes the list measure every row,
		// so it reports its full content height instead of one screen.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
