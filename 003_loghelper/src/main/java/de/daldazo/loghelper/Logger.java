package de.daldazo.loghelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Describe the class Logger.java of the project LogHarvester.
 * The purpose of this class to do some logging into the file.
 * @see Logger#logPath - the path to the log file
 *
 */
public class Logger {
  /**
   * This is resolved once when the class loads. Starter.retrieveOutputDataPath() must already
   * return the right value before the first log call.
   */
  private static String logPath =  Starter.retrieveOutputDataPath() + "/loghelper/logs/upload.log";

  static {
    // The file is created once up front because log() opens it with APPEND and without CREATE.
    // That open fails with an IOException if the file is missing.
    if(!Files.exists(Paths.get(Logger.logPath), LinkOption.NOFOLLOW_LINKS)) {
      Paths.get(Logger.logPath).toFile().getParentFile().mkdirs();

      try {
        Paths.get(Logger.logPath).toFile().createNewFile();
      } catch (IOException e) {
        System.err.println("feedbacksender.jar - " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
  
  public static void log(String log) {
    // Each call opens, writes and closes the file, so every line is flushed on its own. Write
    // failures go only to stderr and are never rethrown.
    try (BufferedWriter bufferedWriter = Files.newBufferedWriter(Paths.get(Logger.logPath), StandardOpenOption.APPEND)) {
      log = getTimestamp() + " " + log;
      bufferedWriter.write(log + "\n");
    } catch (IOException e) {
      System.err.println("log() - " + e.getMessage());

    }
  }

  private static String getTimestamp() {
    // A new formatter is created per call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    return simpleDateFormat.format(new Date());
  }
  
  /**
   * Write in the log file message with text: "[ERROR] 'your text'". Also show it in console.
   * @param log - the text to put into the log file.
   */
  public static void error(String log) {
    // Errors go to stderr, while info and warn go to stdout.
    System.err.println(log);
    Logger.log("[ERROR] " + log);
  }
  
  /**
   * Write in log: "[INFO] 'your text'". Also show it in console.
   * @param log - the text
   */
  public static void info(String log) {
    System.out.println(log);
    Logger.log("[INFO] " + log);
  }
  
  /**
   * The same as {@code info(String log)}, but with [WARN] label.
   * @param log - the text
   */
  public static void warn(String log) {
    System.out.println(log);
    Logger.log("[WARN] " + log);
  }

}
