package de.daldazo.loghelper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HTTP server on localhost for the tests: records each request and answers with the code set for
 * the end of its path (202 for permitupload and 201 for the rest unless a test says otherwise),
 * with a short text as body unless a test asks for none. While it runs, "loghelper.url" points at
 * it.
 */
class RecordingServer implements AutoCloseable {

	static class Request {
		final String path;
		final Headers headers;
		final byte[] body;

		Request(String path, Headers headers, byte[] body) {
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	/**
	 * Requests are added on the server's thread and read by the test thread, so the list must be
	 * thread-safe.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> answers = new HashMap<>();
	private boolean body = true;
	private final HttpServer server;

	RecordingServer() throws IOException {
		answers.put("/importer/permitupload", 202);
		// Port 0 lets the system pick a free port, which is published through loghelper.url.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(new Request(path, exchange.getRequestHeaders(), readAll(exchange.getRequestBody())));
			// The first answer whose key ends the path wins. HashMap order is arbitrary, so keys
			// where one suffix ends another are ambiguous.
			int code = answers.entrySet().stream().filter(answer -> path.endsWith(answer.getKey()))
					.map(Map.Entry::getValue).findFirst().orElse(201);
			byte[] response = body ? ("answer " + code).getBytes("UTF-8") : new byte[0];
			// A length of -1 sends no response body at all. This lets a test produce a refusal
			// that has no error stream.
			exchange.sendResponseHeaders(code, body ? response.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response);
			}
		});
		server.start();
		// This is a JVM-wide property, so servers must not overlap and each must be closed.
		System.setProperty("loghelper.url", "http://localhost:" + server.getAddress().getPort() + "/service");
	}

	RecordingServer answer(String pathEnd, int code) {
		answers.put(pathEnd, code);
		return this;
	}

	RecordingServer withoutBody() {
		body = false;
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
		// The property is cleared, not restored to any value it had before.
		System.clearProperty("loghelper.url");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, length);
		}
		return bytes.toByteArray();
	}
}
