package de.daldazo.loghelper;

import java.io.File;

import org.json.JSONObject;

/**
 *
 * Describe the class Feedback.java of the project LogHarvester.
 * A bean of parameters/information which are sent to TracePro in the request header.
 *
 */
public class Feedback {

  /**
   * The feedback file which required to send to TracePro using the POST method.
   */
  private File fbckFile;

  private String fbckId;
  private String fbckTimestamp;
  private String vin;
  private String productVersion;
  private String importerId;
  /**
   * retailerId, it used as a dealer code to identify the dealer which send the request.
   */
  private String retailerId;
  private String odisServicePath;
  private String hardwareId;

  /**
   * A map with JSON format.</br>
   * <b>Example</b>:</br>
   * <i>setFeedbackProperties({"fbckFile":"fbckFile",
   * "fbckId":"fbckFileId",
   * "fbckTimestamp":"fbckTimestamp",
   * "vin":"vehicle vin",
   * "productVersion":"productVersion",
   * "importerId":"importerId",
   * "retailId":"retailerId",
   * "odisServicePath":"odisServicePath",
   * "hardwareId":"hardwareId"})</i></br>
   * <b>fbckFile:</b> path to a feedback file which has information about triggered new feedback.</br></br>
   * <b>fbckId:</b> the incident ID</br></br>
   * <b>fbckTimestamp:</b> time stamp on which the error occurred.</br></br>
   * <b>vin:</b> the vehicle VIN</br></br>
   * <b>productVersion:</b> the product version</br></br>
   * <b>importerId:</b> the importer ID.</br></br>
   * <b>retailId:</b> retail ID</br></br>
   * <b>odisServicePath:</b> the path where the executables installed (ODIS installation path).</br></br>
   * <b>hardwareId:</b> the hardware ID</br></br>
   *
   * @param jsonString - a JSON string with mentioned properties.
   */
  private void setFeedbackProperties(String jsonString) {
    // A null or empty input leaves every field null, so the getters return null and
    // validateFbckFile() returns false.
    if (null == jsonString || jsonString.isEmpty()) {
      return;
    }
    
    // The constructor never throws on bad JSON. A parse failure is caught below, so the object
    // still exists with every field null, and the error is only logged.
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      
      // A missing key yields the "" default, not null. So fbckFile is set to a File with an empty
      // path instead of being left null, and only exists() in validateFbckFile() can reject it.
      String file = jsonObject.optString("fbckFile", "");
      if (null != file) {
        this.fbckFile = new File(file);
      }
      
      this.fbckId = jsonObject.optString("fbckId", "");
      this.fbckTimestamp = jsonObject.optString("fbckTimestamp", "");
      this.vin = jsonObject.optString("vin", "");
      this.productVersion = jsonObject.optString("productVersion", "");
      this.importerId = jsonObject.optString("importerId", "");
      // The JSON key is "retailId" while the field is retailerId. Callers must send "retailId", or
      // this stays "".
      this.retailerId = jsonObject.optString("retailId", "");
      this.odisServicePath = jsonObject.optString("odisServicePath", "");
      this.hardwareId = jsonObject.optString("hardwareId", "");
      
    } catch (RuntimeException e) {
      Logger.error(String.format("setFeedbackProperties() - %s: {%s}", e.getMessage(), jsonString));
      Logger.error(Notification.printTrace(e).toString());
    }
  }

  /**
   * Set the {@code fbckFile}, the absolute path to the feedback file to be sent.
   *
   * @param fbckFilePath - absolute path to the feedback file.
   */
  public void setFbckFile(String fbckFilePath) {
    // Unlike setFbckFile(File), this logs when the path does not exist but still stores it. A null
    // path leaves the previous value untouched.
    if (null != fbckFilePath) {
      this.fbckFile = new File(fbckFilePath);
      if (!this.fbckFile.exists()) {
        Logger.error(String.format("setFbckFile() - fbckFile {%s} does not EXISTS", this.fbckFile));
      }
    } else {
      Logger.error("setFbckFile() - fbckFile is NULL");
    }
  }

  /**
   * Getter of the <b>fbckFile</b> property.
   *
   * @return The fbckFile. Custom description: fbckFile is the path to the
   *         feedback file to be sent
   */
  public File getFbckFile() {
    return fbckFile;
  }

  /**
   * @param fbckFile The fbckFile to set. Custom description: fbckFile is the path
   *                 to the feedback file to be sent
   */
  public void setFbckFile(File fbckFile) {
    // There is no existence or null check here. validateFbckFile() is the only place the file is
    // checked.
    this.fbckFile = fbckFile;
  }

  /**
   * @return the fbckId
   */
  public String getFbckId() {
    return fbckId;
  }

  /**
   * @param fbckId the fbckId to set
   */
  public void setFbckId(String fbckId) {
    this.fbckId = fbckId;
  }

  /**
   * @return the fbckTimestamp
   */
  public String getFbckTimestamp() {
    return fbckTimestamp;
  }

  /**
   * @param fbckTimestamp the fbckTimestamp to set
   */
  public void setFbckTimestamp(String fbckTimestamp) {
    this.fbckTimestamp = fbckTimestamp;
  }

  /**
   * @return the vin
   */
  public String getVin() {
    return vin;
  }

  /**
   * @param vin the vin to set
   */
  public void setVin(String vin) {
    this.vin = vin;
  }

  /**
   * @return the productVersion
   */
  public String getProductVersion() {
    return productVersion;
  }

  /**
   * @param productVersion the productVersion to set
   */
  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  /**
   * @return the importerId
   */
  public String getImporterId() {
    return importerId;
  }

  /**
   * @param importerId the importerId to set
   */
  public void setImporterId(String importerId) {
    this.importerId = importerId;
  }

  /**
   * @return the retailId
   */
  public String getRetailId() {
    return retailerId;
  }

  /**
   * @param retailId the retailId to set
   */
  public void setRetailerId(String retailId) {
    this.retailerId = retailId;
  }

  /**
   * @return the OdisServicePath - the path where the executables were installed
   *         (ODIS installation path).
   */
  public String getOdisServicePath() {
    return odisServicePath;
  }

  /**
   * @param odisServicePath the odisServicePath to set
   */
  public void setExecutablesPath(String odisServicePath) {
    // This sets odisServicePath, which performUploads() uses as the root of the 'queue' search.
    this.odisServicePath = odisServicePath;
  }

  /**
   * @return the hardwareId
   */
  public String getHardwareId() {
    return hardwareId;
  }

  /**
   * @param hardwareId the hardwareId to set
   */
  public void setHardwareId(String hardwareId) {
    this.hardwareId = hardwareId;
  }

  /**
   * For the feedback to be valid we should have the <b>'fbckFile'</b> field
   * defined and should be an existing file.
   *
   * @return FALSE if fbckFile is not properly defined.
   */
  public boolean validateFbckFile() {
    // Existence is checked at call time, so a file removed after it was set fails here.
    return null != this.fbckFile && this.fbckFile.exists();
  }

  public Feedback(String inputJsonString) {
    this.setFeedbackProperties(inputJsonString);
  }

}
