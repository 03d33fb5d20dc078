package com.cytelix.xmlserver;

import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base abstract class for database implementations.
 * A message bundle can be set up to be used to construct
 * a database error for display on the client application.
 * Derived class method genQueryStatement should return
 * a complete SELECT statement from passed arguments describing
 * the select fields, the table list, and the following
 * optional arguments in the order shown:
 * - DISTINCT keyword
 * - WHERE condition
 * - ORDER BY field list
 * - GROUP BY field list
 * - Offset of the first record to return
 * - Maximum number of records to return
 * @see  com.cytelix.xmlserver.mysql.DBMySQL
 * @see  com.cytelix.xmlserver.oracle.DBOracle
 */
public abstract class DBVendorAC implements DBVendorIF {

  protected ResourceBundle messages = null;


  /**
   * Derived classes return a bundle base name to enable message lookup. Null keeps the plain
   * SQLException message.
   */
  protected String setBundleName() {
    return null;
  }

  /**
   * Get SQLException error info.
   * If the child class has defined a valid message bundle,
   * use the returned error code to retrieve the
   * corresponding formatted database error.
   * Otherwise use the standard SQLException error message.
   * @param   e  SQL exception
   * @return  error information
   */
  public String getErrorInfo(SQLException e)
  {
    String errMsg = "";
    if (setBundleName() != null) {
      // The bundle is loaded once on first use and kept, even if setBundleName later returns
      // another name.
      if (messages == null)
        messages = ResourceBundle.getBundle(setBundleName(), Locale.getDefault());
      int errCode = e.getErrorCode();
      try {
        // The key is the decimal vendor error code, e.g. code 1045 looks up "1045". A missing key
        // falls back to "0", then to the exception's own message.
        errMsg = messages.getString(Integer.toString(errCode));
      }
      catch (MissingResourceException ex1) {
        try {
          errMsg = messages.getString("0");  // generic error
        }
        catch (MissingResourceException ex2) {
          errMsg = e.getMessage();
        }
      }
      if (Logger.enable(5))
        Logger.log("getErrorInfo(): " + errMsg);
    }
    else {
      errMsg = (e == null) ? "Database operation failed" : e.getMessage();
    }
    return errMsg;
  }

  public abstract String genQueryStatement(FieldInfo[] fields, TableInfo[] table,
                                           boolean distinct, String where, String order,
                                           String group, String offset, String limit);
}
