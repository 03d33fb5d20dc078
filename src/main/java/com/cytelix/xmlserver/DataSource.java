package com.cytelix.xmlserver;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Encapsulates information for a data source in the schema.
 * Base class for both table and query data sources.
 */
public class DataSource implements DataSourceIF {
  private Vector queries = new Vector();
  /**
   * Null until setParameters is called. The array is stored as given, for the calling thread:
   * a cached data source is shared by concurrent requests.
   */
  private ThreadLocal parameters = new ThreadLocal();

  /**
   * Makes this data source the parent of the query and of every nested subquery, at any depth.
   */
  private void setParent(QueryStatementIF qry) {
    qry.setParent(this);
    Enumeration subQueries = qry.getSubQueries();
    // A null enumeration means the query has no subqueries.
    while (subQueries != null && subQueries.hasMoreElements()) {
      QueryStatementIF subQry = ((SubQuery)subQueries.nextElement()).getQuery();
      setParent(subQry);
    }
  }

  /*
   * Set query for this data source.
   */
  public void setQuery(QueryStatementIF qryStatement) {
    queries.add(qryStatement);
    setParent(qryStatement);
  }

  /*
   * Remove query for this data source.
   */
  public void unsetQuery(QueryStatementIF qryStatement) {
    // Removes only the first occurrence and leaves the query's parent unchanged.
    queries.remove(qryStatement);
  }

  /*
   * Get queries for this data source.
   */
  public Enumeration getQueries() {
    return queries.elements();
  }

  /*
   * Get tag name for the root element of this data source.
   * Default implementation returns null.
   *
   * @return      the tag name.
   */
  public String getTag() {
    return null;
  }

  /**
   * Get query parameters.
   * @return List of name-value pairs provided as query parameters
   */
  public String[][] getParameters() {
    return (String[][])parameters.get();
  }

  /**
   * Set parameter names and/or values
   * @param parms       xsql:param elements
   */
  public void setParameters(String[][] parms) {
    parameters.set(parms);
  }
  
}
