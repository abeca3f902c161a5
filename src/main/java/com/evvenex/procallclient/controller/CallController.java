/*
 * The constructor subscribes to the CTI manager's call events and applies each changed call to the
 * given observable list, keyed by connection id; that subscription stays until destroy removes it.
 * getFeatureListForCalls builds Feature objects that share the controller's CTI manager and
 * feature listener.
 */
package com.evvenex.procallclient.controller;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.EnumCallFeatures;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.CTIManager;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.procallclient.call.Feature;
import com.evvenex.procallclient.util.ObservableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Keeps a list of the calls on all lines (by connection id) up to date and gives the features of a line's calls. */
public class CallController
{
	@Nonnull
	private final CTIManager ctiManager;
	@Nonnull
	private final Feature.OnFeatureExecuteListener featureListener;
	@Nonnull
	private final UUID subscription;

	public CallController(@Nonnull CTIManager ctiManager, @Nonnull ObservableList<AsnCtiCallInformation> calls, @Nonnull Feature.OnFeatureExecuteListener featureListener)
	{
		this.ctiManager = ctiManager;
		this.featureListener = featureListener;
		subscription = ctiManager.addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class)
		{
			@Override
			public void onEvent(Action action, List<AsnCtiCallInformation> changed)
			{
				for (AsnCtiCallInformation call : changed)
				{
					// REMOVED is passed as the remove flag; the lambda tells apply that a known
					// and a given call are the same when their connection ids are equal.
					calls.apply(call, action == Action.REMOVED, (known, given) -> known.getU8sConnectionID().equals(given.getU8sConnectionID()));
				}
			}
		});
	}

	/** The (first) line the call is on. */
	@Nullable
	public LineWrapper getLine(@Nonnull AsnCtiCallInformation call)
	{
		// Only the first entry of the line list is looked up; an absent or empty list gives null.
		return call.getLineList() == null || call.getLineList().isEmpty() ? null : ctiManager.getLineWrapperById(call.getLineList().get(0).getId());
	}

	/** For each active call of the line, the features its flags offer; with several calls hang-up names the remote number. */
	@Nonnull
	public List<Feature> getFeatureListForCalls(@Nonnull LineWrapper line)
	{
		List<Feature> features = new ArrayList<>();
		// A line without a call list is treated as having no calls.
		List<AsnCtiCallInformation> calls = line.getCallInfos() != null ? line.getCallInfos() : new ArrayList<>();
		for (AsnCtiCallInformation call : calls)
		{
			// A call that is not active, or has no flags, counts as flags 0 and contributes no
			// features.
			int flags = call.getIFeatures() != null && CTIManager.isActiveCall(call) ? call.getIFeatures() : 0;
			for (EnumCallFeatures feature : EnumCallFeatures.values())
			{
				// Each feature's value is a bit in the flags, e.g. flags with two feature bits set
				// yield two features for this call, in enum order.
				if ((flags & feature.getValue()) != 0)
				{
					// With one call on the line extra stays null; with two or more, each hang-up
					// feature carries its own call's remote number.
					String extra = feature == EnumCallFeatures.ECFEATUREHANGUP && calls.size() > 1 ? call.getU8sRemoteNumberSC() : null;
					features.add(new Feature(feature, call, extra, ctiManager, featureListener));
				}
			}
		}
		return features;
	}

	public void destroy()
	{
		// Ends the call events; until then the subscriber keeps updating the list.
		ctiManager.removeSubscriber(subscription);
	}
}
