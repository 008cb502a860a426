package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement of the app's backend: answers POST /api/&lt;path&gt; (the `param` field 3DES-encrypted JSON, as tools.Des3
 * writes it) from the modules' handlers over one in-memory store, and serves www/ and the uploads by GET.
 * Start: {@code java -cp ... stubserver.StubServer} or {@link #start()}.
 */
public final class StubServer {
	/** the loopback address to listen on; the JVM hosts file (stubs/hosts) maps the app's hosts to it */
	private static final String ADDRESS = System.getProperty("server.address", "127.0.0.1");


	private static final Store STORE = new Store();
	private static final Map<String, Api> APIS = new ConcurrentHashMap<String, Api>();
	private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<String, byte[]>();
	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.disableHtmlEscaping().serializeNulls().create();
	private static final String BASE = "http://gift.example/";
	private static int uploadSeq;
	private static boolean started;
	private static HttpServer http;
	private static HttpsServer https;

	private StubServer() {
	}

	public static void main(String[] args) {
		start();
	}

	/** Idempotent: seed, modules, 127.0.0.1:80 and (with the keystore property) 127.0.0.1:443. */
	public static synchronized void start() {
		start(80, 443);
	}

	/** For trials on other ports; httpsPort &lt; 0 skips HTTPS. */
	static synchronized void start(int httpPort) {
		start(httpPort, -1);
	}

	static synchronized void start(int httpPort, int httpsPort) {
		if (started) {
			return;
		}
		try {
			loadSeed();
			MemberApi.register();
			AddressApi.register();
			FriendApi.register();
			GoodsApi.register();
			WishApi.register();
			OrderApi.register();
			GiftApi.register();
			HttpHandler handler = new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					serve(ex);
				}
			};
			http = HttpServer.create(new InetSocketAddress(ADDRESS, httpPort), 50);
			http.createContext("/", handler);
			http.setExecutor(Executors.newFixedThreadPool(8));
			http.start();
			log("HTTP on " + ADDRESS + ":" + httpPort);
			String ks = System.getProperty("server.tls.keystore");
			if (ks != null && !ks.isEmpty() && httpsPort >= 0) {
				char[] pass = "changeit".toCharArray();
				KeyStore store = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(ks);
				try {
					store.load(in, pass);
				} finally {
					in.close();
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				https = HttpsServer.create(new InetSocketAddress(ADDRESS, httpsPort), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", handler);
				https.setExecutor(Executors.newFixedThreadPool(4));
				https.start();
				log("HTTPS on " + ADDRESS + ":" + httpsPort);
			}
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stub server failed to start", e);
		}
	}

	/** for trials: unbinds the ports (the store stays) */
	static synchronized void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (https != null) {
			https.stop(0);
		}
		http = null;
		https = null;
		started = false;
	}

	/** path without the "/api/" prefix, e.g. "member/detail" */
	public static void register(String path, Api api) {
		APIS.put(path, api);
	}

	/** the handler registered for path (same form as register), e.g. to put it back after a test replaced it */
	public static Api handler(String path) {
		return APIS.get(path);
	}

	public static Store store() {
		return STORE;
	}

	public static void log(String line) {
		System.out.println("[stubserver] " + line);
		LOG.add(line);
	}

	public static List<String> logLines() {
		synchronized (LOG) {
			return new ArrayList<String>(LOG);
		}
	}

	/** keeps uploaded bytes in memory; returns the URL they are served under */
	public static String saveUpload(byte[] data, String ext) {
		int n;
		synchronized (UPLOADS) {
			n = ++uploadSeq;
		}
		String name = n + "." + (ext == null || ext.isEmpty() ? "jpg" : ext);
		UPLOADS.put(name, data);
		return BASE + "upload/" + name;
	}

	/** absolute URL of a static file under www/ */
	public static String url(String pathUnderWww) {
		return BASE + pathUnderWww;
	}

	static File root() {
		return new File(System.getProperty("server.root", "stubs/server"));
	}

	private static void loadSeed() throws IOException {
		File f = new File(root(), "seed.json");
		if (!f.isFile()) {
			log("no seed at " + f.getAbsolutePath());
			return;
		}
		Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
		Map<String, List<Map<String, Object>>> seed;
		try {
			seed = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() {
			}.getType());
		} finally {
			r.close();
		}
		if (seed == null) {
			return;
		}
		for (Map.Entry<String, List<Map<String, Object>>> e : seed.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			for (Map<String, Object> row : e.getValue()) {
				STORE.insert(e.getKey(), row);
			}
		}
	}

	// ---- HTTP ----

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				api(ex, path.substring(5));
			} else {
				file(ex, path);
			}
		} catch (Exception e) {
			log("error " + ex.getRequestURI() + ": " + e);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void api(HttpExchange ex, String path) throws IOException {
		Map<String, Object> reply;
		Api api = APIS.get(path);
		byte[] body = readAll(ex.getRequestBody());
		if (api == null) {
			log("unknown path " + path);
			reply = Reply.fail("unknown path");
		} else {
			Request req = null;
			try {
				req = parse(path, ex.getRequestHeaders().getFirst("Content-Type"), body);
				log(path + " " + GSON.toJson(req.param) + (req.files.isEmpty() ? "" : " files " + req.files.keySet()));
				synchronized (STORE) { // one request at a time over the store
					reply = api.handle(req);
				}
				if (reply == null) {
					reply = Reply.fail("no reply");
				}
			} catch (Exception e) {
				log("error in " + path + ": " + e);
				reply = Reply.fail(e.getMessage() == null ? e.toString() : e.getMessage());
			}
		}
		String json;
		synchronized (STORE) {
			json = GSON.toJson(plain(reply));
		}
		log("-> " + (json.length() > 400 ? json.substring(0, 400) + "..." : json));
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void file(HttpExchange ex, String path) throws IOException {
		byte[] data = null;
		if (path.startsWith("/upload/")) {
			data = UPLOADS.get(path.substring(8));
		} else if (!path.contains("..")) {
			File f = new File(new File(root(), "www"), path.substring(1));
			if (f.isFile()) {
				data = Files.readAllBytes(f.toPath());
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, type(path), "HEAD".equals(ex.getRequestMethod()) ? null : data);
	}

	private static String type(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".html") || p.endsWith(".htm")) {
			return "text/html; charset=utf-8";
		}
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (p.endsWith(".gif")) {
			return "image/gif";
		}
		if (p.endsWith(".css")) {
			return "text/css";
		}
		if (p.endsWith(".js")) {
			return "application/javascript";
		}
		if (p.endsWith(".json")) {
			return "application/json; charset=utf-8";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data == null ? -1 : data.length);
		if (data != null) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- request decoding ----

	static Request parse(String path, String contentType, byte[] body) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
			multipart(contentType, body, fields, files);
		} else {
			String form = new String(body, StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		Map<String, Object> param = new LinkedHashMap<String, Object>();
		String p = fields.get("param");
		if (p != null && !p.trim().isEmpty()) {
			String b64 = URLDecoder.decode(p.trim(), "UTF-8").replace(' ', '+').replaceAll("[\\r\\n]", "");
			String json = decrypt(b64);
			Map<String, Object> m = GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
			}.getType());
			if (m != null) {
				param = m;
			}
		}
		return new Request(path, param, files);
	}

	static String decrypt(String b64) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("evrivogiftrequestkey2015".getBytes(StandardCharsets.US_ASCII), "DESede"),
				new IvParameterSpec("01234567".getBytes(StandardCharsets.US_ASCII)));
		return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
	}

	private static void multipart(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLine(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int sep = 4;
			if (headEnd < 0 || headEnd > end) {
				headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				sep = 2;
			}
			if (headEnd >= 0 && headEnd <= end) {
				String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataStart = Math.min(headEnd + sep, end);
				byte[] data = new byte[end - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				String name = attr(headers, "name");
				if (name != null) {
					if (attr(headers, "filename") != null) {
						files.put(name, data);
					} else {
						fields.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		for (String line : headers.split("\r?\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) {
				continue;
			}
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					return part.substring(key.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}

	private static int skipLine(byte[] b, int i) {
		while (i < b.length && b[i] != '\n') {
			i++;
		}
		return i + 1;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- reply encoding: every scalar as a JSON string ----

	@SuppressWarnings("unchecked")
	static Object plain(Object v) {
		if (v instanceof Map) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
				out.put(String.valueOf(e.getKey()), plain(e.getValue()));
			}
			return out;
		}
		if (v instanceof Iterable) {
			List<Object> out = new ArrayList<Object>();
			for (Object o : (Iterable<Object>) v) {
				out.add(plain(o));
			}
			return out;
		}
		if (v instanceof Object[]) {
			List<Object> out = new ArrayList<Object>();
			for (Object o : (Object[]) v) {
				out.add(plain(o));
			}
			return out;
		}
		return Request.text(v);
	}
}
