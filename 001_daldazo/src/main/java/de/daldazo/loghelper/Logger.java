/*
 * Appends timestamped lines to logs/upload.log, resolved against the working directory, and echoes
 * each line to standard output. error and info first print the bare text to standard error, then
 * pass it to log with a tag.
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
			File logFile = new File(Logger.logPath);
			if (!logFile.exists()) {
				logFile.createNewFile();
			}

			log = getTimestamp() + " " + log;
			// Append mode keeps earlier entries, and the writer is reopened and closed on every
			// call, so each line reaches the file at once.
			FileWriter fileWriter = new FileWriter(Logger.logPath, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(log + "\n");
			bufferedWriter.close();
			System.out
					.println("feedbacksender.jar - " + log);
		} catch (IOException e) {
		}
	}

	private static String getTimestamp() {
		return Logger.simpleDateFormat.format(new Date());
	}

	public static void error(String log) {
		System.err.println(log);
		Logger.log("[ERROR] " + log);
	}

	public static void info(String log) {
		System.err.println(log);
		Logger.log("[INFO] " + log);
	}

}
