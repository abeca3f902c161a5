package ucserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.evvenex.asn.AsnAppsRegisterPushOperation;
import com.evvenex.asn.AsnAppsRegisterPushResult;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnClientPersistenceEventArgument;
import com.evvenex.asn.AsnClientPersistenceEventOperation;
import com.evvenex.asn.AsnClientPersistenceItem;
import com.evvenex.asn.AsnClientPersistenceItemList;
import com.evvenex.asn.AsnClientPersistenceReadOperation;
import com.evvenex.asn.AsnClientPersistenceSubscribeOperation;
import com.evvenex.asn.AsnGetBinaryTransferSettingsOperation;
import com.evvenex.asn.AsnGetBinaryTransferSettingsResult;
import com.evvenex.asn.AsnRequestSTUNandTURNOperation;
import com.evvenex.asn.AsnSTUNandTURNConfigChangedOperation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Server replacement (a stand-in for the real communication server): a user's settings. Client persistence: item
 * stores (e.g. client-presenceprofiles, client-forwardprofiles) of JSON texts by id, started from the data file's
 * "persistence" (login, store, id, object); asnClientPersistenceSubscribe/Read, and asnClientPersistenceWrite (its
 * changedItems and deletedItems, as another client writes them), each change pushed as asnClientPersistenceEvent to
 * the sessions subscribed to the store. Push registration keeps a device's token and gives it an AES-128 key; push
 * builds what FCM hands such a device. The
 * STUN/TURN list (pushed as asnSTUNandTURNConfigChanged on request) and the binary transfer settings ("binaryTransfer").
 */
public class SettingsService implements Domain
{
	private record PushRegistration(Directory.User user, String token, String channel, int types, String key)
	{
	}

	private UcServer server;
	/** User, store, item id: the item's data. */
	private final Map<Directory.User, Map<String, Map<String, String>>> stores = new HashMap<>();
	private final Map<Session, Set<String>> subscriptions = new HashMap<>();
	/** By device id. */
	private final Map<String, PushRegistration> pushRegistrations = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	@Override
	public void register(UcServer server, Operations operations)
	{
		this.server = server;
		JsonElement seeds = server.directory().section("persistence");
		if (seeds != null)
		{
			seeds.getAsJsonObject().entrySet().forEach(user -> user.getValue().getAsJsonObject().entrySet().forEach(store ->
					store.getValue().getAsJsonObject().entrySet().forEach(item -> items(server.directory().user(user.getKey()), store.getKey())
							.put(item.getKey(), item.getValue().toString()))));
		}
		AsnGetBinaryTransferSettingsResult transferSettings = Asn.with(Objects.requireNonNullElse(
				server.gson.fromJson(server.directory().section("binaryTransfer"), AsnGetBinaryTransferSettingsResult.class), new AsnGetBinaryTransferSettingsResult()),
				"sFileStoragePath", Path.of(System.getProperty("java.io.tmpdir"), "ucserver-files").toString() + "/");
		operations.register(AsnGetBinaryTransferSettingsOperation::new, (session, argument) -> transferSettings);
		operations.register(AsnRequestSTUNandTURNOperation::new, (session, argument) ->
		{
			AsnSTUNandTURNConfigChangedOperation event = new AsnSTUNandTURNConfigChangedOperation();
			event.getAsnArgument().getListConfigSTUNandTURN().addAll(server.directory().stunAndTurn);
			session.push(event);
			return null;
		});
		operations.register(AsnClientPersistenceSubscribeOperation::new, (session, argument) ->
		{
			Set<String> subscribed = subscriptions.computeIfAbsent(session, key -> new HashSet<>());
			if (Objects.equals(argument.getISubscribeType(), 0))
			{
				subscribed.remove(argument.getU8sItemStore());
			}
			else
			{
				subscribed.add(argument.getU8sItemStore());
			}
			return null;
		});
		operations.register(AsnClientPersistenceReadOperation::new, (session, argument) ->
		{
			AsnClientPersistenceItemList all = new AsnClientPersistenceItemList();
			items(session.user, argument.getU8sItemStore()).forEach((id, data) -> all.add(item(argument.getU8sItemStore(), id, data)));
			session.push(event(all, new AsnClientPersistenceItemList()));
			return null;
		});
		operations.register("asnClientPersistenceWrite", AsnClientPersistenceEventArgument.class, this::write);
		operations.register(AsnAppsRegisterPushOperation::new, (session, argument) ->
		{
			String device = Objects.requireNonNullElse(Asn.get(argument, "u8sDeviceID"), String.valueOf(session.deviceId));
			Integer types = Asn.get(argument, "iRegisterType");
			AsnAppsRegisterPushResult result = new AsnAppsRegisterPushResult();
			if (types == null || types == AsnAppsRegisterPushTypeFlags.ELOGOFF.getValue())
			{
				pushRegistrations.remove(device);
				return result;
			}
			PushRegistration former = pushRegistrations.get(device);
			String key = former != null ? former.key() : newKey();
			pushRegistrations.put(device, new PushRegistration(session.user, Asn.get(argument, "u8sPushID"), Asn.get(argument, "u8sPushChannelID"), types, key));
			return Asn.with(result, "key", key);
		});
	}

	/** The push types that a device of the user registered last, or null for none (to look at from tests). */
	public Integer pushTypes(String login)
	{
		return pushRegistrations.values().stream().filter(registration -> registration.user().login.equals(login)).map(PushRegistration::types).findFirst().orElse(null);
	}

	@Override
	public void sessionClosed(Session session)
	{
		subscriptions.remove(session);
	}

	/**
	 * The data FCM hands the user's registered device for a push of this command, if its registration asks for this
	 * type (0: any): "cmd", and "enc", the values as JSON in AES-128-CBC with the device's key (the IV first, spaces up
	 * to a whole block). Null without such a registration.
	 */
	public Map<String, String> push(String login, String cmd, int type, Map<String, String> values) throws GeneralSecurityException
	{
		synchronized (server)
		{
			Directory.User user = server.directory().user(login);
			PushRegistration registration = pushRegistrations.values().stream().filter(device -> device.user() == user && (device.types() & type) == type)
					.findFirst().orElse(null);
			if (registration == null)
			{
				return null;
			}
			byte[] json = server.gson.toJson(values).getBytes(StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOf(json, (json.length + 15) / 16 * 16);
			Arrays.fill(data, json.length, data.length, (byte) ' ');
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(registration.key()), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] message = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
			return Map.of("cmd", cmd, "enc", Base64.getEncoder().encodeToString(message));
		}
	}

	private Map<String, String> items(Directory.User user, String store)
	{
		return stores.computeIfAbsent(user, key -> new HashMap<>()).computeIfAbsent(store, key -> new LinkedHashMap<>());
	}

	private Object write(Session session, AsnClientPersistenceEventArgument argument)
	{
		AsnClientPersistenceItemList changed = new AsnClientPersistenceItemList();
		AsnClientPersistenceItemList deleted = new AsnClientPersistenceItemList();
		for (AsnClientPersistenceItem item : Objects.requireNonNullElse(argument.getChangedItems(), new AsnClientPersistenceItemList()))
		{
			String id = item.getU8sItemStoreID() != null ? item.getU8sItemStoreID() : UUID.randomUUID().toString();
			items(session.user, item.getU8sItemStore()).put(id, item.getData());
			changed.add(item(item.getU8sItemStore(), id, item.getData()));
		}
		for (AsnClientPersistenceItem item : Objects.requireNonNullElse(argument.getDeletedItems(), new AsnClientPersistenceItemList()))
		{
			String data = items(session.user, item.getU8sItemStore()).remove(item.getU8sItemStoreID());
			if (data != null)
			{
				deleted.add(item(item.getU8sItemStore(), item.getU8sItemStoreID(), data));
			}
		}
		for (Session other : server.sessionsOf(session.user))
		{
			Set<String> subscribed = subscriptions.getOrDefault(other, Set.of());
			AsnClientPersistenceItemList changedThere = new AsnClientPersistenceItemList();
			AsnClientPersistenceItemList deletedThere = new AsnClientPersistenceItemList();
			changed.stream().filter(item -> subscribed.contains(item.getU8sItemStore())).forEach(changedThere::add);
			deleted.stream().filter(item -> subscribed.contains(item.getU8sItemStore())).forEach(deletedThere::add);
			if (!changedThere.isEmpty() || !deletedThere.isEmpty())
			{
				other.push(event(changedThere, deletedThere));
			}
		}
		JsonObject result = new JsonObject();
		result.add("changedItems", server.gson.toJsonTree(changed));
		return result;
	}

	private static AsnClientPersistenceItem item(String store, String id, String data)
	{
		return Asn.with(new AsnClientPersistenceItem(), "u8sItemStore", store, "u8sItemStoreID", id, "data", data);
	}

	private static AsnClientPersistenceEventOperation event(AsnClientPersistenceItemList changed, AsnClientPersistenceItemList deleted)
	{
		AsnClientPersistenceEventOperation event = new AsnClientPersistenceEventOperation();
		Asn.with(event.getAsnArgument(), "changedItems", changed, "deletedItems", deleted);
		return event;
	}

	private String newKey()
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}
}
