package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A stand-in for the game server, which cannot be had here. It keeps everything in memory, starts
 * empty and answers only from what earlier requests stored. The app reaches it through the JVM's
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT); requests are told apart by the
 * last segment of the path, whatever the host.
 *
 * Form fields of the requests only UploadMap sends:
 * <pre>
 * uploadMapFile.action     nickName, type (0 shared, 1 question), ps (optional note),
 *                          data (Base64 of the map bytes)
 * queryNickName.action     nickName
 * registerNickName.action  nickName, password
 * loginNickName.action     nickName, password
 * modifyPassword.action    nickName, oldPassword, newPassword
 * markIResolved.action     nickName, mapId
 * uploadAnswer.action      nickName, mapId, data (Base64 of the step bytes)
 * reply.action             content, email (optional)
 * </pre>
 */
public class GameServer {

	static class Row {
		int id;
		long time;
	}

	static class User extends Row {
		String nick, password;
	}

	static class MapRow extends Row {
		int type, flowers, eggs;
		byte[] data;
		User uploader;
		String ps;
	}

	static class Resolve extends Row {
		MapRow map;
		User user;
	}

	static class Answer extends Row {
		MapRow map;
		User user;
		byte[] steps;
	}

	static class Comment extends Row {
		MapRow map;
		User user;
		String text;
	}

	static class Message extends Row {
		User from, to;
		String text;
		boolean read;
	}

	static class Box extends Row {
		User other;
		int total, unread;
		String text;
	}

	static class Notice {
		User to;
		long time;
		int type, id;
	}

	private final List<User> users = new ArrayList<>();
	private final List<MapRow> maps = new ArrayList<>();
	private final List<Resolve> resolves = new ArrayList<>();
	private final List<Answer> answers = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	private final List<String[]> feedback = new ArrayList<>();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private HttpServer http;

	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		GameServer server = start(Integer.parseInt(args[0]));
		System.out.println("GameServer on 127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status = 200;
		Object reply;
		try {
			synchronized (this) {
				reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
			}
			if (reply == null) {
				status = 404;
			}
		} catch (RuntimeException e) {
			// a missing or malformed field
			status = 400;
			reply = null;
		}
		byte[] body;
		if (reply instanceof byte[]) {
			body = (byte[]) reply;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			body = reply == null ? new byte[0] : ((String) reply).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Returns the reply: an XML String, raw bytes, or null for 404. */
	private Object answer(String name, Map<String, String> f) {
		int size = f.containsKey("pageSize") ? Integer.parseInt(f.get("pageSize")) : 10;
		switch (name) {
		case "listMapFile.action":
			return mapList(0, f.get("nickName"), null, time(f.get("beginTime")), size, f.get("myNickName"));
		case "needAnswerMap.action":
			return mapList(1, f.get("nickName"), null, time(f.get("beginTime")), size, f.get("myNickName"));
		case "myResolvedMap.action": {
			String nick = req(f, "nickName");
			return mapList(0, null, nick, time(f.get("seperateTime")), size, nick);
		}
		case "listAnswer.action": {
			MapRow map = map(req(f, "mapId"));
			List<Answer> rows = new ArrayList<>();
			for (Answer a : answers) {
				if (a.map == map) {
					rows.add(a);
				}
			}
			return page(rows, time(f.get("seperateTime")), size, a -> "<id>" + a.id + "</id>" + el("upor", a.user.nick)
					+ "<upd>" + date(a.time) + "</upd><step>" + a.steps.length + "</step><upid>" + a.user.id + "</upid>");
		}
		case "listResolvedUser.action": {
			MapRow map = map(req(f, "mapId"));
			List<Resolve> rows = new ArrayList<>();
			for (Resolve r : resolves) {
				if (r.map == map) {
					rows.add(r);
				}
			}
			return page(rows, time(f.get("seperateTime")), size,
					r -> "<id>" + r.user.id + "</id><t>" + date(r.time) + "</t>" + el("ni", r.user.nick));
		}
		case "commentsEarly.action":
		case "commentsNewest.action": {
			MapRow map = map(req(f, "mapId"));
			List<Comment> rows = new ArrayList<>();
			for (Comment c : comments) {
				if (c.map == map) {
					rows.add(c);
				}
			}
			Function<Comment, String> item = c -> "<id>" + c.id + "</id>" + el("ni", c.user.nick) + "<t>" + date(c.time)
					+ "</t>" + el("c", c.text);
			Long cursor = time(f.get("beginTime"));
			return name.equals("commentsNewest.action") && cursor != null ? newer(rows, cursor, item)
					: page(rows, cursor, size, item);
		}
		case "listMsgBox.action":
			return msgBoxes(user(req(f, "nickName")), size);
		case "listEarlyMsg.action":
		case "listNewMsg.action": {
			final User me = user(req(f, "nickName"));
			User other = userById(req(f, "senderId"));
			List<Message> rows = new ArrayList<>();
			for (Message m : messages) {
				if (me != null && (m.from == me && m.to == other || m.from == other && m.to == me)) {
					rows.add(m);
				}
			}
			Function<Message, String> item = m -> {
				if (m.to == me) {
					m.read = true; // returned to its receiver
				}
				return "<id>" + m.id + "</id>" + el("ni", m.from.nick) + "<t>" + date(m.time) + "</t>" + el("c", m.text);
			};
			Long cursor = time(f.get("beginTime"));
			return name.equals("listNewMsg.action") && cursor != null ? newer(rows, cursor, item)
					: page(rows, cursor, size, item);
		}
		case "addMsg.action": {
			User from = user(req(f, "nickName"));
			User to = userById(req(f, "receiverId"));
			String text = f.get("content");
			if (from == null || to == null || text == null || text.isEmpty()) {
				return status(0);
			}
			Message m = add(messages, new Message());
			m.from = from;
			m.to = to;
			m.text = text;
			notice(to, from, 10, from.id);
			return status(1);
		}
		case "addComment.action": {
			MapRow map = map(req(f, "mapId"));
			User user = user(req(f, "nickName"));
			String text = f.get("comment");
			if (map == null || user == null || text == null || text.isEmpty()) {
				return status(0);
			}
			Comment c = add(comments, new Comment());
			c.map = map;
			c.user = user;
			c.text = text;
			notice(map.uploader, user, map.type == 0 ? 5 : 9, map.id);
			return status(1);
		}
		case "markFlower.action":
		case "markEgg.action": {
			MapRow map = map(req(f, "mapId"));
			if (map == null) {
				return status(0);
			}
			boolean flower = name.equals("markFlower.action");
			int count = flower ? ++map.flowers : ++map.eggs;
			notice(map.uploader, null, (flower ? 3 : 4) + (map.type == 0 ? 0 : 4), map.id);
			return status(count);
		}
		case "getNetMapDetail.action": {
			MapRow m = map(req(f, "mapId"));
			if (m == null) {
				return "<r></r>";
			}
			String viewer = f.get("myNickName");
			int replies = 0;
			for (Comment c : comments) {
				if (c.map == m) {
					replies++;
				}
			}
			return "<r><v><id>" + m.id + "</id>" + el("upor", m.uploader.nick) + "<uporid>" + m.uploader.id
					+ "</uporid><upd>" + date(m.time) + "</upd><rc>" + solvers(m) + "</rc><mr>"
					+ (viewer != null && solved(m, viewer) ? 1 : 0) + "</mr>" + el("ps", m.ps) + "<fl>" + m.flowers
					+ "</fl><egg>" + m.eggs + "</egg><rpl>" + replies + "</rpl></v></r>";
		}
		case "queryUserInfo.action": {
			User u = user(f.get("nickName"));
			if (u == null) {
				return "<r></r>";
			}
			int[] mine = new int[2];
			for (MapRow m : maps) {
				if (m.uploader == u) {
					mine[m.type]++;
				}
			}
			int solved = 0, answered = 0;
			for (Resolve r : resolves) {
				if (r.user == u) {
					solved++;
				}
			}
			for (Answer a : answers) {
				if (a.user == u) {
					answered++;
				}
			}
			return "<r><rt>" + date(u.time) + "</rt><mu>" + mine[0] + "</mu><mr>" + solved + "</mr><mnu>" + mine[1]
					+ "</mnu><mnr>" + answered + "</mnr></r>";
		}
		case "listNotice.action": {
			// Notices keep millisecond times, the cursor whole seconds: a notice stored later in
			// the second of NOW is after NOW and comes with the next poll.
			long now = System.currentTimeMillis() / 1000 * 1000;
			Long begin = time(f.get("beginTime"));
			String nick = f.get("nickName");
			StringBuilder sb = new StringBuilder("<r><t>" + date(now) + "</t>");
			for (Notice n : notices) {
				if (n.to.nick.equals(nick) && (begin == null || n.time > begin) && n.time <= now) {
					sb.append("<v><id>").append(n.id).append("</id><ty>").append(n.type).append("</ty></v>");
				}
			}
			return sb.append("</r>").toString();
		}
		case "downloadMapFile.action": {
			MapRow m = map(req(f, "mapId"));
			return m == null ? null : m.data;
		}
		case "downloadAnswer.action": {
			int id = Integer.parseInt(req(f, "answerId"));
			return id >= 1 && id <= answers.size() ? answers.get(id - 1).steps : null;
		}
		case "uploadMapFile.action": {
			User user = user(req(f, "nickName"));
			int type = Integer.parseInt(req(f, "type"));
			byte[] data = Base64.getMimeDecoder().decode(req(f, "data"));
			if (user == null || type < 0 || type > 1 || data.length == 0) {
				return status(3);
			}
			for (MapRow m : maps) {
				if (Arrays.equals(m.data, data)) {
					return status(2);
				}
			}
			MapRow m = add(maps, new MapRow());
			m.type = type;
			m.data = data;
			m.uploader = user;
			m.ps = f.get("ps");
			for (User u : users) {
				notice(u, user, type, m.id);
			}
			return "<r><v>1</v><i>" + m.id + "</i></r>";
		}
		case "queryNickName.action":
			return status(user(req(f, "nickName")) != null ? 1 : 0);
		case "registerNickName.action": {
			String nick = f.get("nickName");
			String password = f.get("password");
			if (nick == null || nick.isEmpty() || password == null || password.isEmpty()) {
				return status(0);
			}
			if (user(nick) != null) {
				return status(2);
			}
			User u = add(users, new User());
			u.nick = nick;
			u.password = password;
			return status(1);
		}
		case "loginNickName.action": {
			User u = user(req(f, "nickName"));
			return status(u != null && u.password.equals(f.get("password")) ? 1 : 0);
		}
		case "modifyPassword.action": {
			User u = user(req(f, "nickName"));
			String password = f.get("newPassword");
			if (u == null || !u.password.equals(f.get("oldPassword")) || password == null || password.isEmpty()) {
				return status(0);
			}
			u.password = password;
			return status(1);
		}
		case "markIResolved.action": {
			User user = user(req(f, "nickName"));
			MapRow map = map(req(f, "mapId"));
			if (user == null || map == null || map.type != 0) {
				return status(0);
			}
			if (!solved(map, user.nick)) {
				Resolve r = add(resolves, new Resolve());
				r.map = map;
				r.user = user;
				notice(map.uploader, user, 2, map.id);
			}
			return status(1);
		}
		case "uploadAnswer.action": {
			User user = user(req(f, "nickName"));
			MapRow map = map(req(f, "mapId"));
			byte[] steps = Base64.getMimeDecoder().decode(req(f, "data"));
			if (user == null || map == null || map.type != 1) {
				return status(0);
			}
			Answer a = add(answers, new Answer());
			a.map = map;
			a.user = user;
			a.steps = steps;
			notice(map.uploader, user, 6, map.id);
			return status(1);
		}
		case "reply.action":
			feedback.add(new String[] { req(f, "content"), f.get("email") });
			return status(1);
		default:
			return null;
		}
	}

	private String mapList(int type, String uploader, String solvedBy, Long cursor, int size, String viewer) {
		List<MapRow> rows = new ArrayList<>();
		for (MapRow m : maps) {
			if (m.type == type && (uploader == null || m.uploader.nick.equals(uploader))
					&& (solvedBy == null || solved(m, solvedBy))) {
				rows.add(m);
			}
		}
		return page(rows, cursor, size, m -> "<id>" + m.id + "</id>" + el("upor", m.uploader.nick) + "<upd>"
				+ date(m.time) + "</upd><rc>" + solvers(m) + "</rc><mr>" + (viewer != null && solved(m, viewer) ? 1 : 0)
				+ "</mr>");
	}

	private String msgBoxes(User me, int size) {
		Map<User, Box> boxes = new LinkedHashMap<>();
		for (Message m : messages) {
			if (me == null || m.from != me && m.to != me) {
				continue;
			}
			User other = m.from == me ? m.to : m.from;
			Box b = boxes.computeIfAbsent(other, o -> new Box());
			b.other = other;
			b.time = m.time;
			b.text = m.text;
			b.total++;
			if (m.to == me && !m.read) {
				b.unread++;
			}
		}
		List<Box> rows = new ArrayList<>(boxes.values());
		rows.sort(Comparator.comparingLong(b -> b.time));
		return page(rows, null, size, b -> "<id>" + b.other.id + "</id>" + el("ni", b.other.nick) + "<t>" + date(b.time)
				+ "</t><tc>" + b.total + "</tc><uc>" + b.unread + "</uc>" + el("su", b.text));
	}

	/** Rows (oldest first) strictly older than cursor, newest first, at most size, then h. */
	private <T extends Row> String page(List<T> rows, Long cursor, int size, Function<T, String> item) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		boolean more = false;
		for (int i = rows.size() - 1; i >= 0; i--) {
			T row = rows.get(i);
			if (cursor != null && row.time >= cursor) {
				continue;
			}
			if (n == size) {
				more = true;
				break;
			}
			sb.append("<v>").append(item.apply(row)).append("</v>");
			n++;
		}
		return "<r><h>" + (more ? 1 : 0) + "</h>" + sb + "</r>";
	}

	/** Every row (oldest first) strictly newer than cursor, oldest first. */
	private <T extends Row> String newer(List<T> rows, long cursor, Function<T, String> item) {
		StringBuilder sb = new StringBuilder("<r><h>0</h>");
		for (T row : rows) {
			if (row.time > cursor) {
				sb.append("<v>").append(item.apply(row)).append("</v>");
			}
		}
		return sb.append("</r>").toString();
	}

	/** Stores a row with the next id and a whole-second time later than the list's last row. */
	private <T extends Row> T add(List<T> list, T row) {
		long now = System.currentTimeMillis() / 1000 * 1000;
		row.time = list.isEmpty() ? now : Math.max(now, list.get(list.size() - 1).time + 1000);
		row.id = list.size() + 1;
		list.add(row);
		return row;
	}

	private void notice(User to, User from, int type, int id) {
		if (to != from) {
			Notice n = new Notice();
			n.to = to;
			n.type = type;
			n.id = id;
			n.time = System.currentTimeMillis();
			notices.add(n);
		}
	}

	/** Solvers of a shared map, answers of a question map (each list holds one type only). */
	private int solvers(MapRow m) {
		int n = 0;
		for (Resolve r : resolves) {
			if (r.map == m) {
				n++;
			}
		}
		for (Answer a : answers) {
			if (a.map == m) {
				n++;
			}
		}
		return n;
	}

	private boolean solved(MapRow m, String nick) {
		for (Resolve r : resolves) {
			if (r.map == m && r.user.nick.equals(nick)) {
				return true;
			}
		}
		for (Answer a : answers) {
			if (a.map == m && a.user.nick.equals(nick)) {
				return true;
			}
		}
		return false;
	}

	private User user(String nick) {
		for (User u : users) {
			if (u.nick.equals(nick)) {
				return u;
			}
		}
		return null;
	}

	private User userById(String id) {
		int i = Integer.parseInt(id);
		return i >= 1 && i <= users.size() ? users.get(i - 1) : null;
	}

	private MapRow map(String id) {
		int i = Integer.parseInt(id);
		return i >= 1 && i <= maps.size() ? maps.get(i - 1) : null;
	}

	private static String req(Map<String, String> f, String key) {
		String v = f.get(key);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException(key);
		}
		return v;
	}

	private Long time(String s) {
		try {
			return s == null ? null : sdf.parse(s).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	private String date(long time) {
		return sdf.format(new Date(time));
	}

	private static String status(int code) {
		return "<r><v>" + code + "</v></r>";
	}

	/** An element with escaped text, or nothing when the text is empty. */
	private static String el(String name, String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return f;
	}
}
