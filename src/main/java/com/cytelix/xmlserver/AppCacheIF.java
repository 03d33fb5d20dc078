package com.cytelix.xmlserver;

/**
 * XMLServer cache interface.
 * Provides last-modified information to help with cache invalidation.
 * An implementation of this interface can be used by application servlets.
 * @see FetchServletAC
 */
public interface AppCacheIF {
  /**
   * Return the time the table was last modified.
   * Retrieve last-modified date-time of a table or composite table.
   * Argument string is a comma-separated list of table names.
   * @param  tblName  database table name
   */
  long tblLastModified(String tblName);
}
