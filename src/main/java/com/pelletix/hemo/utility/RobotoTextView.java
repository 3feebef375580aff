package com.pelletix.hemo.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelletix.hemo.R;

public class RobotoTextView extends AppCompatTextView
{

	public RobotoTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// The layout editor has no real assets to load a typeface from, so styling is skipped
		// there.
		if (isInEditMode())
		{
			return;
		}

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
		// Index 0 is the first attribute of the styleable set; when it is absent the default
		// typeface is kept.
		final String assetName = typedArray.getString(0);
		// The TypedArray is recycled before the asset is loaded because only the string is needed
		// afterwards.
		typedArray.recycle();

		if (assetName != null)
		{
			final Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetName);
			setTypeface(typeface);
		}
	}
}
