/*
 * Holds the metadata of one feedback record, filled from a JSON string by the constructor and
 * afterwards readable and replaceable through accessors. RequestSender copies these values into
 * upload headers and calls validateFbckFile to decide whether the archive is sent at all.
 */
package de.daldazo.loghelper;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;

import java.io.File;

import org.json.JSONObject;

public class Feedback {

    /**
     * Archive that the upload sends; it stays null until the JSON or a setter provides it, and it
     * is checked on disk only by validateFbckFile.
     */
    private File fbckFile;
    private String fbckId;
    private String fbckTimestamp;
    private String vin;
    private String productVersion;
    private String importerId;
    private String retailerId;
    private String odisServicePath;
    private String hardwareId;

    /**
     * A null or empty string returns at once and leaves every field null. With malformed JSON the
     * JSONObject constructor throws before any field is assigned, so the catch logs the message
     * and trace and the fields likewise stay null. With valid JSON, a missing key gives an empty
     * string for that field rather than null.
     */
    private void setFeedbackProperties(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String file = jsonObject.optString("fbckFile", "");
            if (file != null)
                fbckFile = new File(file);
            fbckId = jsonObject.optString("fbckId", "");
            fbckTimestamp = jsonObject.optString("fbckTimestamp", "");
            vin = jsonObject.optString("vin", "");
            productVersion = jsonObject.optString("productVersion", "");
            importerId = jsonObject.optString("importerId", "");
            // The JSON key read here is retailId, not retailerId; renaming it on either side would
            // leave this field empty.
            retailerId = jsonObject.optString("retailId", "");
            odisServicePath = jsonObject.optString("odisServicePath", "");
            hardwareId = jsonObject.optString("hardwareId", "");
		} catch(RuntimeException e) {
			String message = String.format("setFeedbackProperties() - %s: {%s}", e.getMessage(), jsonString);
			Logger.error(message);
			message = Notification.printTrace(e).toString();
			Logger.error(message);
		}
    }

    /**
     * A null or empty path is logged and ignored, and the earlier file is kept. A path that does
     * not exist is still stored and only logged, so callers rely on validateFbckFile before
     * uploading.
     */
    public void setFbckFile(String fbckFilePath) {
    	if(fbckFilePath == null || fbckFilePath.isEmpty()) {
    		Logger.error("setFbckFile() - fbckFile is NULL or empty");
    		return;
    	}
		
		this.fbckFile = new File(fbckFilePath);
		
		if(!fbckFile.exists()) {
    		String message = String.format("setFbckFile() - fbckFile {%s} does not EXISTS", this.fbckFile);
    		Logger.error(message);
		}
    }


    public File getFbckFile() {
        return fbckFile;
    }

    public void setFbckFile(File fbckFile) {
        this.fbckFile = fbckFile;
    }

    public String getFbckId() {
        return fbckId;
    }
    
    public void setFbckId(String fbckId) {
        this.fbckId = fbckId;
    }

    public String getFbckTimestamp() {
        return fbckTimestamp;
    }

    public void setFbckTimestamp(String fbckTimestamp) {
        this.fbckTimestamp = fbckTimestamp;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getImporterId() {
        return importerId;
    }

    public void setImporterId(String importerId) {
        this.importerId = importerId;
    }

    public String getRetailId() {
        return retailerId;
    }

    public void setRetailerId(String retailId) {
        this.retailerId = retailId;
    }

    public String getOdisServicePath() {
        return odisServicePath;
    }

    public void setExecutablesPath(String odisServicePath) {
        this.odisServicePath = odisServicePath;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * Checks the disk at call time, so the answer can change if the archive is moved or deleted
     * after construction.
     */
    public boolean validateFbckFile() {
        return fbckFile != null && fbckFile.exists();
    }

    public Feedback(String jsonString) {
        setFeedbackProperties(jsonString);
    }


}
