package com.evvenex.asnconnector.manager;

import android.os.Handler;
import android.os.Looper;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.event.EventSubscriptionCenter;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.RunnableWithInfo;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the managers: a command queue on which all their state changes run, their own event
 * subscriptions, and the login life cycle of the connector. Subclasses call init() last in their
 * constructor.
 */
public abstract class AbstractManager extends WebServiceConnectorListenerAdapter
{
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractManager.class);

	@Nonnull
	protected final WebServiceConnector webServiceConnector;
	@Nonnull
	private final SerialExecutionQueue commandQueue = new SerialExecutionQueue("Command queue of " + getClass().getSimpleName());
	@Nonnull
	private final EventSubscriptionCenter eventSubscriptionCenter = new EventSubscriptionCenter(commandQueue);
	@Nonnull
	private final Handler delayHandler = new Handler(Looper.getMainLooper());
	protected Revision revision;
	private boolean loggedIn = false;

	protected AbstractManager(@Nonnull WebServiceConnector webServiceConnector)
	{
		this.webServiceConnector = webServiceConnector;
	}

	/** Registers for server events, reads the persisted data on the queue and listens to the connector. */
	protected final void init()
	{
		revision = new Revision(getRevisionKey(), -1);
		registerForWebserviceEvents();
		execute(this::readPersistedData);
		webServiceConnector.addListener(this);
	}

	protected abstract void readPersistedData();

	protected abstract void loggedIn(@Nonnull AsnContact ownContact, @Nullable AsnConfigSTUNandTURNList stunAndTurnList, boolean newSession);

	protected abstract void loggedOut();

	protected abstract void registerForWebserviceEvents();

	@Nonnull
	protected abstract String getRevisionKey();

	public void persistData(@Nonnull Callback<Void> callback)
	{
		callback.call(null);
	}

	protected void clearPersistedData()
	{
	}

	/** Checks the caches after each command while assertions are enabled. */
	protected void validateCache()
	{
	}

	public boolean usable()
	{
		return true;
	}

	@Override
	public void logInSucceeded(AsnContact ownContact, AsnNegotiateServerConnectionResult negotiateResult, @Nullable AsnConfigSTUNandTURNList stunAndTurnList, boolean newSession)
	{
		execute(() -> {
			loggedIn = true;
			loggedIn(ownContact, stunAndTurnList, newSession);
		});
	}

	@Override
	public void loggedOut(boolean clearCache)
	{
		execute(() -> {
			loggedIn = false;
			loggedOut();
			if (clearCache)
			{
				clearPersistedData();
			}
		});
	}

	@Override
	public void connectionLost()
	{
		execute(() -> loggedIn = false);
	}

	protected boolean isLoggedIn()
	{
		return loggedIn;
	}

	protected void execute(@Nonnull Runnable runnable)
	{
		if (!commandQueue.offer(new RunnableWithInfo(() -> {
			runnable.run();
			if (UniversalAssert.enableAssertions)
			{
				validateCache();
			}
		})))
		{
			LOG.error("Command could not be queued on " + commandQueue.getQueueName());
		}
	}

	protected void executeDelayed(@Nonnull Runnable runnable, long delayMS)
	{
		delayHandler.postDelayed(() -> execute(runnable), delayMS);
	}

	/** Holds the command queue (reentrant) so that no command runs meanwhile; every true result needs an unlock. */
	public boolean tryLock()
	{
		return commandQueue.tryLock();
	}

	public void unlock()
	{
		commandQueue.unlock();
	}

	protected boolean checkIfRunningSyncWithCommandQueue()
	{
		return commandQueue.checkIfRunningSync();
	}

	protected <T> void fireEvent(@Nonnull Action action, @Nonnull List<T> objects)
	{
		eventSubscriptionCenter.fireEvent(action, objects);
	}

	/** The initial runnable, if any, runs on the command queue after the subscription, to hand the listener the current state. */
	@Nonnull
	protected <T> UUID addSubscriber(@Nonnull EventListener<T> listener, @Nullable Runnable initial)
	{
		UUID id = UUID.randomUUID();
		eventSubscriptionCenter.addSubscriber(id, listener);
		if (initial != null)
		{
			execute(initial);
		}
		return id;
	}

	/** Subscribes to the events of the objects equal to the given one. */
	@Nonnull
	protected <T> UUID addSubscriber(@Nonnull T object, @Nonnull EventListener<T> listener, @Nullable Runnable initial)
	{
		UUID id = UUID.randomUUID();
		eventSubscriptionCenter.addSubscriber(id, object, listener);
		if (initial != null)
		{
			execute(initial);
		}
		return id;
	}

	public void removeSubscriber(UUID id)
	{
		eventSubscriptionCenter.removeSubscriber(id);
	}

	/**
	 * True when the request succeeded: no exception, no ASN error and a result (or an event without
	 * one); then the callback gets the operation at once, on this thread. Otherwise the failure is
	 * logged and, with reportError, reported.
	 */
	protected <T extends AbstractAsnOperation> boolean checkResponse(@Nullable T operation, @Nullable Exception e, boolean reportError, @Nullable Callback<T> callback)
	{
		if (e == null && operation != null && operation.getAsnError() == null && (operation.getAsnResult() != null || operation.getAsnResultType() == Void.class))
		{
			if (callback != null)
			{
				callback.call(operation);
			}
			return true;
		}
		String message = "Request " + (operation != null ? operation.getOperationName() : "") + " failed: " + (e != null ? e.getMessage() : operation != null ? operation.getAsnError() : "no operation");
		LOG.error(message, e);
		if (reportError)
		{
			ErrorReportUtil.sendMessage(message, ErrorReportUtil.Level.ERROR);
		}
		return false;
	}

	protected int getRevisionOfRuntimeData()
	{
		return revision.getRevisionNumber();
	}

	/** A revision of 0 or more means data of the server arrived. */
	protected void setRevisionOfRuntimeData(int revisionNumber)
	{
		revision.setRevisionNumber(revisionNumber);
		if (revisionNumber >= 0)
		{
			dataReceived();
		}
	}

	/** Marks the first data of the server as received and tells the initial-data subscribers. */
	protected void dataReceived()
	{
		if (!revision.receivedData)
		{
			revision.receivedData = true;
			fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(revision)));
		}
	}

	public boolean didReceiveInitialData()
	{
		return revision.didReceiveData();
	}

	/** The listener gets the revision once, when the first data arrives, or at once if it has arrived already. */
	@Nonnull
	public UUID addInitialDataOneShotSubscriber(@Nonnull EventListener<Revision> listener)
	{
		UUID id = UUID.randomUUID();
		execute(() -> {
			if (revision.didReceiveData())
			{
				listener.onEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(revision)));
				return;
			}
			eventSubscriptionCenter.addSubscriber(id, new EventListener<Revision>(Revision.class)
			{
				@Override
				public void onEvent(Action action, List<Revision> revisions)
				{
					removeSubscriber(id);
					listener.onEvent(action, revisions);
				}
			});
		});
		return id;
	}

	/** The revision of a manager's data under its key, as the persistence stores it. */
	public static class Revision
	{
		@Nonnull
		private final String key;
		private int revisionNumber;
		private boolean receivedData = false;

		public Revision(@Nonnull String key, int revisionNumber)
		{
			this.key = key;
			this.revisionNumber = revisionNumber;
		}

		@Nonnull
		public String getKey()
		{
			return key;
		}

		public int getRevisionNumber()
		{
			return revisionNumber;
		}

		public void setRevisionNumber(int revisionNumber)
		{
			this.revisionNumber = revisionNumber;
		}

		public boolean didReceiveData()
		{
			return receivedData;
		}

		@Override
		public String toString()
		{
			return key + "=" + revisionNumber;
		}
	}
}
