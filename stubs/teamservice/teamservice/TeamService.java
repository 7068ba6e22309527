/*
 * Stand-in for the team web service that the app calls at api.teamservice.example, which can't be
 * had here: a small HTTPS server on this machine (127.0.0.1:443, with the self-signed certificate in
 * keystore.p12) that keeps teams with their passwords, the members signed in to each with their last
 * position, and the messages waiting for each member, and answers the app's commands in the XML
 * that WebHelper reads. Not part of the app: the tests and the start run it.
 */
package teamservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One TeamService is created by start and is shared by every request, so its teams map holds all
 * state until stop, and the synchronized answer makes requests run one at a time. The handler
 * takes the last path segment as the command and the URL-decoded query pairs as its arguments. A
 * known command always gets status 200 with XML, either a bare State code or, for SuperCommand,
 * the caller's waiting messages (then cleared) and every member's position. An unknown command
 * gets status 404 with an empty body.
 */
public class TeamService {
	private static final String KEYSTORE = "stubs/teamservice/keystore.p12";
	private static final char[] KEYSTORE_PASSWORD = "teamservice".toCharArray();
	private static HttpsServer server;

	static class Member {
		String lon = "0";
		String lat = "0";
		String acc = "0";
		String os = "0";
		String ut = now();
		final List<String> messages = new ArrayList<String>();
	}

	static class Team {
		final String password;
		final Map<String, Member> members = new LinkedHashMap<String, Member>();

		Team(String password) {
			this.password = password;
		}
	}

	private final Map<String, Team> teams = new HashMap<String, Team>();

	/** Starts the server unless it runs already. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		final TeamService service = new TeamService();
		server.createContext("/teamGPS/TeamService.asmx/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String answer = service.answer(path.substring(path.lastIndexOf('/') + 1),
						query(exchange.getRequestURI().getRawQuery()));
				byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	/** Stops the server; the teams are gone with it. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** The answer to one command, or null for a command that this service doesn't know. */
	synchronized String answer(String command, Map<String, String> query) {
		String session = query.get("SessionName");
		String password = query.get("Password");
		String usr = query.get("Usr");
		Team team = teams.get(session);
		if (command.equals("CreateTeamSession")) {
			if (team != null) {
				return state(1);
			}
			if (empty(session) || empty(password) || empty(usr)) {
				return state(2);
			}
			team = new Team(password);
			team.members.put(usr, new Member());
			teams.put(session, team);
			return state(0);
		}
		if (command.equals("SignIn")) {
			if (team == null) {
				return state(1);
			}
			if (!team.password.equals(password)) {
				return state(2);
			}
			if (!team.members.containsKey(usr)) {
				team.members.put(usr, new Member());
			}
			return state(0);
		}
		// The other commands are for members signed in to the team.
		if (team == null || !team.members.containsKey(usr)) {
			return state(1);
		}
		if (!team.password.equals(password)) {
			return state(2);
		}
		Member member = team.members.get(usr);
		if (command.equals("SignOut")) {
			team.members.remove(usr);
			return state(0);
		}
		if (command.equals("SendMsg")) {
			String to = query.containsKey("To") ? query.get("To") : "";
			String text = usr + " (to " + (to.isEmpty() ? "all" : to) + "): " + query.get("Msg");
			if (to.isEmpty()) {
				for (Map.Entry<String, Member> other : team.members.entrySet()) {
					if (!other.getKey().equals(usr)) {
						other.getValue().messages.add(text);
					}
				}
			} else if (team.members.containsKey(to)) {
				team.members.get(to).messages.add(text);
			} else {
				return state(4);
			}
			return state(0);
		}
		if (command.equals("SuperCommand")) {
			member.lon = String.valueOf(Double.parseDouble(query.get("Lon")));
			member.lat = String.valueOf(Double.parseDouble(query.get("Lat")));
			member.acc = String.valueOf(Math.round(Double.parseDouble(query.get("Acc"))));
			member.os = String.valueOf(Integer.parseInt(query.get("OS")));
			member.ut = now();
			StringBuilder xml = new StringBuilder("<TeamInfo><State Code=\"0\"/><Message>");
			xml.append(escape(String.join("\n", member.messages))).append("</Message>");
			member.messages.clear();
			for (Map.Entry<String, Member> each : team.members.entrySet()) {
				Member m = each.getValue();
				xml.append("<Entry><Usr>").append(escape(each.getKey())).append("</Usr><Lon>").append(m.lon)
						.append("</Lon><Lat>").append(m.lat).append("</Lat><Acc>").append(m.acc)
						.append("</Acc><OS>").append(m.os).append("</OS><Ut>").append(m.ut).append("</Ut></Entry>");
			}
			return xml.append("</TeamInfo>").toString();
		}
		return null;
	}

	private static String state(int code) {
		return "<TeamInfo><State Code=\"" + code + "\"/></TeamInfo>";
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String now() {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(new Date());
	}
}
