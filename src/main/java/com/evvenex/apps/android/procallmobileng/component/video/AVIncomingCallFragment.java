/*
 * Reads the call id, caller name, video flag and background flag from the fragment arguments,
 * fills the layout, and wires the accept and decline buttons. Accepting hands the call to
 * AVCallActivity. Declining drops the call with Reject and closes. A subscriber on the video
 * manager watches for this call's removal and then shows the reason and closes on a delay. The
 * subscription lives from onCreateView to onDestroyView. fromBackground decides on every exit path
 * whether the task also moves to the back.
 */
package com.evvenex.apps.android.procallmobileng.component.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment;
import com.evvenex.apps.android.procallmobileng.utils.ConnectionServiceTextProvider;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The incoming call: who calls, answer (audio, or video for a video call: AVCallActivity accepts it) and reject.
 * When the caller gives up, it shows why and closes.
 */
public class AVIncomingCallFragment extends AbstractFragment
{
	@Nullable
	private UUID subscription;
	/**
	 * Set from the arguments in onCreateView, then read by accept (passed on to AVCallActivity)
	 * and by close.
	 */
	private boolean fromBackground;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final Bundle arguments = requireArguments();
		final String callId = arguments.getString("incomingCallCallId");
		final boolean hasVideo = arguments.getBoolean("incomingCallHasVideo");
		fromBackground = arguments.getBoolean("incomingCallFromBackground");
		final View view = inflater.inflate(R.layout.av_incoming_call, container, false);
		((TextView) view.findViewById(R.id.incomingCallerName)).setText(arguments.getString("incomingCallCallerName"));
		final TextView state = view.findViewById(R.id.incomingCallState);
		state.setText(Localization.localize(R.string.IDS_INCOMING_CALL));
		// The audio button passes audioOnly = true and the video button passes false, so the video
		// button accepts with video.
		view.findViewById(R.id.acceptAudioButton).setOnClickListener(v -> accept(callId, true));
		// For an audio-only call the video button is GONE, so only the audio accept and decline
		// remain.
		view.findViewById(R.id.acceptVideoButton).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.acceptVideoButton).setOnClickListener(v -> accept(callId, false));
		view.findViewById(R.id.declineButton).setOnClickListener(v ->
		{
			ProcallApp.getInstance().getVideoManager().dropCall(callId, AVDropReason.Reject);
			close();
		});
		subscription = ProcallApp.getInstance().getVideoManager().addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class)
		{
			@Override
			public void onEvent(Action action, List<AVCallContainer> calls)
			{
				for (AVCallContainer call : calls)
				{
					// Only a REMOVED event for this fragment's call id counts; other calls and
					// other actions are ignored, and a call without an id never matches.
					if (action == Action.REMOVED && call.getId() != null && call.getId().equals(callId))
					{
						// The view updates are posted through UIThread because the listener's
						// calling thread is not known here.
						UIThread.run(() ->
						{
							// The text comes from the call's drop reason and state, for example
							// why the caller gave up.
							state.setText(ConnectionServiceTextProvider.Companion.getTextForIncomingCallUpdate(call.getDropReason(), call.getCallState()));
							view.findViewById(R.id.acceptAudioButton).setEnabled(false);
							view.findViewById(R.id.acceptVideoButton).setEnabled(false);
							// A 2000 ms delay keeps the reason readable before close; the accept
							// buttons are disabled so the removed call cannot be accepted
							// meanwhile.
							UIThread.runDelayed(AVIncomingCallFragment.this::close, 2000);
						});
					}
				}
			}
		});
		return view;
	}

	/**
	 * Starts AVCallActivity with autoAcceptCallID and autoAcceptAudioOnly so that it accepts the
	 * call itself, passes fromBackground on, and then finishes this activity.
	 */
	private void accept(@Nullable String callId, boolean audioOnly)
	{
		startActivity(new Intent(requireContext(), AVCallActivity.class).putExtra("autoAcceptCallID", callId).putExtra("autoAcceptAudioOnly", audioOnly)
				.putExtra("incomingCallFromBackground", fromBackground));
		finishActivity();
	}

	private void close()
	{
		// When the screen was opened from the background, the task goes back behind the app that
		// was in front; a detached fragment skips this step.
		if (fromBackground && getFragmentActivity() != null)
		{
			getFragmentActivity().moveTaskToBack(true);
		}
		finishActivity();
	}

	@Override
	public void onDestroyView()
	{
		// The listener holds this view and the call id, so it is removed together with the view;
		// it stays null if onCreateView never ran.
		if (subscription != null)
		{
			ProcallApp.getInstance().getVideoManager().removeSubscriber(subscription);
		}
		super.onDestroyView();
	}
}
