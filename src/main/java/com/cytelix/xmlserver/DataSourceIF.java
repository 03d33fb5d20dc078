package com.cytelix.xmlserver;

import java.util.Enumeration;

/**
 * Interface for all data sources.
 */
public interface DataSourceIF {

  /*
   * Set query for this data source.
   */
  void setQuery(QueryStatementIF qryStatement);

  /*
   * Remove query for this data source.
   */
  void unsetQuery(QueryStatementIF qryStatement);

  /*
   * Get queries for this data source.
   */
  Enumeration getQueries();

  /*
   * Get tag name for the root element of this data source.
   *
   * @return      the tag name.
   */
  String getTag();

  /**
   * Get query parameters.
   * @return List of name-value pairs provided as query parameters
   */
  String[][] getParameters();

  /**
   * Set parameter names and/or values
   * @param parms       parameter list
   */
  void setParameters(String[][] parms);
}
