package com.cytelix.xmlserver;

/**
 * XMLServer's public error strings.
 * These are used to retrieve error strings from the current
 * message bundle, if any has been defined for this application,
 * for insertion into the application's output XML.
 * If any error string is added to or removed from this class,
 * the call to XDBApplication.getMsg() should also be changed.
 * The default messages are in the file teXDBMsg.properties.
 * @see com.cytelix.xmlserver.XDBApplication#getMsg(String)
 */
public interface ErrorStrings {

  /* general error message */
  final public static String GEN_MESSAGE   = "0";
  /* XSQL-level errors */
  final public static String NOT_AUTHORIZED= "1";
  /**
   * Each value is a key in the message bundle, so it must stay unique and match its properties
   * entry.
   */
  final public static String XML_GEN       = "2";
  final public static String XSLT_ERROR    = "3";
  final public static String XML_SAVE      = "4";
  /* database access errors */
  final public static String DB_ERROR      = "5";
  /* serialization errors */
  final public static String SERIALIZE     = "6";
  /**
   * Separate keys let an I/O failure and a missing class be reported with different messages.
   */
  final public static String DESERIALIZE1  = "7";
  final public static String DESERIALIZE2  = "8";
  /* DB error shown when max recs reached */
  final public static String MAX_RECORDS   = "9";
  final public static String DOM_ERROR     = "10";

}
