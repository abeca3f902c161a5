package com.evvenex.apps.android.procallmobileng.decoration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.utils.Calculation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lines between the rows of a list: below each row of a vertical list (orientation 1), right of
 * each row of a horizontal one (0). Subclasses decide per row through the two draw methods.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
	public interface Padding
	{
		int paddingLeft(int position);
	}

	private final int orientation;
	private int size;
	@Nonnull
	private final Paint paint = new Paint();
	@Nullable
	private Padding padding;

	public DividerItemDecoration(@Nonnull Context context, int orientation)
	{
		this(context, orientation, Constants.LIGHTER_GRAY, Calculation.dpToPixels(1));
	}

	/** Without a colour (RecentContactsComponent made in code) the divider is light gray until setColor. */
	public DividerItemDecoration(@Nonnull Context context, int orientation, @Nullable ColorStateList color, int sizePx)
	{
		this.orientation = orientation;
		this.size = Math.max(1, sizePx);
		setColor(color != null ? color : Constants.LIGHTER_GRAY);
	}

	public void setPadding(@Nullable Padding padding)
	{
		this.padding = padding;
	}

	public void setColor(@Nonnull ColorStateList color)
	{
		paint.setColor(color.getDefaultColor());
	}

	public void setThickness(int sizePx)
	{
		size = Math.max(1, sizePx);
	}

	/** By default every row but the last gets a divider. */
	protected boolean draw(@Nonnull RecyclerView parent, int position)
	{
		return parent.getAdapter() != null && position < parent.getAdapter().getItemCount() - 1;
	}

	/** By default only shown rows get a divider. */
	protected boolean draw(@Nonnull View child)
	{
		return child.getVisibility() == View.VISIBLE;
	}

	private boolean hasDivider(@Nonnull RecyclerView parent, @Nonnull View child)
	{
		final int position = parent.getChildAdapterPosition(child);
		return position != RecyclerView.NO_POSITION && draw(parent, position) && draw(child);
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
	{
		if (!hasDivider(parent, view))
		{
			outRect.setEmpty();
		}
		else if (orientation == 0)
		{
			outRect.set(0, 0, size, 0);
		}
		else
		{
			outRect.set(0, 0, 0, size);
		}
	}

	@Override
	public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			final View child = parent.getChildAt(i);
			if (!hasDivider(parent, child))
			{
				continue;
			}
			if (orientation == 0)
			{
				final int left = child.getRight();
				canvas.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
			}
			else
			{
				final int left = parent.getPaddingLeft() + (padding != null ? padding.paddingLeft(parent.getChildAdapterPosition(child)) : 0);
				final int top = child.getBottom();
				canvas.drawRect(left, top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
			}
		}
	}
}
