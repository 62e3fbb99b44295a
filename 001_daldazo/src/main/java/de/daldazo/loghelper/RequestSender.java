/*
 * Posts files and incident metadata to a feedback server as HTTP multipart form data. Each upload
 * method joins the base url with an endpoint path, sets headers and hands the connection to
 * doRequest. doRequest checks the importer against a fixed deny list, adds the importer and
 * incident headers, writes the body, then reads and logs the response. checkSendPermission takes
 * the same path without a file.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RequestSender {
	String url = "https://feedbackserver.example/feedbackapi";
	/**
	 * One boundary serves every request this instance sends, and a random UUID is unlikely to
	 * occur inside the uploaded bytes.
	 */
	String boundary = UUID.randomUUID().toString();
	String separator = "\r\n";

	public RequestSender() {

	}
	public RequestSender(String newUrl) {
		this.url = newUrl;
	}

	public void uploadFeedbackArchive(File feedbackFile, String incidentId, String fileFbckTimestamp, String vin,
			String productVersion, String importerId, String retailId, String hardwareId)
					throws MalformedURLException, IOException {

		URLConnection connection = new URL(url + "/incident/uploadfeedbackarchive").openConnection();
		
		connection.setRequestProperty("fileFbckTimestamp", fileFbckTimestamp);
		connection.setRequestProperty("vin", vin);
		connection.setRequestProperty("productversion", productVersion);
		connection.setRequestProperty("retailid", retailId);
		connection.setRequestProperty("hardwareid", hardwareId);
		this.doRequest(connection, feedbackFile, incidentId, importerId);
	}

	public void uploadFbckFile(File fileToUpload, String incidentId, String importerId)
			throws MalformedURLException, IOException {
		URLConnection connection = new URL(url + "/incident/uploadfbckfile").openConnection();

		int httpResponseCode = this.doRequest(connection, fileToUpload, incidentId, importerId);
		// The delete runs while the log message is built, so the logged boolean is its result and
		// a failed delete raises nothing.
		if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
			Logger.info("uploadFbckFile() - file: " + fileToUpload.getAbsolutePath() 
					+ "; deleted: " + fileToUpload.delete());
		}
	}
	public void uploadDiagprot(File fileToUpload, String incidentId, String importerId)
			throws MalformedURLException, IOException {
		URLConnection connection = new URL(url + "/incident/uploaddiagprot").openConnection();

		int httpResponseCode = this.doRequest(connection, fileToUpload, incidentId, importerId);
		if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
			Logger.info("uploadFbckFile() - file: " + fileToUpload.getAbsolutePath()
			+ "; deleted: " + fileToUpload.delete());
		}
	}

	public int doRequest(URLConnection connection, File fileToUpload, String incidentId, String importerId)
			throws IOException {
		// -1 comes back when the importer is denied, before any header or body is written, so
		// neither upload method deletes its file.
		int httpResponseCode = -1;

		// A null or empty importer id skips the deny-list check and still sends the request.
		if (null != importerId && importerId.length() > 0) {
			if (!this.checkPermitUpload(importerId)) {
				return httpResponseCode;
			}
		}

		connection.setRequestProperty("importerid", importerId);
		connection.setRequestProperty("incidentid", incidentId);

		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// setDoOutput lets getOutputStream be used and turns an HTTP request into a POST.
		connection.setDoOutput(true);

		OutputStream outputStream = connection.getOutputStream();
		if (fileToUpload != null) {
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
			printWriter.append("--" + boundary);
			printWriter.append(separator);
			printWriter.append(
					"Content-Disposition: form-data; name=\"file\"; filename=\"" + fileToUpload.getName()
							+ "\"");
			printWriter.append(separator);
			printWriter.append("Content-Type: text/html; charset=UTF-8");
			printWriter.append(separator);
			printWriter.append(separator);
			// Flushing here keeps the part headers ahead of the raw file bytes, which Files.copy
			// writes straight to the underlying stream. After that come the CRLF and the closing
			// boundary with its extra two dashes.
			printWriter.flush();

			Files.copy(fileToUpload.toPath(), outputStream);
			outputStream.flush();

			printWriter.append(separator);
			printWriter.flush();

			printWriter.append("--" + boundary + "--");
			printWriter.flush();
		}

		// getResponseCode completes the request. Codes of 400 and above are read from the error
		// stream because getInputStream would throw for them.
		httpResponseCode = ((HttpURLConnection) connection).getResponseCode();
		String responseString = "";
		Logger.info("doRequest() - response code:\t" + httpResponseCode);
		if (httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
			responseString = readResponse(((HttpURLConnection) connection).getErrorStream());
			Logger.error("doRequest() - response: \t" + responseString);
		} else {
			responseString = readResponse(connection.getInputStream());
			Logger.info("doRequest() - response: \t" + responseString);
		}

		return httpResponseCode;
	}

	/**
	 * Check if the importer is blocked for uploading data to server.
	 */
	public boolean checkPermitUpload(String importerId) {
		// Splitting on commas gives exact, case-sensitive entries, so duplicates change nothing
		// and an id is denied only if it equals one entry.
		String importerDenied = "444,444,444,444,957,957,E05,L03,MAZ,MBU,P65,"
				+ "510,510,510,664,712,712,743,743,743,758,758,759,765,765,766,766";
		List<String> importersDenied = new ArrayList<String>();
		if (null != importerDenied && importerDenied.length() > 0) {
			String[] importersDeniedArray = importerDenied.split(",");
			importersDenied = new ArrayList<String>(Arrays.asList(importersDeniedArray));
		}

		return !(importersDenied.contains(importerId));
	}

	/**
	 * Lines are joined without their line breaks, so a multi-line body is logged as one line.
	 */
	private String readResponse(InputStream inputStream) throws IOException {
		// The error stream is null when the server answers without a body.
		if (inputStream == null) {
			return "";
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String response = "";
		String line;
		while ((line = bufferedReader.readLine()) != null) {
			response += line;
		}
		bufferedReader.close();
		return response;
	}

	public String getUrl() {
		return url;
	}

	public int checkSendPermission(String incidentId, String importerId)
			throws MalformedURLException, IOException {
		URLConnection urlConnection = new URL(this.url + "/importer/permitupload").openConnection();

		// With a null file the output stream is still opened and only headers go out. The returned
		// code is also -1 when the deny list blocks the importer.
		int httpResponse = this.doRequest(urlConnection, null, incidentId, importerId);
		Logger.info("checkSendPermission() - importerid:" + importerId + "; httpResponse: " + httpResponse);
		return httpResponse;
	}

}
