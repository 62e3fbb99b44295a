/*
 * Appends timestamped, level-tagged lines to a log file at a relative path and echoes each line to
 * standard output. The info and error helpers only add a tag before delegating to log, which opens
 * and closes the file on every call.
 */
package de.daldazo.loghelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static String logPath = "logs/upload.log";
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public static void log(String log) {
		try {
			File logFile = new File(logPath);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// The timestamp goes before the level tag, giving lines such as "dd.MM.yyyy HH:mm:ss
			// [INFO] text".
			log = getTimestamp() + " " + log;
			FileWriter fileWriter = new FileWriter(logPath, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(log + "\n");
			bufferedWriter.close();
			System.out.println("feedbacksender.jar - " + log);
		} catch (IOException e) {
			// Write failures are printed to standard error and swallowed, so callers never see
			// them.
			System.err.println(e);
		}
	}

	private static String getTimestamp() {
		return simpleDateFormat.format(new Date());
	}

	public static void error(String log) {
		log("[ERROR] " + log);
	}

	public static void info(String log) {
		log("[INFO] " + log);
	}
}
