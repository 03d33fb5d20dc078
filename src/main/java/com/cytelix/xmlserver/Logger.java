package com.cytelix.xmlserver;

import javax.servlet.ServletContext;

/**
 * Centralize writing of log messages.
 * Log messages are written to the servlet context's log() function if a
 * context has been set, otherwise to System.err.
 */

public class Logger {

  // level at which messages will be logged (lower values get logged, higher not)
  private static int logLevel = 5;
  
  // context for which messages will be logged (if set, override System.err)
  private static ServletContext ctx = null;

  /**
   * Initialize Logger information
   *
   * @param ctx the servlet
   * @param level the logger level
   */
  static void initLogger(ServletContext ctx, int level) {
    // Static state: the latest call applies to every user of Logger.
    Logger.ctx = ctx;
    Logger.logLevel = level;
  }

  /**
   * Determine if messages of this level will be logged.
   * Useful when the building of a log message is expensive: it's better
   * to build the message and call log() only if it will be written.
   * @param  level level of the message to be logged
   * @return true if messages at this level will be logged, false if not
   */
  public static boolean enable(int level) {
    // Lower levels are more important. With the default of 5, every level up to 5 is logged.
    return (level <= logLevel);
  }

  /**
   * Write provided message into the appropriate log.
   * If the context is set then messages are written to the servlet context's
   * log, otherwise they are written to System.err.
   * @param  msg    the message to be logged
   */
  public static void log(String msg) {
    if (ctx != null) {
      ctx.log(msg);
    }
    else {
      // do it oneself
      System.err.println(msg);
    }
  }

 /**
   * Write provided message into the appropriate log.
   * The message is not logged if messages of requested level are not
   * enabled.
   * @param  msg    the message to be logged
   * @param  level  required logging level for message
   */
  public static void log(String msg, int level) {
    if (enable(level)) log(msg);
  }

  /**
   * Log an error message with the stack trace for an exception.
   */
  public static void log(String msg, Throwable t) {
    // Errors ignore the log level and are always written.
    String emsg = "** ERROR ** " + msg;
    if (ctx != null) {
      ctx.log(emsg, t);
    }
    else {  // do it oneself
      // The stack trace starts on the same line as the message. Without a throwable, a newline
      // ends the line.
      System.err.print(emsg);
      if (t != null)
        t.printStackTrace(System.err);
      else
        System.err.println();
    }
  }
}
