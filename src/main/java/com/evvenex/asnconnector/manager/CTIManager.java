/*
 * Keeps one cached list of lines, changed only inside commands on the queue of AbstractManager.
 * readPersistedData fills it at start, the asnCtiEnumerateLines answer replaces it at each login,
 * and every call notification edits the call lists of the lines that call names. Lines and calls
 * handed to listeners, callbacks or the persistence are clones, so outside code never holds the
 * cached objects. Lookups run on the caller's thread and read the list under the queue lock. The
 * CTI requests go straight to the connector and change nothing here; their effects arrive later as
 * notifications.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallInformationList;
import com.evvenex.asn.AsnCtiClearConnectionOperation;
import com.evvenex.asn.AsnCtiDialDigitsOperation;
import com.evvenex.asn.AsnCtiEnumerateLinesOperation;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnCtiLineOpenStatus;
import com.evvenex.asn.AsnCtiMakeCallOperation;
import com.evvenex.asn.AsnCtiNotifyLineCallInformationChangedOperation;
import com.evvenex.asn.AsnCtiRedirectCallOperation;
import com.evvenex.asn.AsnPhoneLine;
import com.evvenex.asn.EnumCallState;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.LineInfoWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The lines of the user's phones and their calls. The lines come from the server at each login (asnCtiEnumerateLines,
 * with the calls on them) and are kept by the persistence; the phone of this device is one more line when it has one.
 * Call changes arrive as asnCtiNotifyLineCallInformationChanged: call subscribers get ADDED, CHANGED, or REMOVED once
 * the call is no longer active, and the subscribers of its lines a LineInfoWrapper. Calls are made, dialled into,
 * redirected and hung up by CTI requests.
 */
public class CTIManager extends AbstractManager
{
	/**
	 * Key of this manager's Revision, under which the lines are saved with their revision number.
	 */
	@Nonnull
	public static final String REVISION_KEY = "ctiRevision";
	/**
	 * Set as the line phone number of the line added for this device's own phone account.
	 */
	@Nonnull
	private static final String LOCAL_LINE_ID = "local";

	@Nonnull
	private final Persistence persistence;
	/**
	 * Replaced as a whole by setLines; only the call lists of its lines are edited in place, by
	 * callChanged.
	 */
	@Nonnull
	private List<LineWrapper> lines = new ArrayList<>();

	/**
	 * Storage the app supplies for lines and per-line settings; a null from readLines leaves the
	 * lines empty at start.
	 */
	public interface Persistence
	{
		@Nullable
		List<LineWrapper> readLines(@Nonnull Revision revision);

		/**
		 * finishHandler may be null, as clearPersistedData passes.
		 */
		void saveLines(@Nonnull List<LineWrapper> lines, @Nonnull Revision revision, @Nullable Callback<Void> finishHandler);

		@Nonnull
		TreeSet<String> readCustomNumbers();

		void saveCustomNumbers(@Nonnull TreeSet<String> customNumbers, @Nonnull Callback<Void> finishHandler);

		@Nullable
		String readDefaultLineId();

		void saveDefaultLineId(@Nullable String id);

		boolean hasLocalPhoneAccount();

		void saveSoftphoneDevice(boolean isSoftphone);

		boolean readSoftphoneDevice();

		void saveLineLabel(@Nonnull String lineId, @Nonnull String label);

		@Nonnull
		String readLineLabel(@Nonnull String lineId);
	}

	/** A line that this device still shows. */
	public static class LocalPhoneLine
	{
		/**
		 * Filled by findLineById with a clone, so changing it leaves the cached line untouched.
		 */
		@Nonnull
		public final LineWrapper line;

		LocalPhoneLine(@Nonnull LineWrapper line)
		{
			this.line = line;
		}
	}

	public CTIManager(@Nonnull WebServiceConnector webServiceConnector, @Nonnull Persistence persistence)
	{
		super(webServiceConnector);
		this.persistence = persistence;

		// Called last, so persistence is set before init queues readPersistedData and starts
		// listening.
		init();
	}

	/**
	 * Active unless the state is missing or is 0, 1 or 2; for example state 3 (hold) is active and
	 * state 2 (disconnected) is not, while any value beyond 4 also counts as active.
	 */
	public static boolean isActiveCall(@Nonnull AsnCtiCallInformation call)
	{
		Integer state = call.getICallState();
		return state != null && state != EnumCallState.ECALLSTATEUNKNOWN.getValue() && state != EnumCallState.ECALLSTATEDESTROYED.getValue()
			&& state != EnumCallState.ECALLSTATEDISCONNECTED.getValue();
	}

	@Nonnull
	@Override
	protected String getRevisionKey()
	{
		return REVISION_KEY;
	}

	@Override
	protected void readPersistedData()
	{
		List<LineWrapper> persisted = persistence.readLines(revision);
		if (persisted != null)
		{
			// setLines keeps the list it gets as the cache, so the copy keeps the persistence's
			// list apart from it.
			setLines(new ArrayList<>(persisted));
		}
	}

	@Override
	public void persistData(@Nonnull Callback<Void> callback)
	{
		// Runs on the queue, so the clone and the revision number come from one state; the
		// persistence calls the callback when saving finishes.
		execute(() -> persistence.saveLines(CloneUtil.INSTANCE.clone(lines), new Revision(REVISION_KEY, getRevisionOfRuntimeData()), callback));
	}

	@Override
	protected void clearPersistedData()
	{
		// Runs inside the queued loggedOut when the cache is to be cleared, so line subscribers
		// get REMOVED for every cached line.
		setLines(new ArrayList<>());
		// -1 is the value init starts with, meaning no revision from the server yet.
		revision.setRevisionNumber(-1);
		persistence.saveLines(new ArrayList<>(), new Revision(REVISION_KEY, -1), null);
	}

	@Override
	protected void loggedIn(@Nonnull AsnContact ownContact, @Nullable AsnConfigSTUNandTURNList stunAndTurnList, boolean newSession)
	{
		// The answer is moved onto the command queue before the lines are touched; checkResponse
		// calls the block only on success, and a failure is logged, reported and leaves the lines
		// as they were.
		webServiceConnector.execute(new AsnCtiEnumerateLinesOperation(), (operation, e) -> execute(() -> checkResponse(operation, e, true, result ->
		{
			List<LineWrapper> serverLines = new ArrayList<>();
			for (AsnCtiLineInfo lineInfo : result.getAsnResult().getLineInfoList())
			{
				serverLines.add(new LineWrapper(lineInfo));
			}
			// The device's own phone is appended after the server lines as one more open line with
			// an empty phone number.
			if (persistence.hasLocalPhoneAccount())
			{
				AsnCtiLineInfo lineInfo = new AsnCtiLineInfo();
				lineInfo.setU8sLinePhoneNumber(LOCAL_LINE_ID);
				lineInfo.setU8sPhoneNumber("");
				lineInfo.setILineOpenStatus(AsnCtiLineOpenStatus.LINESTATUSOPEN.getValue());
				serverLines.add(new LineWrapper(lineInfo, true));
			}
			// setLines empties every line's calls, so the answer's calls are applied afterwards
			// through callChanged, which fires call and line events for each.
			setLines(serverLines);
			for (AsnCtiCallInformation call : result.getAsnResult().getCallInformationList())
			{
				callChanged(call);
			}
			// Revision 0 counts as server data, so the first login fires the initial-data event;
			// later logins find it already sent.
			setRevisionOfRuntimeData(0);
		})));
	}

	@Override
	protected void loggedOut()
	{
		// the lines stay for the next login
	}

	@Override
	protected void registerForWebserviceEvents()
	{
		webServiceConnector.addSubscriber(new EventListener<AsnCtiNotifyLineCallInformationChangedOperation>(AsnCtiNotifyLineCallInformationChangedOperation.class)
		{
			@Override
			public void onEvent(Action action, List<AsnCtiNotifyLineCallInformationChangedOperation> operations)
			{
				// Takes the call information of the event's first operation and applies it on the
				// command queue.
				execute(() -> callChanged(operations.get(0).getAsnArgument().getCallinformation()));
			}
		});
	}

	/** Each line starts without calls (the server tells them); lines gone are announced as REMOVED, new ones as ADDED. */
	private void setLines(@Nonnull List<LineWrapper> newLines)
	{
		// Lines are matched by equals: with cached [A, B] and new [B, C], removed is [A] and added
		// is [C].
		List<LineWrapper> removed = new ArrayList<>(lines);
		removed.removeAll(newLines);
		List<LineWrapper> added = new ArrayList<>(newLines);
		added.removeAll(lines);
		// Every new line, including one already cached, starts with an empty call list, so calls
		// must be applied again afterwards, as loggedIn does.
		for (LineWrapper line : newLines)
		{
			line.setCallInfos(new AsnCtiCallInformationList());
		}
		lines = newLines;
		// REMOVED fires before ADDED, each with clones of the lines concerned.
		if (!removed.isEmpty())
		{
			fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(removed));
		}
		if (!added.isEmpty())
		{
			fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(added));
		}
	}

	/**
	 * Applies one call update to each cached line whose id is in the call's line list, then fires
	 * one call event. The event is REMOVED for an inactive call even if it was never listed. An
	 * active call gives CHANGED once it is found on a line and ADDED otherwise, even when no line
	 * matches. For example, a state-3 call already on line L gives CHANGED, and a state-1 call
	 * gives REMOVED.
	 */
	private void callChanged(@Nonnull AsnCtiCallInformation call)
	{
		boolean active = isActiveCall(call);
		Action action = active ? Action.ADDED : Action.REMOVED;
		for (LineWrapper line : lines)
		{
			for (AsnPhoneLine phoneLine : call.getLineList())
			{
				if (phoneLine.getId().equals(line.getLineId()))
				{
					AsnCtiCallInformationList calls = line.getCallInfos();
					int index = 0;
					// A linear search by connection id; when the call is missing, index ends at
					// calls.size(), so the later add appends.
					while (index < calls.size() && !calls.get(index).getU8sConnectionID().equals(call.getU8sConnectionID()))
					{
						index++;
					}
					if (index < calls.size())
					{
						calls.remove(index);
						// action is shared across lines, so once the call is found on one line, an
						// active update stays CHANGED for the later lines too.
						action = active ? Action.CHANGED : action;
					}
					if (active)
					{
						calls.add(index, call);
					}
					// Each matching line is announced under its id, even when an inactive call was
					// not on it and nothing changed.
					fireEvent(Action.CHANGED, Collections.singletonList(new LineInfoWrapper(line.getLineId(), CloneUtil.INSTANCE.clone(line))));
				}
			}
		}
		fireEvent(action, Collections.singletonList(CloneUtil.INSTANCE.clone(call)));
	}

	/** Calls of all lines, each once. */
	@Nonnull
	private List<AsnCtiCallInformation> calls()
	{
		List<AsnCtiCallInformation> calls = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		for (LineWrapper line : lines)
		{
			for (AsnCtiCallInformation call : line.getCallInfos())
			{
				// A call on several lines is kept once, in the order first met; ids is a list, so
				// each check is linear.
				if (!ids.contains(call.getU8sConnectionID()))
				{
					ids.add(call.getU8sConnectionID());
					calls.add(call);
				}
			}
		}
		return calls;
	}

	/** Gets the current calls as ADDED first. */
	@Nonnull
	public UUID addCallSubscriber(@Nonnull EventListener<AsnCtiCallInformation> listener)
	{
		return addSubscriber(listener, () ->
		{
			List<AsnCtiCallInformation> calls = calls();
			// With no calls, no initial event is sent.
			if (!calls.isEmpty())
			{
				listener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(calls));
			}
		});
	}

	/** Gets the line's current calls first (CHANGED), then their changes. */
	@Nonnull
	public UUID addLineSubscriber(@Nonnull String lineId, @Nonnull EventListener<LineInfoWrapper> listener)
	{
		return addSubscriber(new LineInfoWrapper(lineId, null), listener, () ->
		{
			// getLineWrapperById already returns a clone; a missing line, or a lock that cannot be
			// taken, sends no initial event.
			LineWrapper line = getLineWrapperById(lineId);
			if (line != null)
			{
				listener.onEvent(Action.CHANGED, Collections.singletonList(new LineInfoWrapper(lineId, line)));
			}
		});
	}

	/** Gets the current lines as ADDED first, then lines that come (ADDED) and go (REMOVED). */
	@Nonnull
	public UUID addLineSubscriber(@Nonnull EventListener<LineWrapper> listener)
	{
		return addSubscriber(listener, () ->
		{
			// An empty list sends no initial event.
			if (!lines.isEmpty())
			{
				listener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(lines));
			}
		});
	}

	/** The callback gets null when the line is gone. */
	public void findLineById(@Nonnull String lineId, @Nonnull Callback<LocalPhoneLine> callback)
	{
		execute(() ->
		{
			LineWrapper line = find(candidate -> lineId.equals(candidate.getLineId()));
			// The callback runs on the command queue with the found clone wrapped in a
			// LocalPhoneLine.
			callback.call(line != null ? new LocalPhoneLine(line) : null);
		});
	}

	@Nullable
	private LineWrapper find(@Nonnull Predicate<LineWrapper> test)
	{
		LineWrapper found = null;
		// If the queue lock cannot be taken, the lookup returns null at once instead of waiting.
		if (tryLock())
		{
			for (LineWrapper line : lines)
			{
				if (test.test(line))
				{
					// The first match in list order is cloned, so callers cannot change the cache.
					found = CloneUtil.INSTANCE.clone(line);
					break;
				}
			}
			// Reached only after tryLock returned true, so each successful lock gets exactly one
			// unlock.
			unlock();
		}
		return found;
	}

	@Nullable
	public LineWrapper getFirstSipLine()
	{
		return find(LineWrapper::isSoftphone);
	}

	@Nullable
	public LineWrapper getLineWrapperById(@Nonnull String lineId)
	{
		return find(line -> lineId.equals(line.getLineId()));
	}

	@Nullable
	public LineWrapper getFirstLineByPhoneNumber(@Nonnull String phoneNumber)
	{
		return find(line -> phoneNumber.equals(line.getPhoneNumber()));
	}

	/** The line chosen as default, else the first line. */
	@Nullable
	public LineWrapper getDefaultLine()
	{
		String lineId = persistence.readDefaultLineId();
		LineWrapper line = lineId != null ? getLineWrapperById(lineId) : null;
		// A stored id whose line is gone falls back to the first line; with no lines, the result
		// is null.
		return line != null ? line : find(candidate -> true);
	}

	public void setDefaultLine(@Nonnull LineWrapper line)
	{
		// Only the id is stored; if that line disappears, getDefaultLine falls back to the first
		// line.
		persistence.saveDefaultLineId(line.getLineId());
	}

	@Nonnull
	public String getLineLabel(@Nonnull LineWrapper line)
	{
		return persistence.readLineLabel(line.getLineId());
	}

	public void dialDigits(@Nonnull AsnCtiCallInformation call, @Nonnull String digits, @Nonnull RequestListener<AsnCtiDialDigitsOperation> listener)
	{
		// The result or failure reaches only the listener; the cached calls change only through
		// later notifications.
		AsnCtiDialDigitsOperation operation = new AsnCtiDialDigitsOperation();
		operation.getAsnArgument().setU8sConnectionID(call.getU8sConnectionID());
		operation.getAsnArgument().setU8sDigits(digits);
		webServiceConnector.execute(operation, listener);
	}

	/** Hangs the call up on the user's line. */
	public void clearCall(@Nonnull AsnCtiCallInformation call, @Nonnull RequestListener<AsnCtiClearConnectionOperation> listener)
	{
		AsnCtiClearConnectionOperation operation = new AsnCtiClearConnectionOperation();
		operation.getAsnArgument().setU8sConnectionID(call.getU8sConnectionID());
		webServiceConnector.execute(operation, listener);
	}

	/** Calls the number from the line. */
	public void makeCall(@Nonnull LineWrapper line, @Nonnull String number, @Nonnull RequestListener<AsnCtiMakeCallOperation> listener)
	{
		AsnCtiMakeCallOperation operation = new AsnCtiMakeCallOperation();
		// The line's id, not its phone number, is sent as the request's line phone number.
		operation.getAsnArgument().setU8sLinePhoneNumber(line.getLineId());
		operation.getAsnArgument().setU8sDestination(number);
		webServiceConnector.execute(operation, listener);
	}

	public void redirectCall(@Nonnull AsnCtiCallInformation call, @Nullable String number, @Nonnull RequestListener<AsnCtiRedirectCallOperation> listener)
	{
		AsnCtiRedirectCallOperation operation = new AsnCtiRedirectCallOperation();
		operation.getAsnArgument().setU8sConnectionID(call.getU8sConnectionID());
		// A null number is passed on unchanged as the new destination.
		operation.getAsnArgument().setU8sNewDestination(number);
		webServiceConnector.execute(operation, listener);
	}
}
