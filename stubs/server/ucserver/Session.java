package ucserver;

import org.java_websocket.WebSocket;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asnconnector.util.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Server replacement (a stand-in for the real communication server): one client session, from createsession to
 * destroysession or expiry. Events pushed to it get ascending eventIDs and are kept until the client acknowledges
 * them; those not yet acknowledged go out again when its WebSocket (re)connects.
 */
public class Session
{
	private static final Gson GSON = GsonFactory.create();

	public final String id;
	public final Directory.User user;
	final String deviceId;
	private final JsonArray unacknowledged = new JsonArray();
	private int lastEventId;
	private WebSocket socket;
	long idleSince = System.currentTimeMillis();

	Session(String id, Directory.User user, String deviceId)
	{
		this.id = id;
		this.user = user;
		this.deviceId = deviceId;
	}

	public synchronized void push(AbstractAsnOperation<?, ?, ?> event)
	{
		JsonObject invoke = new JsonObject();
		invoke.addProperty("operationName", event.getOperationName());
		invoke.addProperty("eventID", ++lastEventId);
		invoke.add("argument", GSON.toJsonTree(event.getAsnArgument()));
		JsonObject item = new JsonObject();
		item.add("invoke", invoke);
		unacknowledged.add(item);
		if (socket != null && socket.isOpen())
		{
			JsonArray frame = new JsonArray();
			frame.add(item);
			socket.send(frame.toString());
		}
	}

	synchronized void attach(WebSocket socket)
	{
		this.socket = socket;
		if (!unacknowledged.isEmpty())
		{
			socket.send(unacknowledged.toString());
		}
	}

	synchronized void acknowledge(int eventId)
	{
		for (int i = unacknowledged.size() - 1; i >= 0; i--)
		{
			if (unacknowledged.get(i).getAsJsonObject().getAsJsonObject("invoke").get("eventID").getAsInt() <= eventId)
			{
				unacknowledged.remove(i);
			}
		}
	}

	synchronized void detach(WebSocket socket)
	{
		if (this.socket == socket)
		{
			this.socket = null;
			idleSince = System.currentTimeMillis();
		}
	}

	synchronized boolean idleLongerThan(long millis)
	{
		return socket == null && System.currentTimeMillis() - idleSince > millis;
	}

	synchronized void close()
	{
		if (socket != null)
		{
			socket.close();
		}
	}
}
