package de.daldazo.loghelper;

import de.daldazo.loghelper.logging.Logger;
import de.daldazo.loghelper.logging.Notification;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Entry point: asks the server for permission and then hands the incident to RequestSender, which
 * uploads the diagprot XML from the service's queue folder and the archive.
 */
public class Starter {
	public static final String DATA_PATH = "C:\\ProgramData\\Offboard_Diagnostic_Information_System_Service";
	public static final String x86_PATH = "C:\\Program Files (x86)\\Offboard_Diagnostic_Information_System_Service";

	/**
	 * The log and the last queue fallback live under the working directory.
	 */
	public static String retrieveOutputDataPath() {
		return System.getProperty("user.dir");
	}

	/**
	 * args: 0 archive file, 1 incident id, 2 timestamp, 3 vin, 4 product
	 * version, 5 importer id, 6 retail id, 7 hardware id, 8 service path
	 */
	public static void main(String[] args) {
		Logger.info("main() - START");
		for (String param : args) {
			Logger.info("main() - Param: \t" + param);
		}

		String incidentId = getValueFromArgs(args, 1);
		String importerId = getValueFromArgs(args, 5);
		String odisServicePath = getValueFromArgs(args, 8);
		
		// Missing arguments come back as "" and fail here, so nothing is sent unless the incident
		// id, importer id and service path are all present.
		if (checkString(incidentId) && checkString(odisServicePath) && checkString(importerId)) {

			RequestSender requestSender = new RequestSender();
			try {
				int httpStatusCode = requestSender.checkSendPermission(incidentId, importerId);
				
				// Only 202 counts as permission; -1 from a blocked importer or any other code only
				// logs OLGH-2.
				if (HttpURLConnection.HTTP_ACCEPTED == httpStatusCode) {
					// send archive and feedback file
					Starter.performUploads(odisServicePath, incidentId, importerId, args);
				}
				else {
					Logger.info("main() - Message: \t+OLGH-2: httpStatusCode: " + httpStatusCode);
				}
			} catch (IOException e) {
				// permission is not sure, therefore no archive will send
				Logger.info("main() - Message: \t+OLGH-1");
				Notification.showErrorMessage();
			}
		} else {
			Logger.error("main() - incidentId: " + incidentId);
			Logger.error("main() - importerId: " + importerId);
			Logger.error("main() - odisServicePath: " + odisServicePath);
		}
		Logger.info("main() - END");
		Logger.info("");
	}
	
	private static void performUploads(String odisServicePath, String incidentId, String importerId, String[] args) {
		Feedback feedback = new Feedback(null);
		feedback.setFbckFile(getValueFromArgs(args, 0));
		feedback.setFbckId(incidentId);
		feedback.setFbckTimestamp(getValueFromArgs(args, 2));
		feedback.setVin(getValueFromArgs(args, 3));
		feedback.setProductVersion(getValueFromArgs(args, 4));
		feedback.setImporterId(importerId);
		feedback.setRetailerId(getValueFromArgs(args, 6));
		feedback.setHardwareId(getValueFromArgs(args, 7));
		feedback.setExecutablesPath(odisServicePath);
		RequestSender.performUploads(feedback, importerId);
	}
	
	private static boolean checkString(String str) {
		if (null != str && str.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Shows a localized error popup if the archive upload failed
	 */
	public static void showErrorMessage() {
		String translation = "";
		// Only the two-letter language code is used, so the zh_CN and zh_TW cases never match;
		// those users get the plain zh text.
		switch (Starter.getLanguage()) {
		case "cs":
			translation = "Spojení {0} se nepodařilo otevřít.";
			break;
		case "da":
			translation = "Forbindelsen {0} kunne ikke oprettes.";
			break;
		case "de":
			translation = "Fehlercode OLGH-1: Die Dateien konnten nicht übermittelt werden. "
					+ "Der Server {0} antwortet nicht. Bitte wenden Sie sich mit diesem "
					+ "Fehlercode an Ihren zuständigen Importeur.";
			break;
		case "el":
			translation = "Η σύνδεση {0} δεν μπόρεσε να ανοίξει.";
			break;
		case "en":
		// Farsi has no translation and gets the English text.
		case "fa":
			translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. "
					+ "Please contact your importer.";
			break;
		case "es":
			translation = "\tNo se ha podido abrir la conexión {0}.";
			break;
		case "fi":
			translation = "Yhteyttä {0} ei saatu avattua.";
			break;
		case "fr":
			translation = "Impossible d'ouvrir la connexion {0}.";
			break;
		case "hr":
			translation = "Vezu {0} nije bilo moguće otvoriti.";
			break;
		case "hu":
			translation = "A {0} összeköttetést nem lehetett megnyitni.";
			break;
		case "it":
			translation = "Non è stato possibile stabilire la connessione {0}.";
			break;
		case "ja":
			translation = "接続 {0} を開くことができなかった。";
			break;
		case "ko":
			translation = "링크 {0}를 열 수 없었습니다.";
			break;
		case "nl":
			translation = "De verbinding {0} kon niet tot stand worden gebracht.";
			break;
		case "pl":
			translation = "Nie można otworzyć połączenia {0}.";
			break;
		case "pt":
			translation = "Não foi possível abrir a ligação {0}.";
			break;
		case "ro":
			translation = "Conexiunea {0} nu a putut fi deschisă.";
			break;
		case "ru":
			translation = "Не удалось открыть соединение {0}.";
			break;
		case "sl":
			translation = "Povezave {0} ni bilo mogoče odpreti.";
			break;
		case "sv":
			translation = "Det gick inte att öppna anslutningen {0}.";
			break;
		case "tr":
			translation = "{0} bağlantısı açılamadı.";
			break;
		case "zh":
			translation = "未能打开连接{0}。";
			break;
		case "zh_CN":
			translation = "未能打开连接{0}。";
			break;
		case "zh_TW":
			translation = "無法打開連接{0}。";
			break;
		default:
			translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. "
					+ "Please contact your importer.";
			break;
		}

		// A look-and-feel failure only leaves the default Swing look; the dialog is shown either
		// way.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// no Look and Feel
		}

		// {0} is replaced with the quoted fixed server label, never with the real URL.
		JOptionPane.showMessageDialog(null, translation.replace("{0}", "\"LogHelper Feedbackserver\""));
	}

	/**
	 * Get user language
	 */
	private static String getLanguage() {
		String language = System.getProperty("user.language");
		if (null != language && language.length() > 0) {
			// Keeps only the first two characters of the language, matching the switch keys.
			if (language.length() > 2) {
				language = language.substring(0, 2);
			}
		} else {
			language = "en";
		}
		return language;
	}

	/**
	 * Return the value on args position i. If it doesn't exist, "" will be
	 * returned.
	 * 
	 * @param args
	 *            parameters word in cmd
	 * @param i
	 *            position in args
	 * @return value on position i or is not exist ""
	 */
	private static String getValueFromArgs(String[] args, int i) {
		String value = "";
		// The length check keeps a short or null args array from throwing.
		if (null != args && args.length > i) {
			value = args[i];
		}
		return value;
	}
}
