package ucserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.evvenex.asn.AbstractAsnOperation;
import com.google.gson.Gson;

/**
 * Server replacement (a stand-in for the real communication server): the handlers of POST /ws/client/asnX[?event],
 * registered by operation name. The request body is read as the operation's argument class; what the handler
 * returns is the result object ({} for null); a Failure becomes an AsnRequestError reply.
 */
public class Operations
{
	public interface Handler<A>
	{
		Object handle(Session session, A argument) throws Failure;
	}

	public static class Failure extends Exception
	{
		final int detail;

		public Failure(int detail, String message)
		{
			super(message);
			this.detail = detail;
		}
	}

	private record Entry<A>(Class<A> argumentType, Handler<A> handler)
	{
	}

	private final Map<String, Entry<?>> entries = new ConcurrentHashMap<>();

	/** Registers under the operation's name, reading the body as its argument class. */
	@SuppressWarnings("unchecked")
	public <A> void register(Supplier<? extends AbstractAsnOperation<A, ?, ?>> operation, Handler<A> handler)
	{
		AbstractAsnOperation<A, ?, ?> sample = operation.get();
		register(sample.getOperationName(), (Class<A>) sample.getAsnArgument().getClass(), handler);
	}

	public <A> void register(String name, Class<A> argumentType, Handler<A> handler)
	{
		entries.put(name, new Entry<>(argumentType, handler));
	}

	boolean has(String name)
	{
		return entries.containsKey(name);
	}

	Object call(Gson gson, String name, Session session, String body) throws Failure
	{
		return call(gson, entries.get(name), session, body);
	}

	private static <A> Object call(Gson gson, Entry<A> entry, Session session, String body) throws Failure
	{
		A argument = gson.fromJson(body.isBlank() ? "{}" : body, entry.argumentType());
		return entry.handler().handle(session, argument);
	}
}
