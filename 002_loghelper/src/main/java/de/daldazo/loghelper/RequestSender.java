/*
 * Uploads one file to a fixed HTTPS endpoint as a single-part multipart/form-data POST, then logs
 * the response code and body through Logger. The incident metadata travels as HTTP request headers
 * rather than as form fields. The body mixes a character writer for the part headers with raw byte
 * copying of the file, so the flushes between them decide the byte order on the wire.
 */
package de.daldazo.loghelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.UUID;

public class RequestSender {

	String url = "https://upload.example/feedback/incident/uploadfeedbackfile";
	/**
	 * A fresh random boundary is made for each instance, and it must not occur inside the file for
	 * the body to parse.
	 */
	String boundary = UUID.randomUUID().toString();
	/**
	 * Multipart framing requires CRLF line ends, whatever the platform's own separator is.
	 */
	String separator = "\r\n";

	public void sendFeedbackFile(File feedbackFile, String incidentId, String fileFbckTimestamp, String vin,
			String productVersion, String importerId, String retailId, String hardwareId)
			throws MalformedURLException, IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("incidentid", incidentId);
		connection.setRequestProperty("fileFbckTimestamp", fileFbckTimestamp);
		connection.setRequestProperty("vin", vin);
		connection.setRequestProperty("productversion", productVersion);
		connection.setRequestProperty("retailid", retailId);
		connection.setRequestProperty("importerid", importerId);
		connection.setRequestProperty("hardwareid", hardwareId);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Enabling output allows getOutputStream to be called, and for HTTP this turns the request
		// into a POST.
		connection.setDoOutput(true);

		OutputStream outputStream = connection.getOutputStream();
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

		// Send binary file
		printWriter.append("--").append(boundary);
		printWriter.append(separator);
		printWriter.append(
				"Content-Disposition: form-data; name=\"file\"; filename=\"" + feedbackFile.getName() + "\"");
		printWriter.append(separator);
		printWriter.append("Content-Type: text/html; charset=UTF-8");
		printWriter.append(separator);
		printWriter.append(separator);
		// The writer's buffered part headers must reach the stream before the raw file bytes, or
		// they could land after the content.
		printWriter.flush();
		Files.copy(feedbackFile.toPath(), outputStream);
		outputStream.flush(); // Important before continuing with writer!
		printWriter.append(separator);
		printWriter.flush();

		printWriter.append("--").append(boundary).append("--"); // End of multipart/form-data.
		printWriter.flush();

		// Request is lazily fired whenever you need to obtain information about
		// response.
		int httpResponseCode = ((HttpURLConnection) connection).getResponseCode();
		String responseString = "";
		Logger.info("sendFeedbackFile() - response code:\t" + httpResponseCode);
		// Codes of 400 and above carry their body on the error stream, and getInputStream throws
		// an IOException for them.
		if (httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
			responseString = readResponse(((HttpURLConnection) connection).getErrorStream());
			Logger.error("sendFeedbackFile() - response: \t" + responseString);
		} else {
			responseString = readResponse(connection.getInputStream());
			Logger.info("sendFeedbackFile() - response: \t" + responseString);
		}
	}

	private String readResponse(InputStream inputStream) throws IOException {
		// The error stream is null when the server answers without a body.
		if (inputStream == null) {
			return "";
		}
		// Lines are joined without their line breaks, so a body of "a\nb" is logged as "ab".
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String response = "";
		String inputLine;
		while ((inputLine = bufferedReader.readLine()) != null) {
			response += inputLine;
		}
		bufferedReader.close();
		return response;
	}
}
