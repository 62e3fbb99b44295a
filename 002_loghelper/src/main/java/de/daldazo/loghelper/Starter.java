/*
 * Command-line entry point that uploads the file named by the first argument together with seven
 * further positional values, logging every argument first. Missing arguments become empty strings,
 * so a short argument list still reaches the sender. A failed upload is logged and then reported
 * in a Swing dialog, whose text is chosen by the JVM's user.language property.
 */
package de.daldazo.loghelper;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Starter {

	public static void main(String[] args) {
		RequestSender requestSender = new RequestSender();
		// Positions after the path are incident id, feedback timestamp, vin, product version,
		// importer id, retail id and hardware id, in sendFeedbackFile's parameter order.
		File feedbackFile = new File(getValueFromArgs(args, 0));
		for (String arg : args) {
			Logger.info("Param: \t" + arg);
		}
		// A missing file is only logged, so no dialog appears and nothing is sent.
		if (feedbackFile.exists()) {
			try {
				requestSender.sendFeedbackFile(feedbackFile, getValueFromArgs(args, 1), getValueFromArgs(args, 2), getValueFromArgs(args, 3),
						getValueFromArgs(args, 4), getValueFromArgs(args, 5), getValueFromArgs(args, 6), getValueFromArgs(args, 7));
			} catch (IOException e) {
				Logger.error("main() - e: " + e);
				showErrorMessage();
			}
		} else {
			Logger.error("main() - File " + getValueFromArgs(args, 0) + " does not exist!");
		}
	}

	public static void showErrorMessage() {
		String translation;
		// Languages that are not listed fall back to the English text, which en and fa also use.
		switch (getLanguage()) {
		case "nl":
			translation = "De verbinding {0} kon niet tot stand worden gebracht.";
			break;
		case "fr":
			translation = "Impossible d'ouvrir la connexion {0}.";
			break;
		case "en":
		case "fa":
			translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. Please contact your importer.";
			break;
		case "de":
			translation = "Fehlercode OLGH-1: Die Dateien konnten nicht übermittelt werden. Der Server {0} antwortet nicht. Bitte wenden Sie sich mit diesem Fehlercode an Ihren zuständigen Importeur.";
			break;
		case "ko":
			translation = "링크 {0}를 열 수 없었습니다.";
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
		case "ja":
			translation = "接続 {0} を開くことができなかった。";
			break;
		case "ru":
			translation = "Не удалось открыть соединение {0}.";
			break;
		case "pl":
			translation = "Nie można otworzyć połączenia {0}.";
			break;
		case "da":
			translation = "Forbindelsen {0} kunne ikke oprettes.";
			break;
		case "pt":
			translation = "Não foi possível abrir a ligação {0}.";
			break;
		case "cs":
			translation = "Spojení {0} se nepodařilo otevřít.";
			break;
		case "fi":
			translation = "Yhteyttä {0} ei saatu avattua.";
			break;
		case "es":
			translation = "\tNo se ha podido abrir la conexión {0}.";
			break;
		case "sl":
			translation = "Povezave {0} ni bilo mogoče odpreti.";
			break;
		case "it":
			translation = "Non è stato possibile stabilire la connessione {0}.";
			break;
		case "hu":
			translation = "A {0} összeköttetést nem lehetett megnyitni.";
			break;
		case "el":
			translation = "Η σύνδεση {0} δεν μπόρεσε να ανοίξει.";
			break;
		case "ro":
			translation = "Conexiunea {0} nu a putut fi deschisă.";
			break;
		case "tr":
			translation = "{0} bağlantısı açılamadı.";
			break;
		case "sv":
			translation = "Det gick inte att öppna anslutningen {0}.";
			break;
		case "hr":
			translation = "Vezu {0} nije bilo moguće otvoriti.";
			break;
		default:
			translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. Please contact your importer.";
		}
		try {
			// The platform look and feel makes the dialog resemble native windows, and any failure
			// keeps Swing's default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// keep the default look and feel
		}
		// The {0} placeholder is filled with a fixed quoted server label rather than the actual
		// host.
		JOptionPane.showMessageDialog(null, translation.replace("{0}", "\"LogHelper Feedbackserver\""));
	}

	private static String getLanguage() {
		String language = System.getProperty("user.language");
		// An unset or empty property falls back to en, and longer values keep their first two
		// characters, so "deu" becomes "de".
		if (language == null || language.length() <= 0) {
			language = "en";
		} else if (language.length() > 2) {
			language = language.substring(0, 2);
		}
		return language;
	}

	private static String getValueFromArgs(String[] args, int index) {
		String value = "";
		// A null array or an out-of-range index yields an empty string, so index 7 with four
		// arguments returns "".
		if (args == null || args.length <= index) {
			return value;
		}
		return args[index];
	}
}
