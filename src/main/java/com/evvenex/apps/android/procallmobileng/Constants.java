/*
 * Holds the app's fixed colours, as ColorStateLists for tinting and as plain ints for chat bubble
 * backgrounds, plus padding sizes; the class cannot be instantiated.
 */
package com.evvenex.apps.android.procallmobileng;

import android.content.res.ColorStateList;

/** The app's colours (as in res/values/colors.xml) and paddings in dp. */
public final class Constants
{
	public static final ColorStateList TINT = ColorStateList.valueOf(0xFF1565C0);
	public static final ColorStateList LIGHT_TINT = ColorStateList.valueOf(0xFFBBDEFB);
	public static final ColorStateList PRODUCT_SPECIFIC_COLOR = ColorStateList.valueOf(0xFF00897B);
	public static final ColorStateList WHITE = ColorStateList.valueOf(0xFFFFFFFF);
	public static final ColorStateList BLACK = ColorStateList.valueOf(0xFF000000);
	public static final ColorStateList RED = ColorStateList.valueOf(0xFFD32F2F);
	public static final ColorStateList WARN = ColorStateList.valueOf(0xFFF57C00);
	public static final ColorStateList DARK_GRAY8 = ColorStateList.valueOf(0xFF424242);
	public static final ColorStateList LIGHTER_GRAY = ColorStateList.valueOf(0xFFE0E0E0);
	public static final ColorStateList TRANSPARENT = ColorStateList.valueOf(0x00000000);

	/**
	 * These are packed ARGB ints for calls that take a colour int rather than a ColorStateList;
	 * each bubble colour has a _SELECTED counterpart.
	 */
	public static final int CHAT_INCOMING_BUBBLE = 0xFFECEFF1;
	public static final int CHAT_INCOMING_BUBBLE_SELECTED = 0xFFCFD8DC;
	public static final int CHAT_OUTCOMING_BUBBLE = 0xFFBBDEFB;
	public static final int CHAT_OUTCOMING_BUBBLE_SELECTED = 0xFF90CAF9;

	/**
	 * These values are in dp and must be converted to pixels with the display density before they
	 * go to View.setPadding, which takes pixels.
	 */
	public static final int PADDING_XXS = 2;
	public static final int PADDING_S = 8;
	public static final int PADDING_M = 16;
	public static final int PADDING_L = 72;

	private Constants()
	{
	}
}
