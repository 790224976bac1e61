// Stand-in for the contents server (AppConst.CONTENTS_SERVER_REAL), which can't be had here.
// Serves a contents folder on a loopback port: settings.properties (version, appStoreUrl, forceUpdateYn)
// and one folder per content version (1, 2, ...) holding the pages, such as 1/STAMP/main.html.
// It stands for an HTTPS server: the tests hand it the app's https requests as plain HTTP, with it as their
// proxy, so it takes absolute request URLs, and it lists its files under https.
// Run: java stubs/server/ContentsServer.java <contents folder> <port>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

public class ContentsServer implements HttpHandler {
	private final File folder;

	private ContentsServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ContentsServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("contents server on 127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/cmm/app/version")) {
			body = version();
		} else if (path.equals("/cmm/contents")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			body = contents(field(form, "currver"), "https://" + exchange.getRequestHeaders().getFirst("Host") + "/");
		} else if (path.startsWith("/files/")) {
			File file = new File(folder, path.substring("/files/".length()));
			if (file.isFile()) body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) exchange.getResponseBody().write(body);
		exchange.close();
	}

	private byte[] version() throws IOException {
		File file = new File(folder, "settings.properties");
		if (!file.isFile()) return null;
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		return ("{\"version\":" + quote(settings.getProperty("version")) + ",\"appStoreUrl\":" + quote(settings.getProperty("appStoreUrl"))
				+ ",\"forceUpdateYn\":" + quote(settings.getProperty("forceUpdateYn")) + "}").getBytes(StandardCharsets.UTF_8);
	}

	// the files of every version folder newer than currver, the newest copy of each path
	private byte[] contents(String currver, String base) throws IOException {
		int last = currver == null || currver.isEmpty() ? 0 : Integer.parseInt(currver);
		TreeMap<Integer, File> versions = new TreeMap<>();
		for (File dir : folder.listFiles(File::isDirectory)) {
			if (dir.getName().matches("\\d+")) versions.put(Integer.valueOf(dir.getName()), dir);
		}
		TreeMap<String, String> files = new TreeMap<>();
		for (Map.Entry<Integer, File> version : versions.tailMap(last, false).entrySet()) {
			Path root = version.getValue().toPath();
			try (Stream<Path> walk = Files.walk(root)) {
				for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
					String name = "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
					files.put(name, base + "files/" + version.getKey() + name);
				}
			}
			last = version.getKey();
		}
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, String> file : files.entrySet()) {
			list.append(list.length() == 0 ? "" : ",").append("{\"name\":").append(quote(file.getKey())).append(",\"url\":").append(quote(file.getValue())).append('}');
		}
		return ("{\"lastver\":" + last + ",\"list\":[" + list + "]}").getBytes(StandardCharsets.UTF_8);
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
