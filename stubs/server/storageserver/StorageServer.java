// Small working replacement for Palu's storage server (the real one can't be had here): an HTTP
// server on 127.0.0.1 for the API that passbase's PBObject, PBQuery and PBFile call, written from
// those callers. It keeps calendar attributes, day elements and their files in memory.
// Start it alone with: java stubs/server/storageserver/StorageServer.java [port]
// and point the app at it with the system property palu.server=http://127.0.0.1:<port>/storage
package storageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StorageServer {
	public static final String BASE = "/storage";

	private final HttpServer m_server;
	private final AtomicInteger m_nextId = new AtomicInteger(1);
	// objectId -> fields: root, userID, title, permissionKey, createdAt, updatedAt
	private final Map<String, Map<String, String>> m_attributes = new TreeMap<String, Map<String, String>>();
	// objectId -> fields: root, userID, date, valueId, imageId, backgroundId, dataId, createdAt, updatedAt
	private final Map<String, Map<String, String>> m_elements = new TreeMap<String, Map<String, String>>();
	private final Map<String, byte[]> m_files = new HashMap<String, byte[]>();

	public StorageServer(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext(BASE + "/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				reply(exchange, 400, "bad request: " + e);
			} finally {
				exchange.close();
			}
		});
	}

	public void start() {
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	/** The base URL the app's palu.server setting takes. */
	public String url() {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + BASE;
	}

	public static void main(String[] args) throws IOException {
		StorageServer server = new StorageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		server.start();
		System.out.println("storage server at " + server.url());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String api = ex.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		if ("POST".equals(ex.getRequestMethod())) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
			} else {
				p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			}
		}
		switch (api) {
		case "/attributes/list":
			reply(ex, 200, rows(m_attributes, p, new String[] { "root", "userID", "title", "permissionKey", "createdAt", "updatedAt" }));
			return;
		case "/attributes/create": {
			Map<String, String> row = new HashMap<String, String>();
			String id = newId();
			put(row, p, "root", "userID", "title", "permissionKey");
			row.put("createdAt", now());
			row.put("updatedAt", now());
			m_attributes.put(id, row);
			reply(ex, 200, id);
			return;
		}
		case "/attributes/modify": {
			Map<String, String> row = m_attributes.get(p.get("ObjectId"));
			if (row == null) {
				reply(ex, 404, "not found");
				return;
			}
			put(row, p, "root", "userID", "title", "permissionKey");
			row.put("updatedAt", now());
			reply(ex, 200, p.get("ObjectId"));
			return;
		}
		case "/attributes/delete":
			reply(ex, m_attributes.remove(p.get("ObjectId")) != null ? 200 : 404, "");
			return;
		case "/elements/list":
			reply(ex, 200, elementRows(p));
			return;
		case "/elements/detail": {
			String id = p.get("ObjectID");
			Map<String, String> row = m_elements.get(id);
			if (row == null) {
				reply(ex, 404, "not found");
				return;
			}
			reply(ex, 200, elementRow(id, row));
			return;
		}
		case "/objects/createef":
		case "/objects/modifyef": {
			String id = p.get("ObjectId");
			Map<String, String> row = id == null ? null : m_elements.get(id);
			if (id != null && row == null) {
				reply(ex, 404, "not found");
				return;
			}
			if (row == null) {
				// one element a day: a second create for the same day replaces the first
				id = findElement(p.get("root"), p.get("dateValue"));
				row = id == null ? null : m_elements.get(id);
			}
			if (row == null) {
				id = newId();
				row = new HashMap<String, String>();
				row.put("createdAt", now());
				row.put("imageId", "-1");
				row.put("backgroundId", "-1");
				row.put("dataId", "-1");
				m_elements.put(id, row);
			}
			put(row, p, "root", "userID", "valueId");
			if (p.containsKey("dateValue")) {
				row.put("date", p.get("dateValue"));
			}
			for (String part : new String[] { "Image", "Background", "Data" }) {
				String key = part.toLowerCase(Locale.US) + "Id";
				if (files.containsKey(part + "_file")) {
					m_files.remove(row.get(key));
					String fileId = newId();
					m_files.put(fileId, files.get(part + "_file"));
					row.put(key, fileId);
				} else if ("-1".equals(p.get(key))) {
					m_files.remove(row.get(key));
					row.put(key, "-1");
				}
			}
			row.put("updatedAt", now());
			reply(ex, 200, elementRow(id, row));
			return;
		}
		case "/objects/deleteef":
			reply(ex, removeElement(p.get("ObjectId")) ? 200 : 404, "");
			return;
		case "/objects/deletecalendar": {
			String root = p.get("root");
			for (String id : new ArrayList<String>(m_elements.keySet())) {
				if (m_elements.get(id).get("root").equals(root)) {
					removeElement(id);
				}
			}
			m_attributes.values().removeIf(row -> root.equals(row.get("root")));
			reply(ex, 200, "");
			return;
		}
		case "/files/content": {
			byte[] data = m_files.get(p.get("ObjectId"));
			if (data == null) {
				reply(ex, 404, "not found");
				return;
			}
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
			return;
		}
		default:
			reply(ex, 404, "unknown api " + api);
		}
	}

	private String newId() {
		return String.valueOf(m_nextId.getAndIncrement());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
	}

	private static void put(Map<String, String> row, Map<String, String> p, String... keys) {
		for (String key : keys) {
			if (p.containsKey(key)) {
				row.put(key, p.get(key));
			}
		}
	}

	private boolean removeElement(String id) {
		Map<String, String> row = id == null ? null : m_elements.remove(id);
		if (row == null) {
			return false;
		}
		for (String key : new String[] { "imageId", "backgroundId", "dataId" }) {
			m_files.remove(row.get(key));
		}
		return true;
	}

	private String findElement(String root, String date) {
		for (Map.Entry<String, Map<String, String>> e : m_elements.entrySet()) {
			if (e.getValue().get("root").equals(root) && e.getValue().get("date").equals(date)) {
				return e.getKey();
			}
		}
		return null;
	}

	private static String elementRow(String id, Map<String, String> row) {
		return String.join(",", id, row.get("root"), row.get("userID"), row.get("date"), row.get("valueId"),
				row.get("imageId"), row.get("backgroundId"), row.get("dataId"), row.get("createdAt"), row.get("updatedAt"));
	}

	private String elementRows(Map<String, String> p) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, Map<String, String>> e : m_elements.entrySet()) {
			Map<String, String> row = e.getValue();
			if ((p.get("root") == null || p.get("root").equals(row.get("root")))
					&& (p.get("dateValue") == null || p.get("dateValue").equals(row.get("date")))) {
				out.add(elementRow(e.getKey(), row));
			}
		}
		return page(out, p);
	}

	private static String rows(Map<String, Map<String, String>> table, Map<String, String> p, String[] fields) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, Map<String, String>> e : table.entrySet()) {
			if (p.get("root") == null || p.get("root").equals(e.getValue().get("root"))) {
				StringBuilder line = new StringBuilder(e.getKey());
				for (String f : fields) {
					line.append(',').append(e.getValue().get(f));
				}
				out.add(line.toString());
			}
		}
		return page(out, p);
	}

	private static String page(List<String> rows, Map<String, String> p) {
		int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
		int amount = p.containsKey("amount") ? Integer.parseInt(p.get("amount")) : rows.size();
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < rows.size() && i < offset + amount; i++) {
			sb.append(rows.get(i)).append('\n');
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return p;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	// multipart/form-data: text fields go to p, file parts (those with a filename) to files
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(headers, "name");
			if (name == null || name.isEmpty()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (attribute(headers, "filename") != null) {
				files.put(name, bytes);
			} else {
				p.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}
}
