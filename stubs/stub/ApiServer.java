// Stand-in: a small working replacement of the app's JSON API server, which can't be had here.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dli.core.app.api.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement of the app's JSON API server, which can't be had here: it listens on 127.0.0.1 on
 * the port it is given (0 picks a free one) and answers DrupalApi's calls as the real one would.
 * Its state starts from seed.json beside it and changes with every call. Requests are read as
 * DrupalApi sends them (form fields client, lang, param, token or pack, pageSize and pageNo,
 * access_token; Cipher for modes 1 and 2, the client's pass checked, 403 otherwise); a mode 2
 * call gets its result encrypted. An unknown action answers 404, a broken request 500. Books are
 * served at /books/NAME.
 */
public class ApiServer {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final String NOT_LOGGED_IN = "Please log in first.";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JSONObject state;
	private final HashMap<String, Integer> sessions = new HashMap<String, Integer>();
	private int lastId = 100;

	private static class Refused extends Exception {
		final int status;

		Refused(int status) {
			this.status = status;
		}
	}

	public ApiServer(int port) throws IOException, JSONException {
		state = new JSONObject(new String(readAll(ApiServer.class.getResourceAsStream("seed.json")), UTF8));
		JSONArray cards = state.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			JSONArray assignments = new JSONArray();
			for (int j = 0; j < card.getJSONArray("assign").length(); j++) {
				assignments.put(new JSONObject().put("uid", card.getJSONArray("assign").getInt(j))
						.put("reply_state", card.optInt("reply_state")).put("signed", card.optInt("signed")).put("modify", 1));
			}
			card.put("assignments", assignments);
		}
		state.put("files", new JSONObject()).put("push_regs", new JSONObject()).put("shares", new JSONArray())
				.put("answers", new JSONArray());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", exchange -> answer(exchange));
		server.createContext("/books/", exchange -> book(exchange));
		server.setExecutor(executor);
		server.start();
	}

	public String getHost() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The live state: seed.json with what the calls have changed. */
	public JSONObject getState() {
		return state;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void book(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/books/".length());
		String text = state.optJSONObject("books").optString(name, null);
		send(exchange, text == null ? 404 : 200, text == null ? "not found" : text);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String action = exchange.getRequestURI().getPath().substring("/api/".length());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] raw = readAll(exchange.getRequestBody());
			Map<String, Object> form = (type != null && type.startsWith("multipart/")) ? multipart(raw, type) : urlEncoded(raw);
			JSONObject client = find(state.getJSONArray("clients"), "name", form.get("client"));
			if (client == null)
				throw new Refused(403);
			Object param = null;
			boolean encrypt = form.containsKey("pack");
			if (encrypt) {
				JSONObject pack = checkPass(client, (String) form.get("pack"));
				param = pack.opt("param");
			} else {
				if (form.containsKey("token"))
					checkPass(client, (String) form.get("token"));
				if (form.containsKey("param"))
					param = new JSONObject((String) form.get("param"));
			}
			String token = (String) form.get("access_token");
			JSONObject result;
			synchronized (this) {
				result = call(action, (param instanceof JSONObject) ? (JSONObject) param : new JSONObject(),
						sessions.get(token), token, form);
			}
			if (encrypt && result.has("result"))
				result.put("encrypt", 1).put("result", Cipher.encrypt(result.get("result").toString(), client.getString("key")));
			body = result.toString();
		} catch (Refused e) {
			status = e.status;
			body = "refused";
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e);
		}
		send(exchange, status, body);
	}

	private static JSONObject checkPass(JSONObject client, String text) throws Refused {
		try {
			JSONObject token = (JSONObject) Cipher.decrypt(text, client.getString("key"));
			if (client.getString("pass").equals(token.optString("pass")))
				return token;
		} catch (JSONException | ClassCastException e) {
			// not this client's encryption
		}
		throw new Refused(403);
	}

	private JSONObject call(String action, JSONObject p, Integer uid, String token, Map<String, Object> form)
			throws JSONException, Refused {
		JSONArray users = state.getJSONArray("users");
		int who = p.optInt("uid", (uid == null) ? 0 : uid);
		switch (action) {
		case "user/loadClient":
			return ok((uid == null) ? new JSONObject().put("uid", 0) : publicUser(find(users, "uid", uid)));
		case "user/login": {
			JSONObject user = find(users, "name", p.optString("name"));
			if (user == null || !user.getString("pass").equals(p.optString("pass")))
				return fail("Sorry, unrecognized username or password.");
			return login(user);
		}
		case "user/logout":
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			sessions.remove(token);
			return ok(true);
		case "user/register": {
			String name = p.optString("name");
			String pass = p.optString("pass1");
			if (name.length() == 0 || pass.length() == 0)
				return fail("A name and a password are required.");
			if (!pass.equals(p.optString("pass2")))
				return fail("The specified passwords do not match.");
			if (find(users, "name", name) != null)
				return fail("The name " + name + " is already taken.");
			JSONObject user = new JSONObject().put("uid", users.length() + 1).put("name", name).put("pass", pass)
					.put("language", "zh-hant");
			copy(p, user, "mail", "main_title", "family_title", "roles", "phones", "bonus_agreement");
			users.put(user);
			return login(user);
		}
		case "user/update": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			JSONObject user = find(users, "uid", uid);
			copy(p, user, "mail", "main_title", "family_title", "phones");
			return ok(publicUser(user));
		}
		case "user/passForget": {
			JSONObject user = find(users, "name", p.optString("name"));
			if (user == null)
				return fail("No account is registered as " + p.optString("name") + ".");
			user.put("pass_reset_requested", true);
			return ok(true);
		}
		case "user/passUpdate": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			JSONObject user = find(users, "uid", uid);
			if (!user.getString("pass").equals(p.optString("old_pass")))
				return fail("The current password is wrong.");
			if (p.optString("new_pass").length() == 0)
				return fail("The new password is empty.");
			user.put("pass", p.getString("new_pass"));
			return ok(true);
		}
		case "file/upload": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			byte[] data = (byte[]) form.get("file");
			if (data == null || data.length == 0)
				return fail("No file was sent.");
			JSONObject file = new JSONObject().put("fid", ++lastId).put("size", data.length).put("uid", uid)
					.put("image", "1".equals(form.get("image")));
			state.getJSONObject("files").put(String.valueOf(lastId), file);
			return ok(file);
		}
		case "user/picture": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			JSONObject file = state.getJSONObject("files").optJSONObject(String.valueOf(p.optInt("fid")));
			if (file == null || !file.optBoolean("image") || file.getInt("uid") != uid)
				return fail("No such picture was uploaded.");
			return ok(publicUser(find(users, "uid", uid).put("picture", file.getInt("fid"))));
		}
		case "msg_card/apns_gcm/add_reg_id": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			if (p.optString("reg_id").length() == 0)
				return fail("No registration id.");
			state.getJSONObject("push_regs").put(p.getString("reg_id"), new JSONObject().put("uid", uid)
					.put("account", find(users, "uid", uid).getString("name")).put("key_source", p.optString("key_source")));
			return ok(true);
		}
		case "msg_card/apns_gcm/delete_reg_id": {
			JSONObject reg = state.getJSONObject("push_regs").optJSONObject(p.optString("reg_id"));
			if (reg == null || !reg.getString("account").equals(p.optString("account")))
				return fail("The registration id is not registered for this account.");
			state.getJSONObject("push_regs").remove(p.getString("reg_id"));
			return ok(true);
		}
		case "card/feed":
			return page(feed(p), form);
		case "msg_card/card_list/get_card_list/search": {
			JSONArray list = new JSONArray();
			JSONArray cards = state.getJSONArray("cards");
			for (int i = 0; i < cards.length(); i++) {
				JSONObject card = cards.getJSONObject(i);
				if (card.optInt("gid") == p.optInt("gid") && card.optInt("broadcast") == p.optInt("broadcast"))
					list.put(entry(card, null));
			}
			return page(list, form);
		}
		case "message/content/get": {
			JSONObject card = find(state.getJSONArray("cards"), "id", p.optInt("id"));
			if (card == null)
				return fail("The message does not exist.");
			JSONObject detail = entry(card, null);
			detail.put("data", new JSONObject().put("content", card.optString("content")));
			JSONObject assignment = card.getJSONArray("assignments").optJSONObject(0);
			if (assignment != null) {
				detail.put("user_data", new JSONObject()
						.put("sign", new JSONObject().put("uid", assignment.getInt("uid")).put("signed", assignment.getInt("signed")))
						.put("reply", new JSONObject().put("reply_state", assignment.getInt("reply_state"))));
			}
			return ok(detail);
		}
		case "card/sign": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			JSONObject card = find(state.getJSONArray("cards"), "id", p.optInt("mid"));
			JSONObject assignment = (card == null) ? null : find(card.getJSONArray("assignments"), "uid", who);
			if (assignment == null)
				return fail("The message is not assigned to this user.");
			assignment.put("signed", 1).put("modify", 0).put("signed_by", uid).put("isParent", p.optBoolean("isParent"));
			return ok(entry(card, assignment));
		}
		case "parent_share/add": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			JSONObject group = find(state.getJSONArray("groups"), "gid", p.optInt("gid"));
			if (group == null || !group.has("parent_share"))
				return fail("This group has no parent share.");
			if (p.optString("content").length() == 0)
				return fail("The share is empty.");
			state.getJSONArray("shares").put(new JSONObject().put("id", ++lastId).put("gid", p.getInt("gid"))
					.put("uid", who).put("by", uid).put("content", p.getString("content"))
					.put("parent_share_id", p.optInt("parent_share_id")));
			return ok(new JSONObject().put("id", lastId));
		}
		case "parent_share/load_content": {
			JSONObject group = find(state.getJSONArray("groups"), "gid", p.optInt("gid"));
			if (group == null || !group.has("parent_share"))
				return fail("This group has no parent share.");
			JSONObject share = group.getJSONObject("parent_share");
			int count = 0;
			JSONArray shares = state.getJSONArray("shares");
			for (int i = 0; i < shares.length(); i++) {
				if (shares.getJSONObject(i).getInt("gid") == group.getInt("gid") && shares.getJSONObject(i).getInt("uid") == who)
					count++;
			}
			return ok(new JSONObject().put("task", share.getJSONObject("task").toString())
					.put("isFull", count >= share.getInt("goal")).put("total", String.valueOf(share.getInt("goal")))
					.put("status", count));
		}
		case "questionnaire/load_content": {
			JSONObject questionnaire = find(state.getJSONArray("questionnaires"), "qid", p.optInt("qid"));
			if (questionnaire == null)
				return fail("The questionnaire does not exist.");
			JSONObject result = new JSONObject(questionnaire.toString());
			JSONArray answers = state.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.getJSONObject(i);
				if (answer.getInt("qid") == p.optInt("qid") && answer.getInt("uid") == who)
					result.put("answers", answer.getJSONArray("questions"));
			}
			return ok(result);
		}
		case "questionnaire/fill": {
			if (uid == null)
				return fail(NOT_LOGGED_IN);
			if (find(state.getJSONArray("questionnaires"), "qid", p.optInt("qid")) == null)
				return fail("The questionnaire does not exist.");
			JSONArray questions = p.optJSONArray("questions");
			if (questions == null || questions.length() == 0)
				return fail("No answers were given.");
			state.getJSONArray("answers").put(new JSONObject().put("qid", p.getInt("qid")).put("uid", who)
					.put("questions", questions));
			return ok(true);
		}
		default:
			throw new Refused(404);
		}
	}

	/** One entry per card and assigned user, for the filters that MsgActor sends. */
	private JSONArray feed(JSONObject p) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray cards = state.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if ((p.optBoolean("notify") && card.optInt("notify") != 1)
					|| (p.has("date") && card.optLong("date") < p.getLong("date"))
					|| (p.has("situation") && !contains(p.getJSONArray("situation"), card.optInt("situation")))
					|| (p.has("type") && !contains(p.getJSONArray("type"), card.optInt("type")))
					|| (p.has("gid") && card.optInt("gid") != p.getInt("gid")))
				continue;
			JSONArray assignments = card.getJSONArray("assignments");
			for (int j = 0; j < assignments.length(); j++) {
				JSONObject assignment = assignments.getJSONObject(j);
				Object uids = p.opt("uid");
				if ((p.has("reply_state") && assignment.getInt("reply_state") != p.getInt("reply_state"))
						|| (p.has("signed") && assignment.getInt("signed") != p.getInt("signed"))
						|| (uids != null && !contains((uids instanceof JSONArray) ? (JSONArray) uids : new JSONArray().put(uids),
								assignment.getInt("uid"))))
					continue;
				list.put(entry(card, assignment));
			}
		}
		return list;
	}

	private JSONObject entry(JSONObject card, JSONObject assignment) throws JSONException {
		JSONObject entry = new JSONObject();
		copy(card, entry, "id", "gid", "type", "title", "date", "notify", "broadcast");
		if (card.has("homework")) {
			JSONObject homework = new JSONObject(card.getJSONObject("homework").toString());
			entry.put("homework", homework.put("bookUrl", getHost() + "books/" + homework.getString("book_id")));
		}
		if (assignment != null) {
			entry.put("assign_uid", assignment.getInt("uid")).put("data", new JSONObject()
					.put("reply_state", assignment.getInt("reply_state")).put("signed", assignment.getInt("signed"))
					.put("modify", assignment.getInt("modify")));
		}
		return entry;
	}

	/** pageNo counts from 0; pageMax is the number of pages. */
	private static JSONObject page(JSONArray all, Map<String, Object> form) throws JSONException {
		int size = form.containsKey("pageSize") ? Integer.parseInt((String) form.get("pageSize")) : Math.max(1, all.length());
		int no = form.containsKey("pageNo") ? Integer.parseInt((String) form.get("pageNo")) : 0;
		JSONArray items = new JSONArray();
		for (int i = no * size; i < Math.min(all.length(), (no + 1) * size); i++)
			items.put(all.get(i));
		int max = Math.max(1, (all.length() + size - 1) / size);
		return ok(items).put("pager", new JSONObject().put("pageSize", size).put("pageNo", no).put("pageMax", max)
				.put("count", all.length()).put("pageMore", no + 1 < max));
	}

	private JSONObject login(JSONObject user) throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.put(token, user.getInt("uid"));
		return ok(publicUser(user)).put("access_token", token);
	}

	private static JSONObject publicUser(JSONObject user) throws JSONException {
		JSONObject copy = new JSONObject(user.toString());
		copy.remove("pass");
		return copy;
	}

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("success", true).put("result", result);
	}

	private static JSONObject fail(String error) throws JSONException {
		return new JSONObject().put("success", false).put("error", error);
	}

	private static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String key : keys) {
			if (from.has(key))
				to.put(key, from.get(key));
		}
	}

	private static JSONObject find(JSONArray list, String key, Object value) {
		for (int i = 0; value != null && i < list.length(); i++) {
			if (value.toString().equals(list.optJSONObject(i).optString(key)))
				return list.optJSONObject(i);
		}
		return null;
	}

	private static boolean contains(JSONArray list, int value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.optInt(i) == value)
				return true;
		}
		return false;
	}

	private static Map<String, Object> urlEncoded(byte[] raw) throws IOException {
		Map<String, Object> form = new HashMap<String, Object>();
		for (String pair : new String(raw, UTF8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** Text parts as strings, file parts (those with a filename) as bytes. */
	private static Map<String, Object> multipart(byte[] raw, String type) {
		Map<String, Object> form = new HashMap<String, Object>();
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
		for (String part : new String(raw, LATIN1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head)
				continue;
			byte[] value = part.substring(head + 4, part.length() - 2).getBytes(LATIN1);
			form.put(name.group(1), part.substring(0, head).contains("filename=") ? value : new String(value, UTF8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] out = body.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
