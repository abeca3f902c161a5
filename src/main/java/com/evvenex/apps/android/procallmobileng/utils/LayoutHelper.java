/*
 * Sets a view's size or padding from dp values. Each setter converts through toPixels, and the
 * size setters write into the view's layout params, creating MATCH_PARENT × WRAP_CONTENT ones when
 * the view has none.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nonnull;

/** Sizes in dp; 0 and the negative layout constants (MATCH_PARENT, WRAP_CONTENT) pass as they are. */
public final class LayoutHelper
{
	private LayoutHelper()
	{
	}

	public static void setHeight(@Nonnull View view, int height)
	{
		final ViewGroup.LayoutParams params = getLayoutParams(view);
		params.height = toPixels(height);
		// setLayoutParams is needed even when the params came from the view, because it requests a
		// new layout.
		view.setLayoutParams(params);
	}

	public static void setWidth(@Nonnull View view, int width)
	{
		final ViewGroup.LayoutParams params = getLayoutParams(view);
		params.width = toPixels(width);
		view.setLayoutParams(params);
	}

	public static void setPadding(@Nonnull View view, int padding)
	{
		final int pixels = toPixels(padding);
		view.setPadding(pixels, pixels, pixels, pixels);
	}

	public static void setPaddingLeft(@Nonnull View view, int padding)
	{
		view.setPadding(toPixels(padding), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
	}

	private static int toPixels(int size)
	{
		// 16 dp at density 2 becomes 32 pixels, while MATCH_PARENT (-1) is kept as it is.
		return size > 0 ? Calculation.dpToPixels(size) : size;
	}

	@Nonnull
	private static ViewGroup.LayoutParams getLayoutParams(@Nonnull View view)
	{
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		return params != null ? params : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
