/*
 * Loads resource drawables from the application context through getResourceDrawable, which throws
 * for an id with no drawable, and turns them into tinted, resized or bitmap forms. A contact's
 * picture comes either as Base64 text on the contact or from an image cache keyed by hash:
 * getContactImage writes a contact's picture into that cache and getBitmapForHash reads it back.
 * The file and video helpers decode pictures within a size limit, and scaleDown does the final
 * shrink for both createBitmapFromFile and createPreview. Actions and presence states map to fixed
 * icons.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.db.ImagesDBHelper;
import com.evvenex.asnconnector.manager.FileTransferManager;
import com.evvenex.asn.AsnAbsentStateEnum;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
		// mutate gives this drawable its own state, so tinting it leaves other drawables loaded
		// from the same resource untouched; wrap lets DrawableCompat apply the tint on every API
		// level.
		final Drawable drawable = DrawableCompat.wrap(getResourceDrawable(resId).mutate());
		DrawableCompat.setTintList(drawable, tint);
		return drawable;
	}

	@Nonnull
	public static Drawable getTintedDrawable(int resId, int sizeDp, @Nonnull ColorStateList tint)
	{
		final Drawable drawable = getTintedDrawable(resId, tint);
		final int size = Calculation.dpToPixels(sizeDp);
		// The bounds make the drawable a sizeDp square in pixels; 24 dp at density 3 gives 72 ×
		// 72.
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}

	/** The drawable scaled to a square of sizeDp. */
	@Nonnull
	public static Drawable getDrawable(int resId, int sizeDp)
	{
		final int size = Calculation.dpToPixels(sizeDp);
		// Going through a bitmap lets vector and other non-bitmap drawables be scaled too; the
		// filter flag smooths the result.
		final Bitmap bitmap = Bitmap.createScaledBitmap(getBitmapFromDrawable(getResourceDrawable(resId)), size, size, true);
		return new BitmapDrawable(ProcallApp.getInstance().getResources(), bitmap);
	}

	/** The drawable of that name (e.g. a call feature's icon); 0 when there is none. */
	public static int getDrawableResourceIdFromString(@Nonnull String name)
	{
		// getIdentifier returns 0 for an unknown name, and setBitmap(ImageView, int) treats 0 as
		// no image.
		return ProcallApp.getInstance().getResources().getIdentifier(name, "drawable", ProcallApp.getInstance().getPackageName());
	}

	@Nonnull
	public static Bitmap getBitmap(int resId)
	{
		return getBitmapFromDrawable(getResourceDrawable(resId));
	}

	@Nonnull
	public static Bitmap getBitmapFromDrawable(@Nonnull Drawable drawable)
	{
		// A BitmapDrawable's own bitmap is returned, not a copy.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
		{
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, so each side is held at 1 pixel or more,
		// since createBitmap rejects 0 or less.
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
		// SRC_IN keeps the source's alpha and replaces every colour, so an icon keeps its shape
		// and takes on the new colour.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	public static void setBitmap(@Nonnull ImageView imageView, int resId)
	{
		// Id 0 clears the image instead of reaching getResourceDrawable, which would throw.
		imageView.setImageDrawable(resId == 0 ? null : getResourceDrawable(resId));
	}

	public static void setBitmap(@Nonnull ImageView imageView, @Nonnull Bitmap bitmap, boolean animate)
	{
		imageView.setImageBitmap(bitmap);
		if (animate)
		{
			// Starting from transparent, the picture fades in over 200 ms.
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
			// Bad Base64 throws IllegalArgumentException and gives null; bytes that are not an
			// image make decodeByteArray return null.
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
				// CALL and every other action not listed get the phone icon.
				return R.drawable.phone_receiver3;
		}
	}

	/** The picture of the file, scaled down to at most maxDimension on its longer side; null if it is none. */
	@Nullable
	public static Bitmap createBitmapFromFile(@Nonnull String path, int maxDimension)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight and loads no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// The sample size doubles while halving once more would still reach maxDimension: 4000 ×
		// 3000 with a limit of 1000 stops at 4 (4000/8 = 500 is too small), which decodes to about
		// 1000 × 750.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxDimension)
		{
			options.inSampleSize *= 2;
		}
		final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A file that is not a picture decodes to null; otherwise scaleDown trims the power-of-two
		// result to the exact limit.
		return bitmap == null ? null : scaleDown(bitmap, maxDimension);
	}

	/** The first frame of the video; null if the file is none. */
	@Nullable
	public static Bitmap createBitmapFromVideoFile(@Nonnull String path)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An unreadable path or a file that is not a video throws a RuntimeException such as
			// IllegalArgumentException, which gives null.
			retriever.setDataSource(path);
			return retriever.getFrameAtTime();
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// release runs on both paths; the IOException it declares on newer APIs is
				// ignored.
				retriever.release();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/** A file's preview for its chat message: the picture at most maxDimension big, as Base64 JPEG. */
	@Nonnull
	public static String createPreview(@Nonnull Bitmap bitmap, int maxDimension)
	{
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		scaleDown(bitmap, maxDimension).compress(Bitmap.CompressFormat.JPEG, FileTransferManager.JPEG_PREVIEW_IMAGE_QUALITY, jpeg);
		return StringUtils.byteArrayToBase64String(jpeg.toByteArray());
	}

	@Nonnull
	public static Bitmap rotateViaMatrix(@Nonnull Bitmap bitmap, int degrees)
	{
		final Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The filter flag smooths the rotated pixels; a turn of 90 or 270 degrees swaps width and
		// height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Nonnull
	private static Bitmap scaleDown(@Nonnull Bitmap bitmap, int maxDimension)
	{
		// The factor fits the longer side to maxDimension: 2000 × 1000 with a limit of 500 gives
		// 0.25, so 500 × 250.
		final float factor = (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// A picture already within the limit comes back as the same object; each side stays at 1
		// pixel or more, so 2000 × 1 becomes 500 × 1.
		return factor >= 1 ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
	}

	public static int getImageForPresenceState(@Nonnull AsnAbsentStateEnum absentState)
	{
		switch (absentState)
		{
			case EABSENTSTATENOTABSENT:
				return R.drawable.presence_available;
			case EABSENTSTATEBUSY:
				return R.drawable.presence_busy;
			case EABSENTSTATEDONOTDISTURB:
				return R.drawable.presence_donotdisturb;
			case EABSENTSTATEOUTOFOFFICE:
				return R.drawable.presence_absent;
			default:
				// Any other absence state shows the unknown icon.
				return R.drawable.presence_unknown;
		}
	}

	/** The hash of the contact's picture, kept in the image cache for getBitmapForHash; null when it has none. */
	@Nullable
	public static String getContactImage(@Nonnull ContactWrapper contact)
	{
		final String binary = contact.getImageBinaryString();
		String hash = contact.getImageHash();
		if (StringUtils.isNullOrEmpty(binary))
		{
			// Without picture data, the contact's hash counts only while the cache holds an
			// unexpired, non-empty picture for it.
			return StringUtils.isNullOrEmpty(hash) || getBitmapForHash(hash) == null ? null : hash;
		}
		if (StringUtils.isNullOrEmpty(hash))
		{
			// Without a hash on the contact, the MD5 of the picture data serves as the cache key.
			hash = StringUtils.generateMD5(binary);
		}
		final ImagesDBHelper cache = new ImagesDBHelper();
		// The cache is written only when its stored data differs, so an unchanged picture costs a
		// single read.
		if (!binary.equals(cache.getImageCache(hash).binary))
		{
			cache.saveImageCache(new ImagesDBHelper.ImageCache(hash, binary));
		}
		return hash;
	}

	/** The hash of the contact's large picture when the image cache holds it, else null. */
	@Nullable
	public static String getLargeContactImage(@Nonnull ContactWrapper contact)
	{
		final String hash = contact.getLargeImageHash();
		return StringUtils.isNullOrEmpty(hash) || getBitmapForHash(hash) == null ? null : hash;
	}

	/** The cached picture of this hash, null when the cache has none or it has expired. */
	@Nullable
	public static Bitmap getBitmapForHash(@Nonnull String hash)
	{
		final ImagesDBHelper.ImageCache image = new ImagesDBHelper().getImageCache(hash);
		// Expired and empty entries count as missing.
		if (image.isExpired() || image.binary.isEmpty())
		{
			return null;
		}
		final byte[] bytes = Base64.decode(image.binary, Base64.DEFAULT);
		// Data that is not an image makes decodeByteArray return null.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Shows the drawable, heightPx high, in place of every occurrence of token. */
	public static void replaceStringWithImage(@Nonnull SpannableString text, @Nonnull String token, int resId, int heightPx)
	{
		// Each search starts after the previous match, so matches never overlap: in "::::" the
		// token "::" is found at 0 and 2.
		for (int start = text.toString().indexOf(token); start >= 0; start = text.toString().indexOf(token, start + token.length()))
		{
			// A new drawable for each occurrence gives each span its own bounds.
			final Drawable drawable = getResourceDrawable(resId);
			// The width keeps the aspect ratio, so a 24 × 16 icon at heightPx 32 becomes 48 × 32;
			// the max keeps a zero or negative intrinsic height out of the division.
			drawable.setBounds(0, 0, heightPx * drawable.getIntrinsicWidth() / Math.max(1, drawable.getIntrinsicHeight()), heightPx);
			text.setSpan(new ImageSpan(drawable), start, start + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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
