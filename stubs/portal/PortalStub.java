// A stand-in, for tests and local runs, for the file-portal API that the Android app talks to
// (http://files-portal.example/4sharedpremium/ and http://api.acme-studio.example/4sharedpremium/,
// the same API under two names): it searches, checks a pasted link, describes a file and serves
// its download link, over the regular files of a folder it is given.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalStub {
	public static void main(String[] args) throws IOException {
		HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("PortalStub listening on http://127.0.0.1:" + s.getAddress().getPort() + "/ serving " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", ex -> {
			try { handle(ex, folder); } finally { ex.close(); }
		});
		s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		s.start();
		return s;
	}

	static void handle(HttpExchange ex, File folder) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
		if (path.endsWith("/4sharedpremium/4shared_v1_1.php")) {
			Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			send(ex, 200, "application/json; charset=utf-8", api(form, folder, host));
		} else if (path.endsWith("/4sharedpremium/search.html")) {
			StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Search</title></head><body>\n");
			for (File f : match(folder, parse(ex.getRequestURI().getRawQuery()).get("q"))) {
				String n = f.getName(), m = mime(n), base = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
				String type = m.startsWith("audio/") ? "mp3" : m.startsWith("video/") ? "video" : m.startsWith("image/") ? "photo" : "file";
				String href = "http://www.4shared.com/" + type + "/" + id(n) + "/" + enc(base) + ".htm";
				b.append("<a href=\"").append(html(href)).append("\">").append(html(n)).append("</a><br>\n");
			}
			send(ex, 200, "text/html; charset=utf-8", b.append("</body></html>\n").toString());
		} else if (path.startsWith("/download/")) {
			String[] p = path.split("/");
			download(ex, folder, p.length > 2 ? p[2] : "");
		} else {
			send(ex, 404, "text/plain; charset=utf-8", "Not found\n");
		}
	}

	static String api(Map<String, String> form, File folder, String host) {
		if (form.containsKey("q")) {
			String q = form.get("q");
			List<String> items = new ArrayList<>();
			for (File f : match(folder, q)) items.add(info(f, host, false));
			if (items.isEmpty()) return err("No file found for " + q);
			return "{\"error\":\"false\",\"msg\":" + str(items.size() + " files") + ",\"data\":[" + String.join(",", items) + "]}";
		}
		if (form.containsKey("validatorURL")) {
			String id = linkId(form.get("validatorURL"));
			if (id != null && find(folder, id) != null) return "{\"error\":\"false\",\"msg\":\"\",\"id\":" + str(id) + "}";
			return err("Invalid or unknown 4shared link");
		}
		if (form.containsKey("id")) {
			File f = find(folder, form.get("id"));
			if (f == null) return err("File not found: " + form.get("id"));
			return "{\"error\":\"false\",\"msg\":\"\",\"data\":" + info(f, host, true) + "}";
		}
		return err("Missing parameter: q, validatorURL or id");
	}

	static String err(String msg) {
		return "{\"error\":\"true\",\"msg\":" + str(msg) + "}";
	}

	static String linkId(String link) {
		try {
			URI u = new URI(link.trim());
			if (u.getHost() == null || !u.getHost().toLowerCase(Locale.ROOT).endsWith("4shared.com")) return null;
			String[] seg = u.getPath().replaceAll("^/+", "").split("/+");
			return seg.length >= 2 ? seg[1] : null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	static void download(HttpExchange ex, File folder, String id) throws IOException {
		File f = find(folder, id);
		if (f == null) { send(ex, 404, "text/plain; charset=utf-8", "File not found\n"); return; }
		long len = f.length(), start = 0, end = len - 1;
		int code = 200;
		ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) end = Math.min(Long.parseLong(m.group(2)), len - 1);
			if (start >= len || end < start) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		long n = end - start + 1;
		ex.sendResponseHeaders(code, n > 0 ? n : -1);
		try (RandomAccessFile r = new RandomAccessFile(f, "r"); OutputStream o = ex.getResponseBody()) {
			r.seek(start);
			byte[] buf = new byte[65536];
			for (int k; n > 0 && (k = r.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) o.write(buf, 0, k);
		}
	}

	static String info(File f, String host, boolean full) {
		String name = f.getName(), id = id(name), mime = mime(name);
		String dl = "http://" + host + "/download/" + id + "/" + enc(name);
		return "{\"id\":" + str(id) + ",\"name\":" + str(name) + ",\"size\":" + str("" + f.length())
				+ ",\"icon\":" + str("file_" + ext(name)) + ",\"thumbnailUrl\":" + str(mime.startsWith("image/") ? dl : "")
				+ (full ? ",\"downloadUrl\":" + str(dl) + ",\"mime\":" + str(mime) : "") + "}";
	}

	static List<File> files(File folder) {
		File[] fs = folder.listFiles(File::isFile);
		if (fs == null) return List.of();
		Arrays.sort(fs, Comparator.comparing(File::getName));
		return Arrays.asList(fs);
	}

	static List<File> match(File folder, String q) {
		List<File> out = new ArrayList<>();
		if (q == null || q.isBlank()) return out;
		String[] words = q.trim().toLowerCase(Locale.ROOT).split("\\s+");
		for (File f : files(folder))
			if (Arrays.stream(words).allMatch(f.getName().toLowerCase(Locale.ROOT)::contains)) out.add(f);
		return out;
	}

	static File find(File folder, String id) {
		for (File f : files(folder)) if (id(f.getName()).equals(id)) return f;
		return null;
	}

	public static String id(String name) {
		CRC32 c = new CRC32();
		c.update(name.getBytes(UTF_8));
		return Long.toHexString(c.getValue());
	}

	static String ext(String name) {
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT);
	}

	static String mime(String name) {
		switch (ext(name)) {
			case "mp3": return "audio/mpeg";
			case "mp4": return "video/mp4";
			case "txt": return "text/plain";
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
		}
		String m = URLConnection.guessContentTypeFromName(name);
		return m != null ? m : "application/octet-stream";
	}

	static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			map.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
		}
		return map;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	static String str(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
