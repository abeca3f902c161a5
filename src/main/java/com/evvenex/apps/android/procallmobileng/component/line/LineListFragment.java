package com.evvenex.apps.android.procallmobileng.component.line;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The lines' actions; what the call screens use of them is the numpad that makes a call on a line. */
public class LineListFragment
{
	/** The call button calls the number typed from the desk line (a CTI request); the numpad closes once the server took it. */
	public static class NumpadButtonClickListener implements OnNumpadButtonClickListener
	{
		@Nonnull
		private final LineWrapper line;

		public NumpadButtonClickListener(@Nonnull LineWrapper line)
		{
			this.line = line;
		}

		@Override
		public void onButtonClicked(int which, @Nullable String value, AbstractFragment fragment)
		{
			if (which == CALL_BUTTON && !StringUtils.isNullOrEmpty(value) && fragment.getFragmentActivity() != null)
			{
				ProcallApp.getInstance().getCtiManager().makeCall(line, value, (operation, e) -> UIThread.run(() -> {
					if (!fragment.generalServerError(operation, e))
					{
						fragment.finishActivity();
					}
				}));
			}
		}
	}
}
