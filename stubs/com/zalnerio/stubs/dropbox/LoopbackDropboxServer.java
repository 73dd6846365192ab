// Stands in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com): a small
// HTTP server on loopback that keeps the app folder in a local folder and answers the calls the
// app's Dropbox client makes: files/list_folder, upload, download, delete(_v2), move(_v2) and
// create_folder(_v2). Arguments come as JSON in the body, or in the Dropbox-API-Arg header for the
// content calls (upload, download). Errors are answered as Dropbox does: 409 with the route's error,
// 401 for a wrong access token. start() sets the system property xscanpet.dropbox.host, which makes
// the app's DbxRequestConfigFactory send its requests here over plain http.
package com.zalnerio.stubs.dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class LoopbackDropboxServer {

	public static final String HOST_PROPERTY = "xscanpet.dropbox.host";

	private static final JsonFactory JSON = new JsonFactory();

	private final File root;
	private final String accessToken;
	private HttpServer server;
	private volatile int failStatus = 0;

	/** The app folder is kept in root; requests must carry accessToken. */
	public LoopbackDropboxServer(File root, String accessToken) {
		this.root = root;
		this.accessToken = accessToken;
	}

	public void start() throws IOException {
		root.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					send(exchange, 500, "text/plain", null, String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		System.setProperty(HOST_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
	}

	public void stop() {
		System.clearProperty(HOST_PROPERTY);
		if (server != null) server.stop(0);
	}

	/** Every call is answered with this HTTP status (a server fault) until set back to 0. */
	public void setFailStatus(int status) {
		failStatus = status;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestURI().getPath().substring("/2/files/".length());
		byte[] body = readAll(exchange.getRequestBody());
		if (failStatus != 0) {
			send(exchange, failStatus, "text/plain", null, "Internal server error".getBytes("UTF-8"));
			return;
		}
		if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			error(exchange, 401, "{\".tag\":\"invalid_access_token\"}");
			return;
		}
		String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
		Map<String, String> arg = parseArg(header != null ? header : new String(body, "UTF-8"));
		boolean v2 = route.endsWith("_v2");
		File file = local(arg.get("path"));

		if (route.equals("list_folder")) {
			if (!file.isDirectory()) {
				error(exchange, 409, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
				return;
			}
			StringWriter out = new StringWriter();
			JsonGenerator g = JSON.createGenerator(out);
			g.writeStartObject();
			g.writeArrayFieldStart("entries");
			File[] children = file.listFiles();
			for (File child : children)
				metadata(g, child);
			g.writeEndArray();
			g.writeStringField("cursor", "end");
			g.writeBooleanField("has_more", false);
			g.writeEndObject();
			g.close();
			sendJson(exchange, out.toString());

		} else if (route.equals("upload")) {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(body);
			} finally {
				out.close();
			}
			sendJson(exchange, metadata(file, false));

		} else if (route.equals("download")) {
			if (!file.isFile()) {
				error(exchange, 409, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
				return;
			}
			send(exchange, 200, "application/octet-stream", metadata(file, false), Files.readAllBytes(file.toPath()));

		} else if (route.equals("delete") || route.equals("delete_v2")) {
			if (!file.exists()) {
				error(exchange, 409, "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
				return;
			}
			String meta = metadata(file, v2);
			delete(file);
			sendJson(exchange, meta);

		} else if (route.equals("move") || route.equals("move_v2")) {
			File from = local(arg.get("from_path"));
			File to = local(arg.get("to_path"));
			if (!from.exists()) {
				error(exchange, 409, "{\".tag\":\"from_lookup\",\"from_lookup\":{\".tag\":\"not_found\"}}");
				return;
			}
			if (to.exists()) {
				error(exchange, 409, "{\".tag\":\"to\",\"to\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}");
				return;
			}
			to.getParentFile().mkdirs();
			if (!from.renameTo(to))
				throw new IOException("move failed");
			sendJson(exchange, metadata(to, v2));

		} else if (route.equals("create_folder") || route.equals("create_folder_v2")) {
			if (file.exists()) {
				error(exchange, 409, "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}");
				return;
			}
			file.mkdirs();
			sendJson(exchange, metadata(file, v2));

		} else {
			send(exchange, 400, "text/plain", null, ("Unknown API function: " + route).getBytes("UTF-8"));
		}
	}

	/** "" or "/" is the app folder; "/a/b" is root/a/b. */
	private File local(String path) {
		if (path == null || path.equals("") || path.equals("/"))
			return root;
		return new File(root, path.substring(1));
	}

	private String path(File file) {
		String p = file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
		return p.equals("") ? "/" : p;
	}

	/** Metadata of a file or folder; wrapped as {"metadata": ...} for the _v2 routes. */
	private String metadata(File file, boolean wrapped) throws IOException {
		StringWriter out = new StringWriter();
		JsonGenerator g = JSON.createGenerator(out);
		// Header values (Dropbox-API-Result) must stay ASCII
		g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
		if (wrapped) {
			g.writeStartObject();
			g.writeFieldName("metadata");
		}
		metadata(g, file);
		if (wrapped) g.writeEndObject();
		g.close();
		return out.toString();
	}

	private void metadata(JsonGenerator g, File file) throws IOException {
		g.writeStartObject();
		g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
		g.writeStringField("name", file.getName());
		g.writeStringField("id", "id:" + Integer.toHexString(path(file).toLowerCase().hashCode()));
		g.writeStringField("path_lower", path(file).toLowerCase());
		g.writeStringField("path_display", path(file));
		if (file.isFile()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String modified = format.format(new Date(file.lastModified()));
			g.writeStringField("client_modified", modified);
			g.writeStringField("server_modified", modified);
			g.writeStringField("rev", String.format("%016x", file.lastModified()));
			g.writeNumberField("size", file.length());
		}
		g.writeEndObject();
	}

	/** The string fields of a JSON object; nested values are skipped. */
	private static Map<String, String> parseArg(String json) throws IOException {
		Map<String, String> arg = new HashMap<String, String>();
		if (json.trim().equals(""))
			return arg;
		JsonParser p = JSON.createParser(json);
		p.nextToken();
		while (p.nextToken() == JsonToken.FIELD_NAME) {
			String name = p.getCurrentName();
			JsonToken value = p.nextToken();
			if (value == JsonToken.VALUE_STRING)
				arg.put(name, p.getText());
			else
				p.skipChildren();
		}
		return arg;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	private void error(HttpExchange exchange, int status, String error) throws IOException {
		String tag = error.replaceAll("\\{\"\\.tag\":\"([^\"]*)\".*", "$1");
		String body = "{\"error_summary\":\"" + tag + "/\",\"error\":" + error + "}";
		send(exchange, status, "application/json", null, body.getBytes("UTF-8"));
	}

	private void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json", null, json.getBytes("UTF-8"));
	}

	private void send(HttpExchange exchange, int status, String type, String apiResult, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (apiResult != null)
			exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
