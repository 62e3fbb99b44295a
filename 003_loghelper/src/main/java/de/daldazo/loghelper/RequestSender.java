package de.daldazo.loghelper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Describe the class RequestSender.java of the project LogHarvester.
 * Defines the functions for sending feedback data to the TracePro.
 *
 */
public class RequestSender {
  /**
   * Looks for the 'queue' folder and uploads the feedback data found there
   * together with the feedback archive.
   * 
   * @param feedback   - the feedback to upload
   * @param importerId - the importer ID
   */

  public static void performUploads(Feedback feedback, String importerId) {    
    String odisServicePath = feedback.getOdisServicePath();
    
    // Without a service path there is no queue search. Only the archive is uploaded, since
    // sender() skips the diagprot step when queuePath is null.
    if (null == odisServicePath || odisServicePath.isEmpty()) {
      Logger.info("Uploading the archive...");
      RequestSender.sender(feedback, importerId, null);
      Logger.info("'/queue' folder couldn't be found.");
      
    } else {
      try (Stream<Path> walk = Files.walk(Paths.get(odisServicePath), FileVisitOption.FOLLOW_LINKS)) {
        String pattern = "/queue";
        
        // The walk follows links and has no depth limit. The first path whose lowercased,
        // slash-normalised form ends in "/queue" wins, whether it is a file or a folder. If the
        // root is missing, the walk throws, and the catch below means nothing is uploaded.
        Optional<Path> queueFolder = walk.filter(file -> {
          String absolutePath = file.toFile().getAbsolutePath().replace('\\', '/').toLowerCase();
          return absolutePath.endsWith(pattern);
        }).findFirst();

        if (queueFolder.isPresent()) {
          Path pathToQueue = queueFolder.get();
          
          Logger.info(String.format("Starting collecting feedback from 'queue' in {%s}...", pathToQueue.toFile()));
          RequestSender.sender(feedback, importerId, pathToQueue);
          Logger.info(String.format("Collecting feedback from 'queue' in {%s} completed!", pathToQueue.toFile()));
        } else {
          // The path is swapped to the other install root by prefix. Only the direct child "queue"
          // is tried afterwards, with no walk.
          String dataPath = Starter.DATA_PATH.replace('\\', '/');
          String x86Path = Starter.x86_PATH.replace('\\', '/');

          // if 'odisServicePath' doesn't contain queue folder, try the other installation path:
          // the x86 program path OR the program data path
          String root = odisServicePath.replace('\\', '/').toLowerCase();
          if (root.startsWith(dataPath.toLowerCase())) {
            odisServicePath = x86Path + odisServicePath.substring(dataPath.length());

          } else if(root.startsWith(x86Path.toLowerCase())) {
            odisServicePath = dataPath + odisServicePath.substring(x86Path.length());
          }
          
          Logger.info(String.format("Trying an alternative: {%s} doesn't exist!", odisServicePath));
          Path path = Paths.get(odisServicePath, "queue");
          Logger.info(String.format("Starting collecting feedback from 'queue' in {%s}...", path));
          if (Files.exists(path)) {
            RequestSender.sender(feedback, importerId, path);
            Logger.info(String.format("Collecting feedback from 'queue' in {%s} completed!", path));

          } else {
            Logger.warn(String.format("{%s} doesn't exist!", path));

            // if we can't find the folder using:
            // 1. {'Program Data'} + 'queue'
            // 2. {'Program Data (x86)'} + 'queue'
            // then use {pluginPathOutput} + 'queue'
            path = Paths.get(Starter.retrieveOutputDataPath(), "queue");
            // If none of the three locations has a queue, sender() is not called, so not even the
            // archive is uploaded.
            if (Files.exists(path)) {
              Logger.info(String.format("Starting collecting feedback from 'queue' in {%s}...", path));
              RequestSender.sender(feedback, importerId, path);
              Logger.info(String.format("Collecting feedback from 'queue' in {%s} completed!", path));
            } else {
              Logger.info(String.format("{%s} doesn't exist!", path));
            }
          }
        }
      } catch (IOException | UncheckedIOException e) {
        Logger.error(String.format("[RequestSender] performUploads() - {%s}", Notification.printTrace(e)));
      }
    }
  }
  
  public String getUrl() {
    return url;
  }

  private final String url = "https://upload.example/feedback";
  /**
   * The boundary is random per instance. sender() creates a new RequestSender per upload, so each
   * request gets its own boundary.
   */
  private final String boundary = UUID.randomUUID().toString();
  private final String separator = "\r\n";

  /**
   * Upload the feedback archive to TracePro.
   * 
   * @param feedback - the feedback whose fbckFile is uploaded with its properties in the header.
   */
  public void uploadFeedbackArchive(Feedback feedback) {
    try {
      URL requestUrl = new URL(url + "/incident/uploadfeedbackarchive");
      URLConnection urlConnection = requestUrl.openConnection();
      
      // These headers must be set before doRequest(), which calls getOutputStream(). After that,
      // URLConnection rejects setRequestProperty with IllegalStateException.
      urlConnection.setRequestProperty("fileFbckTimestamp", feedback.getFbckTimestamp());
      urlConnection.setRequestProperty("vin", feedback.getVin());
      urlConnection.setRequestProperty("productversion", feedback.getProductVersion());
      urlConnection.setRequestProperty("retailid", feedback.getRetailId());
      urlConnection.setRequestProperty("hardwareid", feedback.getHardwareId());

      doRequest(urlConnection, feedback.getFbckFile(), feedback.getFbckId(), feedback.getImporterId());
      
    } catch (IOException e) {
        Logger.error(String.format("[RequestSender] uploadFeedbackArchive() - {%s}", Notification.printTrace(e)));
    }
  }

  /**
   * Uploads a file for the given incident and importer. The file is deleted
   * after a successful upload.
   * 
   * @param fileToUpload - {@link File}
   * @param incidentId   - the incident ID
   * @param importerId   - the importer ID
   */
  public void uploadFbckFile(File fileToUpload, String incidentId, String importerId) {
    try {
      URL requestUrl = new URL(url + "/incident/uploadfbckfile");
      URLConnection urlConnection = requestUrl.openConnection();
      
      int httpResponseCode = doRequest(urlConnection, fileToUpload, incidentId, importerId);
      
      // The file is deleted only on 200 or 201. Any other code, including -1, leaves it in place
      // to be uploaded again on a later run.
      if (httpResponseCode == HttpURLConnection.HTTP_OK || httpResponseCode == HttpURLConnection.HTTP_CREATED) {
        Logger.info(String.format("uploadFbckFile() - file: %s; deleted: %s", fileToUpload ,fileToUpload.delete()));
      }
      
    } catch (IOException e) {
      Logger.error(String.format("[RequestSender] uploadFbckFile() - {%s}", Notification.printTrace(e)));
    }
  }
  
  /**
   * Sends a multipart request with the given file.
   * It checks permission for uploading the importer ({@link #checkPermitUpload(String)}).</br></br>
   * @param urlConnection - connection to the target URL
   * @param fileToUpload - file to upload, may be null
   * @param incidentId
   * @param importerId
   * @return HTTP response code, -1 if the request wasn't done
   */
  public int doRequest(URLConnection urlConnection, File fileToUpload, String incidentId, String importerId) {
    // This stays -1 when the importer is denied or an IOException occurs before a response code is
    // read.
    int httpResponseCode = -1;

    // skip the request for denied importers
    if (null == importerId || importerId.length() <= 0 || checkPermitUpload(importerId)) {
      try {
        urlConnection.setRequestProperty("importerid", importerId);
        urlConnection.setRequestProperty("incidentid", incidentId);
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // On an HttpURLConnection, doOutput turns the default GET into a POST.
        urlConnection.setDoOutput(true);

        // write the content of src file to the output stream
        OutputStream outputStream = urlConnection.getOutputStream();
        
        // With no file the body is empty but still opened. checkSendPermission() relies on this to
        // send a bare POST with headers only.
        if(fileToUpload != null) {
          PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
          
          printWriter.append("--" + boundary);
          printWriter.append(separator);
          printWriter.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileToUpload.getName() + "\"");
          printWriter.append(separator);
          printWriter.append("Content-Type: text/html; charset=UTF-8");
          printWriter.append(separator);
          printWriter.append(separator);
          // append() does not trigger autoflush, so the writer is flushed by hand. This keeps the
          // part headers ahead of the raw file bytes written straight to the same stream.
          printWriter.flush();
          
          // The bytes are copied unchanged, not through the writer, so binary content is not
          // re-encoded.
          Files.copy(fileToUpload.toPath(), outputStream);
          outputStream.flush();
          
          printWriter.append(separator);
          printWriter.flush();
          // A trailing "--" after the boundary marks the end of the multipart body.
          printWriter.append("--" + boundary + "--");
          printWriter.flush();
        }

        // get the http response code
        httpResponseCode = ((HttpURLConnection) urlConnection).getResponseCode();
        String responseString = "";

        Logger.info(String.format("doRequest() - response code:\t%d", httpResponseCode));

        // For 4xx and 5xx codes, getInputStream() throws, so the body has to be read from the
        // error stream.
        if (httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
          responseString = readResponse(((HttpURLConnection) urlConnection).getErrorStream());
          Logger.error(String.format("doRequest() - response: \t{%s}", responseString));

        } else {
          responseString = readResponse(urlConnection.getInputStream());
          Logger.info(String.format("doRequest() - response: \t{%s}", responseString));
        }

      } catch (IOException e) {
        Logger.error(String.format("[RequestSender] doRequest() - {%s}", Notification.printTrace(e)));
      }
    }

    return httpResponseCode;
  }
  
  /**
   * Pattern of the denied list: '123,456'
   * 
   * @param importerId - we compare this importer id to a list with denied importer IDs
   * @return FALSE if the importerId in a denied list
   */
  public boolean checkPermitUpload(String importerId) {
    // Matching is exact and case-sensitive on the whole ID. Repeated entries change nothing, since
    // only contains() is used.
    String importerDenied = "444,444,444,444,957,957,E05,L03,MAZ," 
          + "MBU,P65,510,510,510,664,712,712,743,743,743,758,758,759,765,765,766,766";
    
    List<String> importersDenied = new ArrayList<String>();
    if (null != importerDenied && importerDenied.length() > 0) {
      String[] importersDeniedArray = importerDenied.split(",");
      importersDenied = Arrays.asList(importersDeniedArray);
    }
    
    // Returns true when the ID is absent from the list.
    return !importersDenied.contains(importerId);
  }

  private String readResponse(InputStream inputStream) {
    String response = "";
    // The error stream is null when the server answers without a body.
    if (null == inputStream) {
      return response;
    }
    
    try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      int length;
      
      while ((length = inputStream.read(buffer)) != -1) {
        result.write(buffer, 0, length);
      }
      
      // The body is always decoded as UTF-8, whatever charset the server declares.
      response = result.toString(StandardCharsets.UTF_8.displayName());

    } catch (IOException e) {
      Logger.error(String.format("[RequestSender] readResponse() - {%s}", Notification.printTrace(e)));
    }
    
    return response;
  }
  
  /**
   * Checks the possible permission of TracePro to upload the feedback for the importer.
   */
  public int checkSendPermission(String incidentId, String importerId) throws MalformedURLException, IOException {
    // The raw response code is returned with no interpretation. A denied importer yields -1
    // without any request being sent.
    URL requestUrl = new URL(getUrl() + "/importer/permitupload");
    URLConnection urlConnection = requestUrl.openConnection();
    
    int httpResponse = doRequest(urlConnection, null, incidentId, importerId);
    Logger.info(String.format("checkSendPermission() - importerid: %s; httpResponse: %d", importerId, httpResponse));
    
    return httpResponse;
  }

  public static void sender(Feedback feedback, String importerId, Path queuePath) {
    // [0] upload diagprot xml file to TracePro
    if (null != queuePath && queuePath.toFile().exists()) {
      try (Stream<Path> walk = Files.walk(queuePath, FileVisitOption.FOLLOW_LINKS)) {
        String pattern = "_diagprot.xml";

        Set<Path> diagprotFiles = walk.filter(
            f -> f.toFile().getName().equalsIgnoreCase(feedback.getFbckId() + pattern)).collect(Collectors.toSet());

        if (diagprotFiles != null && !diagprotFiles.isEmpty()) {
          diagprotFiles.forEach(p -> new RequestSender().uploadFbckFile(p.toFile(), feedback.getFbckId(), importerId));
        }
      } catch (Exception e) {
        Logger.error(String.format("sender() - Error sending diagprot xml file: %s", Notification.printTrace(e)));
      }
    }

    // [1] check if we have a proper fbckFile
    if (feedback.validateFbckFile()) {
      Logger.info(String.format("sender() - %s", feedback.getFbckFile()));
      new RequestSender().uploadFeedbackArchive(feedback);

    } else {
      Logger.error(String.format("performUploads() - File {%s} does not exist!", feedback.getFbckFile()));
    }
  }
}
