package ucserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnLogonArgument;
import com.evvenex.asn.AsnLogonErrorEnum;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnSystemTime;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Server replacement (a stand-in for the real communication server the client logs in to), for tests and manual runs.
 * On 127.0.0.1, http at the given port and https (with a certificate made at start) at the next one serve alike: POST
 * /ws/client/createsession (Basic authentication on a 401 challenge, licence seats), /ws/client/destroysession,
 * /ws/client/asnX[?event] (the domains' operations, see Domain), the UCConnect controller's /controller/client/ucws
 * (a redirect to itself), and the WebSocket /ws/client/websocket that carries the events. The http port number on
 * UDP answers the findserver broadcast. Users, contacts and seats come from the data file (Directory).
 * In tests: UcServer.start(0) (any free ports; getPort(), getSecurePort()), stop(). By hand: main [port [data file]].
 */
public class UcServer
{
	public static final Path DEFAULT_DATA = Path.of("stubs/server/serverdata.json");
	static final long SESSION_TIMEOUT_MS = 60_000;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket");
	private static final Pattern SESSION_HEADER = Pattern.compile("(?im)^x-ucsessionid:\\s*(\\S+)");
	private static final Pattern FIND_SERVER = Pattern.compile("<request>findserver</request>.*<username>([^<]*)</username>", Pattern.DOTALL);
	private static final ThreadFactory DAEMONS = task ->
	{
		Thread thread = new Thread(task, "ucserver");
		thread.setDaemon(true);
		return thread;
	};

	final Gson gson = GsonFactory.create();
	private final Directory directory;
	private final Operations operations = new Operations();
	private final BinaryTransferService transfers = new BinaryTransferService();
	private final List<Domain> domains = List.of(new DirectoryService(), new ContentService(), new PresenceService(), new SettingsService(),
			new JournalService(), new CtiService(), transfers, new ChatService(transfers), new AVService());
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(DAEMONS);
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMONS);
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private ServerSocket front;
	private ServerSocket secureFront;
	private HttpServer http;
	private Events events;
	private DatagramSocket discovery;
	private SSLContext tls;
	private X509Certificate certificate;

	private UcServer(Path data) throws IOException
	{
		directory = Directory.load(gson, data);
		for (Domain domain : domains)
		{
			domain.register(this, operations);
		}
	}

	public static UcServer start(int port) throws Exception
	{
		return start(port, DEFAULT_DATA);
	}

	public static UcServer start(int port, Path data) throws Exception
	{
		UcServer server = new UcServer(data);
		server.open(port);
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		UcServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7224, args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA);
		System.out.println("Server replacement on http://127.0.0.1:" + server.getPort() + " and https://127.0.0.1:" + server.getSecurePort() + ", findserver on UDP " + server.getPort());
		Thread.currentThread().join();
	}

	private void open(int port) throws Exception
	{
		makeCertificate();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		events = new Events();
		events.start();
		events.started.await(10, TimeUnit.SECONDS);
		front = new ServerSocket(port, 50, loopback);
		secureFront = tls.getServerSocketFactory().createServerSocket(port == 0 ? 0 : port + 1, 50, loopback);
		discovery = new DatagramSocket(new InetSocketAddress(loopback, front.getLocalPort()));
		pool.execute(() -> accept(front));
		pool.execute(() -> accept(secureFront));
		pool.execute(this::answerDiscovery);
		timer.scheduleWithFixedDelay(this::expireSessions, 10, 10, TimeUnit.SECONDS);
	}

	public void stop() throws Exception
	{
		front.close();
		secureFront.close();
		discovery.close();
		http.stop(0);
		events.stop(1000);
		pool.shutdownNow();
		timer.shutdownNow();
	}

	/** The port of http and of the findserver answers. */
	public int getPort()
	{
		return front.getLocalPort();
	}

	/** The port of https: the next one after getPort(), or any free one when started on port 0. */
	public int getSecurePort()
	{
		return secureFront.getLocalPort();
	}

	/** The self-signed certificate of https, made at start for 127.0.0.1. */
	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public Directory directory()
	{
		return directory;
	}

	/** The domain of this type, e.g. for another domain to call into it. */
	public <T extends Domain> T domain(Class<T> type)
	{
		return type.cast(domains.stream().filter(type::isInstance).findFirst().orElse(null));
	}

	public List<Session> sessionsOf(Directory.User user)
	{
		List<Session> found = new ArrayList<>();
		for (Session session : sessions.values())
		{
			if (session.user == user)
			{
				found.add(session);
			}
		}
		return found;
	}

	public void pushToUser(Directory.User user, AbstractAsnOperation<?, ?, ?> event)
	{
		sessionsOf(user).forEach(session -> session.push(event));
	}

	/** Runs the task after the delay, under the lock that the operation handlers run under. */
	public void later(Runnable task, long delayMillis)
	{
		timer.schedule(() ->
		{
			synchronized (this)
			{
				task.run();
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	public static AsnSystemTime time(Instant instant)
	{
		AsnSystemTime time = new AsnSystemTime();
		time.setValue(TIME.format(instant));
		return time;
	}

	public static AsnOptionalParam param(String key, Object value)
	{
		AsnOptionalParam param = new AsnOptionalParam();
		param.setKey(key);
		if (value instanceof Integer)
		{
			param.getValue().setIntegerdata((Integer) value);
		}
		else
		{
			param.getValue().setStringdata((String) value);
		}
		return param;
	}

	private void makeCertificate() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		Instant now = Instant.now();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
				Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
		certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
		char[] password = "ucserver".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] {certificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
	}

	private void accept(ServerSocket listener)
	{
		while (true)
		{
			try
			{
				Socket socket = listener.accept();
				pool.execute(() -> route(socket));
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/** By the request head to the WebSocket endpoint or to the HTTP routes. */
	private void route(Socket socket)
	{
		try
		{
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int last = 0;
			for (int b = in.read(); b >= 0; b = in.read())
			{
				head.write(b);
				last = last << 8 | b;
				if (last == 0x0D0A0D0A)
				{
					break;
				}
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			int backend = http.getAddress().getPort();
			if (UPGRADE.matcher(text).find())
			{
				Matcher session = SESSION_HEADER.matcher(text);
				if (!text.startsWith("GET /ws/client/websocket") || !session.find() || !sessions.containsKey(session.group(1)))
				{
					socket.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					socket.close();
					return;
				}
				backend = events.getPort();
			}
			Socket target = new Socket(loopback, backend);
			target.getOutputStream().write(head.toByteArray());
			pool.execute(() -> copy(target, socket));
			copy(socket, target);
		}
		catch (IOException | RuntimeException e)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
				// already closed
			}
		}
	}

	private static void copy(Socket from, Socket to)
	{
		try (from; to)
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch (IOException e)
		{
			// one side went away: both are closed
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		try
		{
			switch (path)
			{
				case "/controller/client/ucws" -> controller(exchange);
				case "/ws/client/createsession" -> createSession(exchange, body);
				case "/ws/client/destroysession" -> destroySession(exchange);
				default ->
				{
					if (path.startsWith("/ws/client/"))
					{
						operation(exchange, path.substring("/ws/client/".length()), body);
					}
					else
					{
						reply(exchange, 404, error("AsnRequestError", 0, "no such route: " + path));
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			reply(exchange, 500, error("AsnRequestError", 0, e.toString()));
		}
	}

	private void reply(HttpExchange exchange, int status, Object body) throws IOException
	{
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	static JsonObject error(String type, int detail, String text)
	{
		JsonObject error = new JsonObject();
		error.addProperty("_type", type);
		error.addProperty("iErrorDetail", detail);
		error.addProperty("u8sErrorString", text);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return body;
	}

	private void controller(HttpExchange exchange) throws IOException
	{
		if (directory.ucsid.equals(exchange.getRequestHeaders().getFirst("X-UCSID")))
		{
			JsonObject redirect = new JsonObject();
			redirect.addProperty("redirect", "https://127.0.0.1:" + getSecurePort());
			reply(exchange, 200, redirect);
		}
		else
		{
			reply(exchange, 404, error("AsnRequestError", 0, "unknown UCConnect id"));
		}
	}

	private void createSession(HttpExchange exchange, String body) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Directory.User user = null;
		String password = null;
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
		{
			String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			user = directory.user(pair[0]);
			password = pair.length > 1 ? pair[1] : "";
		}
		if (user == null || !user.password.equals(password))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ucserver\"");
			AsnLogonErrorEnum reason = user == null ? AsnLogonErrorEnum.ENETLOGININVALUSERNAME : AsnLogonErrorEnum.ENETLOGININVALIDPASS;
			reply(exchange, 401, error("AsnLogonError", reason.getValue(), authorization == null ? "authentication required" : "invalid user name or password"));
			return;
		}
		AsnLogonArgument logon = gson.fromJson(gson.fromJson(body, JsonObject.class).get("logon"), AsnLogonArgument.class);
		AsnOptionalParamChoice device = AsnOptionalParamUtil.getParamValue("ClientDeviceId", Asn.<AsnOptionalParameters>get(logon, "optionalParams"));
		Session session = new Session(UUID.randomUUID().toString(), user, device == null ? null : device.getStringdata());
		AsnContact own = new AsnContact();
		synchronized (this)
		{
			List<Session> former = sessionsOf(user);
			if (former.isEmpty() && sessions.values().stream().map(other -> other.user).distinct().count() >= directory.licenceSeats)
			{
				reply(exchange, 503, error("AsnLogonError", AsnLogonErrorEnum.ENETLOGINNOMOREUSERS.getValue(),
						"no more users: the licence's " + directory.licenceSeats + " seats are taken"));
				return;
			}
			sessions.put(session.id, session);
			for (Session other : former)
			{
				if (session.deviceId != null && session.deviceId.equals(other.deviceId))
				{
					end(other);
				}
			}
			Asn.with(own, "u8sContactId", user.sip(), "asnRemoteContact", user.contact, "iStaticRights", user.staticRights);
			for (Domain domain : domains)
			{
				domain.sessionOpened(session, own);
			}
		}
		AsnOptionalParameters params = new AsnOptionalParameters();
		params.add(param("serverVersion", directory.serverVersion));
		params.add(param("ucsid", directory.ucsid));
		AsnNegotiateServerConnectionResult negotiated = Asn.with(new AsnNegotiateServerConnectionResult(), "stServerTime", time(Instant.now()), "optionalParams", params);
		JsonObject answer = new JsonObject();
		answer.add("negotiateResult", gson.toJsonTree(negotiated));
		answer.add("ownContact", gson.toJsonTree(own));
		answer.add("listConfigSTUNandTURN", gson.toJsonTree(directory.stunAndTurn));
		exchange.getResponseHeaders().set("X-UCSESSIONID", session.id);
		reply(exchange, 200, answer);
	}

	private void destroySession(HttpExchange exchange) throws IOException
	{
		Session session = session(exchange);
		if (session == null)
		{
			reply(exchange, 404, error("AsnRequestError", 0, "no such session"));
			return;
		}
		synchronized (this)
		{
			end(session);
		}
		reply(exchange, 200, new JsonObject());
	}

	/** The session named by the request's X-UCSESSIONID, or null. */
	private Session session(HttpExchange exchange)
	{
		return sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-UCSESSIONID")));
	}

	private void end(Session session)
	{
		if (sessions.remove(session.id) != null)
		{
			session.close();
			for (Domain domain : domains)
			{
				domain.sessionClosed(session);
			}
		}
	}

	private synchronized void expireSessions()
	{
		for (Session session : List.copyOf(sessions.values()))
		{
			if (session.idleLongerThan(SESSION_TIMEOUT_MS))
			{
				end(session);
			}
		}
	}

	private void operation(HttpExchange exchange, String name, String body) throws IOException
	{
		Session session = session(exchange);
		if (session == null || !operations.has(name))
		{
			reply(exchange, session == null ? 401 : 404, error("AsnRequestError", 0, session == null ? "no such session" : "operation not supported: " + name));
			return;
		}
		Object result;
		try
		{
			synchronized (this)
			{
				result = operations.call(gson, name, session, body);
			}
		}
		catch (Operations.Failure e)
		{
			reply(exchange, 400, error("AsnRequestError", e.detail, e.getMessage()));
			return;
		}
		reply(exchange, 200, result == null ? new JsonObject() : result);
	}

	private void answerDiscovery()
	{
		byte[] buffer = new byte[4096];
		while (!discovery.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				discovery.receive(packet);
				Matcher request = FIND_SERVER.matcher(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				if (request.find() && directory.user(request.group(1)) != null)
				{
					byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><etapiserver><serverversion>" + directory.serverVersion
							+ "</serverversion><clientdnsname>127.0.0.1</clientdnsname><ucsurl>https://127.0.0.1:" + getSecurePort()
							+ "</ucsurl></etapiserver>").getBytes(StandardCharsets.UTF_8);
					discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			}
			catch (IOException e)
			{
				// closed by stop(), or one bad datagram
			}
		}
	}

	/** The WebSocket endpoint behind the front port: binds a socket to the session of its handshake and reads its acks. */
	private class Events extends WebSocketServer
	{
		final CountDownLatch started = new CountDownLatch(1);

		Events()
		{
			super(new InetSocketAddress(loopback, 0));
			setReuseAddr(true);
			setDaemon(true);
		}

		@Override
		public void onStart()
		{
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket socket, ClientHandshake handshake)
		{
			Session session = sessions.get(String.valueOf(handshake.getFieldValue("X-UCSESSIONID")));
			if (session == null)
			{
				socket.close(CloseFrame.POLICY_VALIDATION, "no such session");
				return;
			}
			socket.setAttachment(session);
			session.attach(socket);
		}

		@Override
		public void onMessage(WebSocket socket, String message)
		{
			Session session = socket.getAttachment();
			if (session != null && message.trim().matches("\\d{1,9}"))
			{
				session.acknowledge(Integer.parseInt(message.trim()));
			}
		}

		@Override
		public void onClose(WebSocket socket, int code, String reason, boolean remote)
		{
			Session session = socket.getAttachment();
			if (session != null)
			{
				session.detach(socket);
			}
		}

		@Override
		public void onError(WebSocket socket, Exception e)
		{
			// the socket closes itself; its session waits for a new one
		}
	}
}
