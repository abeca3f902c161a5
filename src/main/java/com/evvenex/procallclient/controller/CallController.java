package com.evvenex.procallclient.controller;

import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnPhoneLine;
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

/** Keeps the calls of all desk phone lines in one list (by connection id) and offers the features of a line's calls. */
public class CallController
{
	@Nonnull
	private final CTIManager manager;
	@Nonnull
	private final Feature.OnFeatureExecuteListener listener;
	@Nonnull
	private final UUID subscriptionId;

	public CallController(@Nonnull CTIManager manager, @Nonnull ObservableList<AsnCtiCallInformation> calls, @Nonnull Feature.OnFeatureExecuteListener listener)
	{
		this.manager = manager;
		this.listener = listener;
		subscriptionId = manager.addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class)
		{
			@Override
			public void onEvent(Action action, List<AsnCtiCallInformation> changed)
			{
				for (AsnCtiCallInformation call : changed)
				{
					int index = 0;
					while (index < calls.size() && !calls.get(index).getU8sConnectionID().equals(call.getU8sConnectionID()))
					{
						index++;
					}
					if (action == Action.REMOVED)
					{
						if (index < calls.size())
						{
							calls.remove(index);
						}
					}
					else if (index < calls.size())
					{
						calls.set(index, call);
					}
					else
					{
						calls.add(call);
					}
				}
			}
		});
	}

	/** The line of the call as the manager knows it now. */
	@Nullable
	public LineWrapper getLine(@Nonnull AsnCtiCallInformation call)
	{
		for (AsnPhoneLine phoneLine : call.getLineList())
		{
			LineWrapper line = manager.getLineWrapperById(phoneLine.getId());
			if (line != null)
			{
				return line;
			}
		}
		return null;
	}

	/** For each call of the line, the features its server announces. */
	@Nonnull
	public List<Feature> getFeatureListForCalls(@Nullable LineWrapper line)
	{
		List<Feature> features = new ArrayList<>();
		if (line != null && line.getCallInfos() != null)
		{
			for (AsnCtiCallInformation call : line.getCallInfos())
			{
				for (EnumCallFeatures feature : EnumCallFeatures.values())
				{
					if (call.getIFeatures() != null && (call.getIFeatures() & feature.getValue()) != 0)
					{
						features.add(new Feature(feature, call, listener));
					}
				}
			}
		}
		return features;
	}

	public void destroy()
	{
		manager.removeSubscriber(subscriptionId);
	}
}
