/*
 * Uploads feedback data to an HTTP service as multipart requests. performUploads looks for a queue
 * folder for the feedback's service path. sender then posts every matching diagnostic XML file
 * from that folder and, after them, the feedback archive. Each upload goes through doRequest,
 * which skips importers on a local deny list, writes the headers and optional file body, and logs
 * the response. The base address comes from a system property, and each instance uses its own
 * random multipart boundary.
 */
package de.daldazo.loghelper;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RequestSender {

	/**
	 * Picks the queue folder in three steps. First it takes the first entry below the service path
	 * whose normalized path ends in /queue. Next it tries a queue folder under the same path with
	 * its data and x86 roots swapped, and last one under the output data path. An empty path skips
	 * the search and uploads only the archive. A start path that cannot be walked throws, so
	 * control lands in the catch and nothing is uploaded.
	 */
	public static void performUploads(Feedback feedback, String importerId) {
		String path = feedback.getOdisServicePath();

		if (path == null || path.isEmpty()) {
			Logger.info("Uploading the archive...");
			sender(feedback, importerId, null);
		} else {
			try (Stream<Path> walk = Files.walk(Paths.get(path), FileVisitOption.FOLLOW_LINKS)) {
				String folder = "/queue";

				Optional<Path> queueFolder = walk
						.filter(file -> {
							// Backslashes become slashes and the text is lowered, so Windows paths
							// in any case match /queue. A plain file named queue matches as well.
							String f = file.toFile().getAbsolutePath().replace('\\', '/').toLowerCase();
							return f.endsWith(folder);
						})
						.findFirst();

				if (queueFolder.isPresent()) {
					Path queue = queueFolder.get();
					String message = String.format("Starting collecting feedback from 'queue' in {%s}...", queue.toFile());
					Logger.info(message);
					sender(feedback, importerId, queue);
					message = String.format("Collecting feedback from 'queue' in {%s} completed!", queue.toFile());
					Logger.info(message);
				} else {
					String dataPath = Starter.DATA_PATH.replace('\\', '/');
					String x86Path = Starter.x86_PATH.replace('\\', '/');

					// switch between the data and the x86 installation path
					String root = path.replace('\\', '/').toLowerCase();
					if (root.startsWith(dataPath.toLowerCase())) {
						// Only the first root that matches is swapped, whatever its case and slashes.
						path = x86Path + path.substring(dataPath.length());
					} else if (root.startsWith(x86Path.toLowerCase())) {
						path = dataPath + path.substring(x86Path.length());
					}

					// The logged path is the swapped one. When neither root matches, path is
					// unchanged and the same location is probed again for a queue child.
					String message = String.format("Trying an alternative: {%s} doesn't exist!", path);
					Logger.info(message);

					Path queue = Paths.get(path, "queue");
					message = String.format("Starting collecting feedback from 'queue' in {%s}...", queue);
					Logger.info(message);

					if (Files.exists(queue)) {
						sender(feedback, importerId, queue);
						message = String.format("Collecting feedback from 'queue' in {%s} completed!", queue);
						Logger.info(message);
					} else {
						message = String.format("{%s} doesn't exist!", queue);
						Logger.warn(message);
						// This is the last fallback. When it is missing too, sender is not called,
						// so neither the diagnostic files nor the archive are sent.
						queue = Paths.get(Starter.retrieveOutputDataPath(), "queue");
						if (Files.exists(queue)) {
							message = String.format("Starting collecting feedback from 'queue' in {%s}...", queue);
							Logger.info(message);
							sender(feedback, importerId, queue);
							message = String.format("Collecting feedback from 'queue' in {%s} completed!", queue);
							Logger.info(message);
						} else {

							message = String.format("{%s} doesn't exist!", queue);
							Logger.info(message);
						}
					}
				}
			} catch (IOException | UncheckedIOException e) {
				String message = String.format("[RequestSender] performUploads() - {%s}", Notification.printTrace(e));
				Logger.error(message);
			}
		}
	}

	/**
	 * Base address of the service, read per instance from the loghelper.url system property, with
	 * a built-in default.
	 */
	private final String url = System.getProperty("loghelper.url", "https://upload.example/service");
	/**
	 * Random per instance, so requests from different RequestSender objects use different
	 * multipart delimiters.
	 */
	private final String boundary = UUID.randomUUID().toString();
	private final String separator = "\r\n";

	/**
	 * Sends the archive with the feedback's own importer id, not the one passed to performUploads,
	 * plus five metadata headers. The response code is discarded.
	 */
	public void uploadFeedbackArchive(Feedback feedback) {
		try {
			URL urlObj = new URL(getUrl() + "/incident/uploadfeedbackarchive");
			URLConnection connection = urlObj.openConnection();
			connection.setRequestProperty("fileFbckTimestamp", feedback.getFbckTimestamp());
			connection.setRequestProperty("vin", feedback.getVin());
			connection.setRequestProperty("productversion", feedback.getProductVersion());
			connection.setRequestProperty("retailid", feedback.getRetailId());
			connection.setRequestProperty("hardwareid", feedback.getHardwareId());
			doRequest(connection, feedback.getFbckFile(), feedback.getFbckId(), feedback.getImporterId());
		} catch (IOException e) {
			String message = String.format("[RequestSender] uploadFeedbackArchive() - {%s}", Notification.printTrace(e));
			Logger.error(message);
		}
	}

	public void uploadFbckFile(File fileToUpload, String incidentId, String importerId) {
		try {
			URL urlObj = new URL(getUrl() + "/incident/uploadfbckfile");
			URLConnection connection = urlObj.openConnection();
			int httpResponseCode = doRequest(connection, fileToUpload, incidentId, importerId);
			// The local file is deleted only on 200 or 201. Any other code, including -1 from a
			// local refusal or an I/O failure, leaves it on disk.
			if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
				String message = String.format("uploadFbckFile() - file: %s; deleted: %s", fileToUpload, fileToUpload.delete());
				Logger.info(message);
			}
		} catch (IOException e) {
			String message = String.format("[RequestSender] uploadFbckFile() - {%s}", Notification.printTrace(e));
			Logger.error(message);
		}
	}

	/**
	 * Returns the HTTP status, or -1 when the importer is refused locally or an I/O error occurs
	 * before a status is read. A null or empty importer id skips the deny-list check. Headers must
	 * be set before getOutputStream, which starts the request; with a null file the body stays
	 * empty.
	 */
	public int doRequest(URLConnection connection, File fileToUpload, String incidentId, String importerId) {
		
		int httpResponseCode = -1;
		if((importerId != null) && (importerId.length() > 0) && !isAllowedToUpload(importerId)) {
			return httpResponseCode;
		}
		
		try {
			connection.setRequestProperty("importerid", importerId);
			connection.setRequestProperty("incidentid", incidentId);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setDoOutput(true);
			OutputStream outputStream = connection.getOutputStream();

			if (fileToUpload != null) {
				// Autoflush acts only on println, so each part is flushed by hand before raw bytes
				// go to the shared stream. Otherwise buffered header text would land after the
				// file content.
				PrintWriter writer = new PrintWriter(
						new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
				writer.append("--" + boundary).append(separator);
				writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileToUpload.getName()
						+ "\"").append(separator);
				writer.append("Content-Type: text/html; charset=").append(StandardCharsets.UTF_8.name())
						.append(separator);
				writer.append(separator).flush();

				Files.copy(fileToUpload.toPath(), outputStream);   // raw bytes, so the file's charset is kept
				outputStream.flush();

				// Closing sequence: a CRLF ends the file part, and the boundary with two trailing
				// dashes ends the body.
				writer.append(separator).flush();
				writer.append("--" + boundary + "--").flush();
			}

			// Reading the status completes the request. Codes of 400 and above carry their body on
			// the error stream, and the others on the input stream.
			httpResponseCode = ((HttpURLConnection) connection).getResponseCode();
			String responseString = "";
			Logger.info(String.format("doRequest() - response code:\t%d", httpResponseCode));
			if (httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				responseString = readResponse(((HttpURLConnection) connection).getErrorStream());
	            Logger.error(String.format("doRequest() - response: \t{%s}", responseString));
			}
			else {
				responseString = readResponse(connection.getInputStream());
				Logger.info(String.format("doRequest() - response: \t{%s}", responseString));
			}

		} catch (IOException e) {
			String message = String.format("[RequestSender] doRequest() - {%s}", Notification.printTrace(e));
			Logger.error(message);
		}
        return httpResponseCode;
	}
    
    /**
     * Returns false for a null id. Otherwise it returns true unless the trimmed id equals,
     * ignoring case, an entry of the comma-separated deny list. The HashSet drops the repeated
     * entries.
     */
    public boolean isAllowedToUpload(String importerId) {

    	if (importerId != null) {

    		String importerDenied = "444,444,444,444,957,957,E05,L03,MAZ,MBU,P65,664,712,712,765,765";
    		Collection<String>importersDenied = Collections.emptyList();
    		
    		if(importerDenied != null && importerDenied.length() > 0) {
    			importersDenied = new HashSet<String>(Arrays.asList(importerDenied.split(",")));
    		}
			
    		return !importersDenied.parallelStream().anyMatch(importerId.trim()::equalsIgnoreCase);
    	} else {
            return false;
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. On a read error, it returns what it has
     * so far only if the failure comes after toString(), so usually an empty string. A null stream,
     * the error stream of an answer without body, gives an empty string.
     */
    private String readResponse(InputStream inputStream)   {
        String response = "";
        if (inputStream == null) {
            return response;
        }
		try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
			    result.write(buffer, 0, length);
			}
			response = result.toString(StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			String message = String.format("[RequestSender] readResponse() - {%s}", Notification.printTrace(e));
			Logger.error(message);
		}
		return response;
	}

    
	/**
	 * Sends a header-only request with no file to the permission endpoint and returns its status.
	 * The result is -1 if the importer is refused locally or the request fails.
	 */
	public int checkSendPermission(String incidentId, String importerId) throws MalformedURLException, IOException {

        URL urlObj = new URL(getUrl() + "/importer/permitupload");

        URLConnection connection = urlObj.openConnection();

        int httpResponse = doRequest(connection, null, incidentId, importerId);
		
		String message = String.format("checkSendPermission() - importerid: %s; httpResponse: %d", importerId, httpResponse);
		Logger.info(message);
		
		return httpResponse;
	}


    /**
     * The diagnostic XML uploads come first, and each uses a new RequestSender with its own
     * boundary. A failure there is logged and does not stop the archive upload that follows.
     */
    public static void sender(Feedback feedback, String importerId, Path path) {

		if (path != null && path.toFile().exists()) {
			try (Stream<Path> walk = Files.walk(path, FileVisitOption.FOLLOW_LINKS)) {
				String pattern = "_diagprot.xml";
				Set<Path> diagprotFiles = walk
						.filter(f -> f.toFile().getName().equalsIgnoreCase(feedback.getFbckId() + pattern))
						.collect(Collectors.toSet());

				if (diagprotFiles != null && !diagprotFiles.isEmpty()) {
					diagprotFiles.forEach(p -> new RequestSender().uploadFbckFile(p.toFile(), feedback.getFbckId(), importerId));
				}
			} catch(Exception e) {
				String msg = String.format("sender() - Error sending diagprot xml file: %s",
						Notification.printTrace(e));
				Logger.error(msg);
			}
		}


		// The archive goes out only if its file exists at this moment; otherwise an error is
		// logged under the performUploads name.
		if (feedback.validateFbckFile()) {

			String msg = String.format("sender() - %s", feedback.getFbckFile());
			Logger.info(msg);

			new RequestSender().uploadFeedbackArchive(feedback);
		} else {
			String message = String.format("performUploads() - File {%s} does not exist!", feedback.getFbckFile());
			Logger.error(message);
		}
	}

	public String getUrl() {
		return url;
	}
}
