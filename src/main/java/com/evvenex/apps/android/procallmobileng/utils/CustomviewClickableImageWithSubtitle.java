/*
 * Builds its content in code as a vertical, horizontally centred, clickable layout: a round-backed
 * ImageView filled from android:src above a TextView filled from android:text. Both values come
 * from the attributes of the layout that inflates it.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;

import javax.annotation.Nonnull;

/** A round image button with a subtitle under it: android:src and android:text from the layout. */
public class CustomviewClickableImageWithSubtitle extends LinearLayout
{
	public CustomviewClickableImageWithSubtitle(@Nonnull Context context, @Nonnull AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setClickable(true);
		// The attributes are read once into a TypedArray, which is recycled after both values have
		// been taken.
		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CustomviewClickableImageWithSubtitle);
		ImageView image = new ImageView(context);
		image.setImageDrawable(values.getDrawable(R.styleable.CustomviewClickableImageWithSubtitle_android_src));
		image.setBackgroundResource(R.drawable.round_button);
		// A 48 dp square with 12 dp of padding on each side leaves 24 dp for the icon.
		int size = Calculation.dpToPixels(48);
		int padding = Calculation.dpToPixels(12);
		image.setPadding(padding, padding, padding, padding);
		addView(image, new LayoutParams(size, size));
		TextView subtitle = new TextView(context);
		subtitle.setText(values.getText(R.styleable.CustomviewClickableImageWithSubtitle_android_text));
		addView(subtitle);
		values.recycle();
	}
}
