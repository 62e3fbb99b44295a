/*
 * Shows a localized error dialog and supplies two helpers: the user's two-letter language code and
 * an exception's stack trace as text. showErrorMessage picks its message from getLanguage,
 * replaces the "{0}" placeholder with a fixed server label, and displays the result in a Swing
 * dialog using the system look and feel. printTrace is what Archiver uses to turn caught
 * exceptions into loggable text.
 */
package de.daldazo.loghelper.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Notification {

	public static void showErrorMessage(){
		String translation;

        // Any language code not listed here falls to the default, which uses the English text.
        switch ( getLanguage() ){
            case "de" : // German
                translation = "Fehlercode OLGH-1: Die Dateien konnten nicht übermittelt werden. Der Server {0} antwortet nicht. Bitte wenden Sie sich mit diesem Fehlercode an Ihren zuständigen Importeur.";
                break;
            case "cs" : // Czech
                translation = "Spojení {0} se nepodařilo otevřít.";
                break;
            case "da" : // Danish
                translation = "Forbindelsen {0} kunne ikke oprettes.";
                break;
            case "el" : // Greek
                translation = "Η σύνδεση {0} δεν μπόρεσε να ανοίξει.";
                break;

            case "en" : // English (US)
            case "fa" : // Farsi (Persian), which has no translation
                translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. Please contact your importer.";
                break;
            case "es" : // Spanish
                translation = "\tNo se ha podido abrir la conexión {0}.";
                break;
            case "fi" : // Finnish
                translation = "Yhteyttä {0} ei saatu avattua.";
                break;
            case "fr" : // French
                translation = "Impossible d'ouvrir la connexion {0}.";
                break;

            case "hr" : // Croatian
                translation = "Vezu {0} nije bilo moguće otvoriti.";
                break;
            case "hu" : // Hungarian
                translation = "A {0} összeköttetést nem lehetett megnyitni.";
                break;
            case "it" : // Italian
                translation = "Non è stato possibile stabilire la connessione {0}.";
                break;
            case "ja" : // Japanese
                translation = "接続 {0} を開くことができなかった。";
                break;
            case "ko" : // Korean
                translation = "링크 {0}를 열 수 없었습니다.";
                break;

            case "nl" : // Dutch
                translation = "De verbinding {0} kon niet tot stand worden gebracht.";
                break;
            case "pl" : // Polish
                translation = "Nie można otworzyć połączenia {0}.";
                break;
            case "pt" : // Portuguese
                translation = "Não foi possível abrir a ligação {0}.";
                break;
            case "ro" : // Romanian
                translation = "Conexiunea {0} nu a putut fi deschisă.";
                break;
            case "ru" : // Russian
                translation = "Не удалось открыть соединение {0}.";
                break;

            case "sl" : // Slovenian
                translation = "Povezave {0} ni bilo mogoče odpreti.";
                break;
            case "sv" : // Swedish
                translation = "Det gick inte att öppna anslutningen {0}.";
                break;
            case "tr" : // Turkish
                translation = "{0} bağlantısı açılamadı.";
                break;
            case "zh" : // Chinese Simplified
                translation = "未能打开连接{0}。";
                break;
            case "zh_CN": // Chinese Simplified
                translation = "未能打开连接{0}。";
                break;
            case "zh_TW": // Chinese Traditional
                translation = "無法打開連接{0}。";
                break;

            default:
                translation = "Errorcode OLGH-1: File could not be transferred. Server {0} is not responding. Please contact your importer.";
                break;
        }

		// If the system look and feel cannot be applied, the error is ignored and the dialog uses
		// Swing's default look.
		try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
		catch ( Exception e) { }
        // With a null parent the dialog is not tied to any window; showMessageDialog is modal and
        // blocks the calling thread until the user dismisses it.
        JOptionPane.showMessageDialog(null, translation.replace("{0}", "\"LogHelper Feedbackserver\""));
	}

	/**
	 * Reads the JVM's user.language property, for example "de". A missing or empty value becomes
	 * "en", and anything longer is cut to its first two characters, so "deu" becomes "de".
	 */
	public static String getLanguage(){
        String language = System.getProperty("user.language");

        if( language == null || language.length() <= 0 ){
            language = "en"; // fallback language
        }
        else if( language.length() > 2 ){
            language = language.substring(0,2); // two-letter language code
        }
        return language;
    }

    /**
     * For a null throwable the returned writer is empty, so calling toString on it yields an empty
     * string rather than failing.
     */
    public static StringWriter printTrace( Throwable t ) {
        StringWriter sw = new StringWriter();
        if( t != null ){
            PrintWriter pw = new PrintWriter( sw );
            t.printStackTrace( pw );
        }
        return sw;
    }
}
