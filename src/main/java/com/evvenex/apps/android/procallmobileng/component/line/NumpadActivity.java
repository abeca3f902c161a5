/*
 * A dial pad that builds twelve key buttons plus delete and call buttons from its intent extras.
 * Key taps append to the number field and, in send-keys mode, also go one by one to the listener.
 * The call button hands the typed number to the listener, or without one returns it to the caller.
 * When started for a CTI call or an audio/video call, the pad subscribes to that manager's call
 * events and closes once that call is removed. onDestroyView drops the subscription on the same
 * manager that issued it.
 */
package com.evvenex.apps.android.procallmobileng.component.line;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A dial pad. Extras: titleString; numpadListener (what the keys do; without one the number typed is handed back
 * with ChooseNumberResult, result code 1); flagsId 1 sends each key at once (tones of a running call); call (CTI)
 * or avCallId: the call it serves, the pad closes when that call ends.
 */
public class NumpadActivity extends AbstractActivity
{
	/**
	 * A bit in the "flagsId" extra; it is tested with a bit AND, so other bits may be set
	 * alongside it.
	 */
	public static final int FLAG_SEND_KEYS = 1;

	@Override
	protected Fragment createFragment()
	{
		return new NumpadFragment();
	}

	@Override
	protected void putExtraArgs(Bundle fragmentArgs)
	{
		// Copies every intent extra into the fragment arguments so the fragment reads the same
		// keys; with no extras an empty bundle is copied.
		fragmentArgs.putAll(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
	}

	public static class NumpadFragment extends AbstractFragment
	{
		@Nullable
		private UUID subscription;
		@Nullable
		private AbstractManager manager;

		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
			final Bundle arguments = requireArguments();
			final OnNumpadButtonClickListener listener = (OnNumpadButtonClickListener) arguments.getSerializable("numpadListener");
			// Example: flagsId 1 or 3 gives true, 0 or 2 gives false; a missing extra reads as 0.
			final boolean sendKeys = (arguments.getInt("flagsId") & FLAG_SEND_KEYS) != 0;
			setTitle(arguments.getString("titleString"));
			final View view = inflater.inflate(R.layout.numpad, container, false);
			final TextView number = view.findViewById(R.id.numpadNumber);
			final GridLayout keys = view.findViewById(R.id.numpadKeys);
			// The twelve keys in phone pad order; each click lambda captures its own key
			// character.
			for (final char key : "123456789*0#".toCharArray())
			{
				final Button button = (Button) inflater.inflate(R.layout.numpad_key, keys, false);
				button.setText(String.valueOf(key));
				button.setOnClickListener(v ->
				{
					number.append(String.valueOf(key));
					if (sendKeys && listener != null)
					{
						// Each key goes to the listener as KEY_BUTTON with a one-character value,
						// while the field keeps showing the whole sequence.
						listener.onButtonClicked(OnNumpadButtonClickListener.KEY_BUTTON, String.valueOf(key), this);
					}
				});
				keys.addView(button);
			}
			// In send-keys mode delete and call are hidden, because each key has already been
			// sent.
			view.findViewById(R.id.numpadDelete).setVisibility(sendKeys ? View.GONE : View.VISIBLE);
			// Drops the last character; on an empty field it sets "" instead, so subSequence is
			// never called with an end of -1.
			view.findViewById(R.id.numpadDelete).setOnClickListener(v -> number.setText(number.getText().length() > 0 ? number.getText().subSequence(0, number.length() - 1) : ""));
			view.findViewById(R.id.numpadCall).setVisibility(sendKeys ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.numpadCall).setOnClickListener(v ->
			{
				if (listener != null)
				{
					listener.onButtonClicked(OnNumpadButtonClickListener.CALL_BUTTON, number.getText().toString(), this);
				}
				else
				{
					final Intent data = new Intent();
					ChooseNumberResult.setPhoneNumberResult(data, number.getText().toString());
					// Without a listener the typed number, possibly empty, goes back with result
					// code 1.
					finishActivityWithResult(1, data);
				}
			});
			// A CTI call object wins over avCallId when both are given.
			subscribeToCall(arguments.getSerializable("call"), arguments.getString("avCallId"));
			return view;
		}

		private void subscribeToCall(@Nullable Serializable ctiCall, @Nullable String avCallId)
		{
			// The instanceof test also sends a null "call" extra, or one of another type, on to
			// the avCallId branch.
			if (ctiCall instanceof AsnCtiCallInformation)
			{
				final String connectionId = ((AsnCtiCallInformation) ctiCall).getU8sConnectionID();
				manager = ProcallApp.getInstance().getCtiManager();
				subscription = ProcallApp.getInstance().getCtiManager().addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class)
				{
					@Override
					public void onEvent(Action action, List<AsnCtiCallInformation> calls)
					{
						for (AsnCtiCallInformation call : calls)
						{
							// An event may carry several calls; only the one whose connection id
							// matches counts.
							finishIfEnded(action, connectionId.equals(call.getU8sConnectionID()));
						}
					}
				});
			}
			else if (avCallId != null)
			{
				manager = ProcallApp.getInstance().getVideoManager();
				subscription = ProcallApp.getInstance().getVideoManager().addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class)
				{
					@Override
					public void onEvent(Action action, List<AVCallContainer> calls)
					{
						for (AVCallContainer call : calls)
						{
							finishIfEnded(action, avCallId.equals(call.getId()));
						}
					}
				});
			}
		}

		private void finishIfEnded(Action action, boolean theCall)
		{
			if (action == Action.REMOVED && theCall)
			{
				// Events may arrive off the UI thread, so finishing is posted to it.
				UIThread.run(this::finishActivity);
			}
		}

		@Override
		public void onDestroyView()
		{
			// Both are null when no call was given, and then there is nothing to remove.
			if (manager != null && subscription != null)
			{
				manager.removeSubscriber(subscription);
			}
			super.onDestroyView();
		}
	}
}
