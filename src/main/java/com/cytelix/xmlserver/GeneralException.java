package com.cytelix.xmlserver;

import java.io.PrintWriter;

/**
 * XMLServer's generic runtime exception.
 * Generic exception for use within XMLServer.
 * On construction, the message and the wrapped exception, if any,
 * are logged using Logger.log().
 * @see com.cytelix.xmlserver.Logger#log
 */

public class GeneralException extends RuntimeException {

  /**
   * Construct a general exception.
   * Used as a wrapper for other exceptions.
   * @param  exc    exception
   * @param  emsg   error message string
   */
  public GeneralException(Throwable exc, String emsg) {
    // With a cause, the cause's message follows on a new line, e.g. "Error parsing parameters", a
    // newline, then the cause's message.
    super(emsg + ((exc != null) ? "\n" + exc.getMessage() : ""));
    // Logged on construction, even if the exception is later caught.
    Logger.log(emsg, exc);
  }

  /**
   * Print information about this exception
   * to the writer supplied.
   *
   * @param writer        the writer supplied
   */
  public void printExceptionInfo(PrintWriter writer) {
    writer.println(getMessage());
  }
}
