/*
 * Stand-in for the feedback server, which cannot be had here. It serves only the three paths that
 * the feedback sender calls, under any prefix, and keeps uploaded files on this machine.
 *
 * Start: java stubs/FeedbackServer.java PORT FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class FeedbackServer {

	private static final String[] HEADERS = { "incidentid", "importerid", "fileFbckTimestamp", "vin",
			"productversion", "retailid", "hardwareid" };

	private static Path folder;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", FeedbackServer::handle);
		server.start();
		System.out.println(String.format("Feedback server stand-in on http://localhost:%d, files in {%s}", port,
				folder.toAbsolutePath()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		int code;
		String answer;

		if (path.endsWith("/importer/permitupload")) {
			boolean ids = !header(exchange, "importerid").isEmpty() && !header(exchange, "incidentid").isEmpty();
			code = ids ? 202 : 403;
			answer = ids ? "upload permitted" : "importerid and incidentid are required";
		} else if (path.endsWith("/incident/uploadfbckfile") || path.endsWith("/incident/uploadfeedbackarchive")) {
			String contentType = header(exchange, "Content-Type");
			int at = contentType.indexOf("boundary=");
			Path saved = at < 0 ? null
					: saveFilePart(body, contentType.substring(at + "boundary=".length()).trim(),
							header(exchange, "incidentid"));
			code = saved == null ? 400 : 201;
			answer = saved == null ? "no file part"
					: String.format("saved %s (%d bytes)", saved.getFileName(), Files.size(saved));
		} else {
			code = 404;
			answer = "not found";
		}

		StringBuilder line = new StringBuilder(path).append(" -> ").append(code);
		for (String name : HEADERS) {
			String value = exchange.getRequestHeaders().getFirst(name);
			if (value != null) {
				line.append("; ").append(name).append(": ").append(value);
			}
		}
		System.out.println(line);

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Saves the first part with a filename as FOLDER/incidentId/filename; null when there is none.
	 */
	private static Path saveFilePart(byte[] body, String boundary, String incidentId) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		String marker = "filename=\"";
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersFrom = start + delimiter.length;
			int contentFrom = indexOf(body, headerEnd, headersFrom);
			if (contentFrom < 0) {
				return null;
			}
			String headers = new String(body, headersFrom, contentFrom - headersFrom, StandardCharsets.UTF_8);
			contentFrom += headerEnd.length;
			int next = indexOf(body, partEnd, contentFrom);
			int contentTo = next < 0 ? body.length : next;
			int name = headers.indexOf(marker);
			if (name >= 0) {
				name += marker.length();
				String fileName = headers.substring(name, headers.indexOf('"', name));
				Path target = folder.resolve(incidentId).resolve(fileName);
				Files.createDirectories(target.getParent());
				Files.write(target, Arrays.copyOfRange(body, contentFrom, contentTo));
				return target;
			}
			start = next < 0 ? -1 : next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? "" : value;
	}
}
