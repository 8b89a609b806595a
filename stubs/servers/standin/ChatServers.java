/*
 * Runs a loopback HTTP server, routed by path suffix, and an embedded MQTT broker. Publishes on
 * tchat/up/ and console lines both run on one single-thread executor, so chat state changes one
 * step at a time. Chats are keyed by uid plus setting. Each keeps its history as a flat array,
 * four values per message (time, sender uid, sender JSON, XML). roomConnect replays that history
 * gzipped and Base64-encoded, as a count followed by those values. Replies are published on
 * tchat/down/ plus the connection name, and go only while a connection is set.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the chat servers the SDK talks to, which can't be had here: one program on
 * loopback ports. HTTP (one port): the flashserver (server list, pointing at this program), T2D
 * (the agent of a setting), goods info and statistics. MQTT (the next port): a Moquette broker
 * and the TChat service on it, which logs visitors in, keeps each chat's messages for its
 * history, and carries the agent's side, typed at the console (help lists the commands).
 * Settings served, their agents and the goods come from chatdata.properties beside this file.
 */
public class ChatServers {
	/** Every line this program printed, in order. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public int httpPort;
	public int mqttPort;

	private final Properties _data = new Properties();
	private final ExecutorService _tchat = Executors.newSingleThreadExecutor();
	private final Map<String, Chat> _chats = new LinkedHashMap<String, Chat>();
	private HttpServer _http;
	private Server _broker;
	private Chat _current;
	private String _agentState = "online";
	private int _queue = 0;
	private int _count = 0;

	/** One visitor's chat with one setting. */
	private static class Chat {
		String uid, setting, agentuid, agentname, conn, sessionid, clientid;
		final JSONArray history = new JSONArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8860;
		ChatServers servers = new ChatServers();
		servers.start(port, port + 1);
		servers.print("agent console: type help for the commands");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine())
			servers.command(line);
		servers.stop();
	}

	/** Starts both servers; a port of 0 takes a free one. */
	public void start(int httpport, int mqttport) throws Exception {
		try (Reader in = new InputStreamReader(new FileInputStream("stubs/servers/chatdata.properties"), StandardCharsets.UTF_8)) {
			_data.load(in);
		}
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpport), 0);
		_http.createContext("/", this::http);
		_http.start();
		httpPort = _http.getAddress().getPort();
		if (mqttport == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				mqttport = socket.getLocalPort();
			}
		}
		mqttPort = mqttport;
		Properties config = new Properties();
		config.setProperty("host", "127.0.0.1");
		config.setProperty("port", String.valueOf(mqttPort));
		config.setProperty("websocket_port", "disabled");
		config.setProperty("persistence_enabled", "false");
		config.setProperty("allow_anonymous", "true");
		config.setProperty("netty.epoll", "false");
		config.setProperty("telemetry_enabled", "false");
		config.setProperty("data_path", "target/moquette");
		new File("target/moquette").mkdirs();
		_broker = new Server();
		_broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
			public String getID() {
				return "tchat";
			}

			public void onPublish(InterceptPublishMessage msg) {
				String topic = msg.getTopicName();
				String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
				if (topic.startsWith("tchat/up/"))
					_tchat.execute(() -> tchat(topic.substring(9), payload));
			}

			public void onSessionLoopError(Throwable error) {
				print("broker error " + error);
			}
		}));
		print("flashserver, T2D, goods info, statistics: http://127.0.0.1:" + httpPort + "/   MQTT: tcp://127.0.0.1:" + mqttPort);
	}

	public void stop() {
		_http.stop(0);
		_broker.stopServer();
		_tchat.shutdownNow();
	}

	/** One console line, run in turn with the TChat service's work. */
	public void command(String line) {
		_tchat.execute(() -> console(line.trim()));
	}

	/** The visitor of the selected chat (the last logged in, or as "use" chose), or null. */
	public synchronized String currentVisitor() {
		return _current == null ? null : _current.uid;
	}

	private synchronized void print(String line) {
		log.add(line);
		System.out.println("[stand-in] " + line);
	}

	// ---- HTTP ----

	private void http(HttpExchange exchange) {
		try {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String path = exchange.getRequestURI().getPath();
			int code = 200;
			String body;
			if (path.endsWith("/func/getflashserver.php")) {
				body = serverList(query.get("siteid"));
			} else if (path.endsWith("/t2d/chat.php")) {
				body = agent(query.get("settingid"));
			} else if (path.endsWith("/goodsinfo/api.php")) {
				body = _data.getProperty("goods." + query.get("itemid"));
				print("goods info " + query.get("itemid") + (body == null ? ": no such item" : ""));
				if (body == null) {
					code = 404;
					body = "{\"error\":\"no such item\"}";
				}
			} else if (path.endsWith("/trail/statistic.php")) {
				print("statistics code=" + query.get("code") + " uid=" + query.get("uid") + " log=" + query.get("log"));
				body = "ok";
			} else {
				code = 404;
				body = "not found";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/** A site with settings in the data file gets the list; any other a short answer without t2dstatus. */
	private String serverList(String siteid) {
		String http = "http://127.0.0.1:" + httpPort;
		boolean served = false;
		for (String key : _data.stringPropertyNames())
			served |= key.startsWith("setting." + siteid + "_");
		print("server list for " + siteid + (served ? "" : ": unknown site"));
		if (!served)
			return "<flashserver><result>0</result></flashserver>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<flashserver>\n<result>1</result>\n"
				+ "<t2dstatus>" + http + "/t2d/chat.php</t2dstatus>\n"
				+ "<tchatmqttserver>tcp://127.0.0.1:" + mqttPort + "</tchatmqttserver>\n"
				+ "<manageserver>" + http + "</manageserver>\n"
				+ "<trailserver>" + http + "/trail</trailserver>\n</flashserver>\n";
	}

	/** T2D: the setting's agent in the state the console set, or "error" for a setting not served. */
	private synchronized String agent(String settingid) {
		String name = _data.getProperty("setting." + settingid);
		print("T2D request for " + settingid + ": " + (name == null ? "error" : _agentState));
		if (name == null)
			return "error";
		return agentJson(agentUid(settingid, null), name).toString();
	}

	private static String agentUid(String setting, String kfid) {
		if (kfid != null && kfid.contains("_ISME9754_T2D_"))
			return kfid;
		return setting.substring(0, Math.max(setting.lastIndexOf('_'), 0)) + "_ISME9754_T2D_agent";
	}

	private JSONObject agentJson(String uid, String name) {
		JSONObject agent = new JSONObject();
		try {
			agent.put("userid", uid);
			agent.put("externalname", name);
			agent.put("nickname", name);
			agent.put("status", _agentState.equals("offline") ? 0 : _agentState.equals("busy") ? 3 : 1);
			agent.put("num", _queue);
			agent.put("usertype", _agentState.equals("robot") ? 1 : 0);
			agent.put("hasConnTchat", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return agent;
	}

	// ---- TChat service ----

	private void tchat(String conn, String payload) {
		try {
			JSONObject command = new JSONObject(payload);
			String method = command.getString("method");
			JSONArray params = command.getJSONArray("params");
			if (method.equals("roomConnect")) {
				roomConnect(conn, params);
				return;
			}
			Chat chat = null;
			synchronized (this) {
				for (Chat each : _chats.values())
					if (conn.equals(each.conn))
						chat = each;
			}
			if (chat == null) {
				print(method + " on an unknown connection " + conn);
			} else if (method.equals("remoteSendMessage")) {
				JSONObject visitor = new JSONObject().put("userid", chat.uid).put("username", chat.uid);
				keep(chat, chat.uid, visitor, params.getString(3));
				print("remoteSendMessage " + chat.setting + " " + params.getString(3));
			} else if (method.equals("remoteEndConnection")) {
				chat.conn = null;
				print("remoteEndConnection " + chat.setting + " " + chat.uid);
			} else {
				print(method + " " + chat.setting + " " + params);
			}
		} catch (Exception e) {
			print("bad command " + payload + ": " + e);
		}
	}

	/** params: uid, token, connection, agent (model 0) or target (model 1), ..., settingid (10). */
	private void roomConnect(String conn, JSONArray params) throws Exception {
		String uid = params.getString(0);
		String setting = params.optString(10).isEmpty() ? params.getString(3) : params.getString(10);
		Chat chat;
		synchronized (this) {
			chat = _chats.get(uid + " " + setting);
			if (chat == null) {
				chat = new Chat();
				chat.uid = uid;
				chat.setting = setting;
				chat.agentname = _data.getProperty("setting." + setting, "Agent");
				_chats.put(uid + " " + setting, chat);
			}
			chat.agentuid = agentUid(setting, params.getString(3));
			chat.conn = conn;
			chat.sessionid = "session" + (++_count);
			chat.clientid = "client" + _count;
			_current = chat;
		}
		print("roomConnect " + setting + " " + uid + " as " + chat.sessionid);
		long now = System.currentTimeMillis();
		send(chat, "LoginResult", new JSONArray().put(true).put(chat.clientid).put("{\"connectable\":true}")
				.put(chat.sessionid).put(uid).put(now));
		JSONObject agent = agentJson(chat.agentuid, chat.agentname);
		send(chat, "remoteNotifyUserList", new JSONArray().put(new JSONArray().put(agent).toString()));
		send(chat, "remoteNotifyUserEnter", new JSONArray().put(chat.sessionid).put(agent.toString()));
		if (chat.history.length() > 0) {
			JSONArray history = new JSONArray().put(chat.history.length() / 4);
			for (int i = 0; i < chat.history.length(); i++)
				history.put(chat.history.get(i));
			send(chat, "remoteHistroyMessage", new JSONArray().put(zip(history.toString())));
		}
	}

	private void keep(Chat chat, String fromuid, JSONObject fromuser, String msgxml) {
		synchronized (chat.history) {
			chat.history.put(System.currentTimeMillis()).put(fromuid).put(fromuser.toString()).put(msgxml);
		}
	}

	private void send(Chat chat, String method, JSONArray params) throws Exception {
		if (chat.conn == null) {
			print("no visitor connected on " + chat.setting);
			return;
		}
		String command = new JSONObject().put("method", method).put("params", params).toString();
		_broker.internalPublish(MqttMessageBuilders.publish().topicName("tchat/down/" + chat.conn).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(command, StandardCharsets.UTF_8)).build(), "tchat");
	}

	static String zip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	// ---- console: the agent's side ----

	private static final String HELP = "say TEXT | msg XML | state online|offline|robot|busy N | enter | leave | close"
			+ " | info NAME | scene JSON | evaluate | typing | chats | use N | quit";

	private void console(String line) {
		try {
			String[] words = line.split("\\s+", 2);
			String verb = words[0];
			String arg = words.length > 1 ? words[1] : "";
			if (verb.isEmpty())
				return;
			if (verb.equals("help")) {
				print(HELP);
				return;
			}
			if (verb.equals("state")) {
				synchronized (this) {
					String[] state = arg.split("\\s+");
					_agentState = state[0];
					_queue = state.length > 1 ? Integer.parseInt(state[1]) : 0;
				}
				print("agent state " + arg);
				return;
			}
			List<Chat> chats;
			Chat chat;
			synchronized (this) {
				chats = new ArrayList<Chat>(_chats.values());
				if (verb.equals("use"))
					_current = chats.get(Integer.parseInt(arg));
				chat = _current;
			}
			if (verb.equals("chats") || verb.equals("use")) {
				for (int i = 0; i < chats.size(); i++)
					print(i + (chats.get(i) == chat ? " * " : "   ") + chats.get(i).setting + " " + chats.get(i).uid
							+ (chats.get(i).conn == null ? " (not connected)" : ""));
				return;
			}
			if (chat == null) {
				print("no chat yet");
				return;
			}
			JSONObject agent = agentJson(chat.agentuid, chat.agentname);
			JSONArray params = new JSONArray();
			String method;
			switch (verb) {
			case "say":
				arg = "<msg type=\"1\" msgid=\"" + System.currentTimeMillis() + "\">" + arg.replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;") + "</msg>";
				// fall through: a text is a message like any other
			case "msg":
				keep(chat, chat.agentuid, agent, arg);
				method = "remoteSendMessage";
				params.put(System.currentTimeMillis()).put(chat.agentuid).put(agent.toString()).put(arg);
				break;
			case "enter":
				method = "remoteNotifyUserEnter";
				params.put(chat.sessionid).put(agent.toString());
				break;
			case "leave":
				method = "remoteNotifyUserLeave";
				params.put(chat.agentuid);
				break;
			case "close":
				method = "remoteNotifyUserClose";
				params.put(chat.sessionid).put(chat.agentuid);
				break;
			case "info":
				chat.agentname = arg;
				method = "remoteNotifyUserInformation";
				params.put(chat.sessionid).put(agentJson(chat.agentuid, arg).toString());
				break;
			case "scene":
				method = "remoteNotifySessionScene";
				params.put(zip(arg));
				break;
			case "evaluate":
				method = "remoteRequestEvalute";
				params.put(chat.sessionid).put(chat.agentuid);
				break;
			case "typing":
				method = "remoteNotifyUserInputing";
				params.put(chat.sessionid).put(chat.agentuid);
				break;
			default:
				print("unknown command: " + line + "\n" + HELP);
				return;
			}
			send(chat, method, params);
			print(method + " to " + chat.setting + " " + chat.uid);
		} catch (Exception e) {
			print("bad command " + line + ": " + e);
		}
	}
}
