/*
 * Appends timestamped, level-tagged lines to one log file under the program's output data folder,
 * and echoes each message to the console. The path is fixed once when the class loads, and the
 * file is created then if it is missing; every later write opens the file in append mode and
 * closes it again.
 */
package de.daldazo.loghelper.logging;

import de.daldazo.loghelper.Starter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static String logPath;

	static {
		logPath = Starter.retrieveOutputDataPath() + "/loghelper/logs/upload.log";

		if (!Files.exists(Paths.get( logPath ), LinkOption.NOFOLLOW_LINKS)) {
			// Parent folders are created first, because createNewFile fails when its directory
			// does not exist.
			Paths.get( logPath ).toFile().getParentFile().mkdirs();

			try {
				Paths.get( logPath ).toFile().createNewFile();
				String s = String.format( "Upload log file path: {%s}", logPath );
				System.out.println( s );

			} catch ( IOException e) {
				String s = String.format( "feedbacksender.jar - %s", e.getMessage() );
				System.err.println( s );
				e.printStackTrace();
			}
		}
	}

	public static void log( String log ) {
		// Only APPEND is given, without CREATE, so if the file is missing the open fails, the line
		// is lost, and only a short note goes to stderr.
		try (BufferedWriter bufferedWriter = Files.newBufferedWriter( Paths.get( logPath ), StandardOpenOption.APPEND)) {

			// A written line looks like "dd.MM.yyyy HH:mm:ss [INFO] message".
			log = getTimestamp() + " " + log;
			bufferedWriter.write( log + "\n" );

		} catch ( IOException e) {
			String s = String.format( "log() - %s", e.getMessage() );
			System.err.println( s );
		}
	}

	private static String getTimestamp() {
		// A fresh formatter is made on each call, so no SimpleDateFormat instance is shared
		// between threads.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return simpleDateFormat.format( new Date() );
	}

	/**
	 * Errors are echoed to stderr, while info and warn messages go to stdout.
	 */
	public static void error( String log ) {
		System.err.println( log );
		String s = String.format( "[ERROR] %s", log );
		log( s );
	}

	public static void info( String log ) {
		System.out.println( log );
		String s = String.format( "[INFO] %s", log );
		log( s );
	}

	public static void warn( String log ) {
		System.out.println( log );
		String s = String.format( "[WARN] %s", log );
		log( s );
	}
}
