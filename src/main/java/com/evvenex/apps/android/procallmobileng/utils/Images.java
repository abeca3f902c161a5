package com.evvenex.apps.android.procallmobileng.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.Action;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Drawables and bitmaps of the app's resources and of contacts. */
public final class Images
{
	private Images()
	{
	}

	@Nonnull
	public static Drawable getTintedDrawable(int resId)
	{
		return getTintedDrawable(resId, Constants.TINT);
	}

	@Nonnull
	public static Drawable getTintedDrawable(int resId, @Nonnull ColorStateList tint)
	{
		final Drawable drawable = DrawableCompat.wrap(getResourceDrawable(resId).mutate());
		DrawableCompat.setTintList(drawable, tint);
		return drawable;
	}

	@Nonnull
	public static Drawable getTintedDrawable(int resId, int sizeDp, @Nonnull ColorStateList tint)
	{
		final Drawable drawable = getTintedDrawable(resId, tint);
		final int size = Calculation.dpToPixels(sizeDp);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/** The drawable scaled to a square of sizeDp. */
	@Nonnull
	public static Drawable getDrawable(int resId, int sizeDp)
	{
		final int size = Calculation.dpToPixels(sizeDp);
		final Bitmap bitmap = Bitmap.createScaledBitmap(getBitmapFromDrawable(getResourceDrawable(resId)), size, size, true);
		return new BitmapDrawable(ProcallApp.getInstance().getResources(), bitmap);
	}

	@Nonnull
	public static Bitmap getBitmap(int resId)
	{
		return getBitmapFromDrawable(getResourceDrawable(resId));
	}

	@Nonnull
	public static Bitmap getBitmapFromDrawable(@Nonnull Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** A copy of the bitmap painted in the colour where it is not transparent. */
	@Nonnull
	public static Bitmap changeBitmapColor(@Nonnull Bitmap source, int color)
	{
		final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	public static void setBitmap(@Nonnull ImageView imageView, int resId)
	{
		imageView.setImageDrawable(getResourceDrawable(resId));
	}

	public static void setBitmap(@Nonnull ImageView imageView, @Nonnull Bitmap bitmap, boolean animate)
	{
		imageView.setImageBitmap(bitmap);
		if (animate)
		{
			imageView.setAlpha(0f);
			imageView.animate().alpha(1f).setDuration(200).start();
		}
	}

	/** The contact's picture, null when it has none. */
	@Nullable
	public static Bitmap getContactImageBitmap(@Nullable ContactWrapper contact)
	{
		final String imageData = contact != null ? contact.getImageBinaryString() : null;
		if (StringUtils.isNullOrEmpty(imageData))
		{
			return null;
		}
		try
		{
			final byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public static int getDrawableResourceIdFromAction(@Nonnull Action action)
	{
		switch (action)
		{
			case AUDIO_CHAT:
				return R.drawable.headset;
			case VIDEO_CHAT:
				return R.drawable.action_video_chat;
			case TEXT_CHAT:
			case SMS:
				return R.drawable.message;
			case EMAIL:
				return R.drawable.action_email;
			default:
				return R.drawable.phone_receiver3;
		}
	}

	@Nonnull
	private static Drawable getResourceDrawable(int resId)
	{
		final Drawable drawable = ContextCompat.getDrawable(ProcallApp.getInstance(), resId);
		if (drawable == null)
		{
			throw new IllegalArgumentException("No drawable " + resId);
		}
		return drawable;
	}
}
