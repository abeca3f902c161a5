package com.evvenex.apps.android.procallmobileng.component.line;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.asn.AsnCtiLineOpenStatus;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A contact's phone line in a contact row (root of line_icon): red while it has a call, an arrow when it is
 * forwarded, the plain phone otherwise; a line that is not open is not shown.
 */
public class LineIconFragment extends AppCompatImageView
{
	@Nullable
	private LineWrapper line;
	private int sizeDp = 16;

	public LineIconFragment(@Nonnull Context context, @Nullable AttributeSet attributes)
	{
		super(context, attributes);
	}

	public void setLine(@Nonnull LineWrapper line)
	{
		this.line = line;
		update();
	}

	public void setSize(int dp)
	{
		sizeDp = dp;
		update();
	}

	private void update()
	{
		final boolean open = line != null && line.getLineInfo() != null
				&& Integer.valueOf(AsnCtiLineOpenStatus.LINESTATUSOPEN.getValue()).equals(line.getLineInfo().getILineOpenStatus());
		setVisibility(open ? VISIBLE : GONE);
		if (open)
		{
			final boolean forwarded = line.getForwardedLines() != null && !line.getForwardedLines().isEmpty();
			setImageDrawable(Images.getTintedDrawable(forwarded ? R.drawable.arrow_right : R.drawable.phone_receiver3, sizeDp, line.hasActiveCall() ? Constants.RED : Constants.TINT));
		}
	}
}
